package event;

/**
 * A group's member count changed.
 */
public class MemberCountChangedEvent {
}
