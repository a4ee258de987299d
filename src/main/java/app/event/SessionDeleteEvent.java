/*
 * Names the deleted session's peer and whether to refresh; both constructors set sessionId to the
 * same value as with, and refresh defaults to false.
 */
package app.event;

/**
 * A session was deleted.
 */
public class SessionDeleteEvent {
    public final String with;
    public final boolean refresh;
    public final String sessionId;

    public SessionDeleteEvent(String with) {
        this.with = with;
        this.refresh = false;
        this.sessionId = with;
    }

    public SessionDeleteEvent(String with, boolean refresh) {
        this.with = with;
        this.refresh = refresh;
        this.sessionId = with;
    }
}
