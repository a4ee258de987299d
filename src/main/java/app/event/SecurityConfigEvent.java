package app.event;

/**
 * The security settings changed.
 */
public class SecurityConfigEvent {
}
