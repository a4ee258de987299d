package app.event;

/**
 * Members were added to a box.
 */
public class MemberAddedEvent {
}
