package event;

/**
 * Asks to register for push.
 */
public class RegisterGooglePushEvent {
}
