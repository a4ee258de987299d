package event;

/**
 * Result of a group operation and the hint to show.
 */
public class GroupOperationResultEvent {
    public final String result;
    public final String hint;

    public GroupOperationResultEvent(String result, String hint) {
        this.result = result;
        this.hint = hint;
    }
}
