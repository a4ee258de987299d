package event;

/**
 * A group member changed: who did it (empty when unknown), whom it concerns and the group.
 */
public class GroupMemberEvent {
    public final String operator;
    public final String target;
    public final String groupSimpleName;

    public GroupMemberEvent(String target, String groupSimpleName) {
        this.operator = "";
        this.target = target;
        this.groupSimpleName = groupSimpleName;
    }

    public GroupMemberEvent(String operator, String target, String groupSimpleName) {
        this.operator = operator;
        this.target = target;
        this.groupSimpleName = groupSimpleName;
    }
}
