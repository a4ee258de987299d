package event;

/**
 * The login is connecting.
 */
public class LoginConnectingEvent {
}
