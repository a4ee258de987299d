package app.event;

/**
 * The own role changed.
 */
public class RoleChangedEvent {
}
