package event;

/**
 * The sessions are being pulled.
 */
public class SessionPullingEvent {
}
