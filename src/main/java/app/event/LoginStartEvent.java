package app.event;

/**
 * A manual login started.
 */
public class LoginStartEvent {
}
