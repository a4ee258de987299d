/*
 * Immutable holder of the destroyed group's name and the reason text, both fixed at construction.
 */
package event;

/**
 * A group was destroyed remotely.
 */
public class GroupRemoteDestroyEvent {
    public final String groupName;
    public final String reason;

    public GroupRemoteDestroyEvent(String groupName, String reason) {
        this.groupName = groupName;
        this.reason = reason;
    }
}
