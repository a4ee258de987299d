package event;

/**
 * Enables or disables the sliding menu.
 */
public class SlidingMenuEnableEvent {
    public final boolean enabled;

    public SlidingMenuEnableEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
