package event;

/**
 * A group avatar changed.
 */
public class GroupAvatarChangedEvent {
}
