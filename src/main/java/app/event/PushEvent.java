package app.event;

/**
 * Asks for a restart of the login check; reason names why.
 */
public class PushEvent {
    public final String reason;

    public PushEvent(String reason) {
        this.reason = reason;
    }
}
