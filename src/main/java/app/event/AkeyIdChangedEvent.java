package app.event;

/**
 * The own account id changed.
 */
public class AkeyIdChangedEvent {
}
