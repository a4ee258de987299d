/*
 * Names, by its simple name, the group whose messages changed.
 */
package events;

/**
 * A group's messages changed.
 */
public class GroupMessageChangedEvent {
    public final String groupSimpleName;

    public GroupMessageChangedEvent(String groupSimpleName) {
        this.groupSimpleName = groupSimpleName;
    }
}
