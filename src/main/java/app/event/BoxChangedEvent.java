package app.event;

/**
 * The list of boxes changed.
 */
public class BoxChangedEvent {
}
