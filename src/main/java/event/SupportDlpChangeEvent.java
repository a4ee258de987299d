/*
 * Immutable flag event; support is set once and read directly or via getSupport.
 */
package event;

/**
 * Data-loss-prevention support changed.
 */
public class SupportDlpChangeEvent {
    public final boolean support;

    public SupportDlpChangeEvent(boolean support) {
        this.support = support;
    }

    public boolean getSupport() {
        return support;
    }
}
