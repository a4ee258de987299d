package event;

/**
 * Result of adding a member to a group's special attention list.
 */
public class AttentionResultEvent {
    public final String status;
    public final String hint;
    public final String groupSimpleName;
    public final String name;
    public final String tag;

    public AttentionResultEvent(String status, String hint, String groupSimpleName, String name, String tag) {
        this.status = status;
        this.hint = hint;
        this.groupSimpleName = groupSimpleName;
        this.name = name;
        this.tag = tag;
    }
}
