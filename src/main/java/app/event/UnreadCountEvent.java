package app.event;

/**
 * The unread count of a chat changed.
 */
public class UnreadCountEvent {
    public final String jid;

    public UnreadCountEvent(String jid) {
        this.jid = jid;
    }
}
