package app.event;

/**
 * The one-key login page was closed.
 */
public class LoginCancelEvent {
}
