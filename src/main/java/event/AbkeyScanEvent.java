package event;

/**
 * The result of scanning for a key; action names it.
 */
public class AbkeyScanEvent {
    public final String action;

    public AbkeyScanEvent(String action) {
        this.action = action;
    }
}
