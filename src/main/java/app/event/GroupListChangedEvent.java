package app.event;

/**
 * The group list changed.
 */
public class GroupListChangedEvent {
}
