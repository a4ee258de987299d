/*
 * Immutable: carries only the simple name of the group whose members changed.
 */
package event;

/**
 * A group's members changed.
 */
public class GroupMembersChangedEvent {
    public final String simpleName;

    public GroupMembersChangedEvent(String simpleName) {
        this.simpleName = simpleName;
    }
}
