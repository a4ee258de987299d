package events;

/**
 * Result of a modification.
 */
public class ModifyResultEvent {
    public final String result;

    public ModifyResultEvent(String result) {
        this.result = result;
    }
}
