package events;

/**
 * A group's member count changed.
 */
public class GroupMemberCountEvent {
}
