package event;

/**
 * The security state changed.
 */
public class SecurityStateEvent {
}
