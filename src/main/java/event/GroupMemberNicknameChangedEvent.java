/*
 * Immutable holder of the group's simple name and the user whose nickname changed, both set by the
 * constructor.
 */
package event;

/**
 * A member's group nickname changed.
 */
public class GroupMemberNicknameChangedEvent {
    public final String groupSimpleName;
    public final String userName;

    public GroupMemberNicknameChangedEvent(String groupSimpleName, String userName) {
        this.groupSimpleName = groupSimpleName;
        this.userName = userName;
    }
}
