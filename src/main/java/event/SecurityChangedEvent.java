package event;

/**
 * The security settings changed.
 */
public class SecurityChangedEvent {
}
