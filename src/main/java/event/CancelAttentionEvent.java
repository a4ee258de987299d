package event;

/**
 * Result of removing a member from a group's special attention list.
 */
public class CancelAttentionEvent {
    public final String status;
    public final String hint;
    public final String groupSimpleName;
    public final String name;
    public final String tag;

    public CancelAttentionEvent(String status, String hint, String groupSimpleName, String name, String tag) {
        this.status = status;
        this.hint = hint;
        this.groupSimpleName = groupSimpleName;
        this.name = name;
        this.tag = tag;
    }
}
