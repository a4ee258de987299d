/*
 * Immutable: holds the member's username and the group name, set once by the constructor.
 */
package event;

/**
 * A member's alias changed.
 */
public class MemberAliasEvent {
    public final String username;
    public final String groupName;

    public MemberAliasEvent(String username, String groupName) {
        this.username = username;
        this.groupName = groupName;
    }
}
