package app.event;

/**
 * The login status changed.
 */
public class LoginStatusEvent {
}
