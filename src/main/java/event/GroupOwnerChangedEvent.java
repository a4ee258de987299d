/*
 * Immutable holder of both owners, the group and a reason.
 */
package event;

/**
 * A group's owner changed.
 */
public class GroupOwnerChangedEvent {
    public final String oldOwner;
    public final String newOwner;
    public final String groupSimpleName;
    public final String reason;

    /**
     * All four arguments are Strings, so swapping their order still compiles.
     */
    public GroupOwnerChangedEvent(String oldOwner, String newOwner, String groupSimpleName, String reason) {
        this.oldOwner = oldOwner;
        this.newOwner = newOwner;
        this.groupSimpleName = groupSimpleName;
        this.reason = reason;
    }
}
