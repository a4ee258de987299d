/*
 * Immutable flag event; support is fixed when the event is built.
 */
package event;

/**
 * Data-loss-prevention support changed.
 */
public class DlpSupportEvent {
    public final boolean support;

    public DlpSupportEvent(boolean support) {
        this.support = support;
    }
}
