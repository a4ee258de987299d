package app.event;

/**
 * Asks to look a stranger up.
 */
public class QueryStrangerEvent {
    public final String jid;

    public QueryStrangerEvent(String jid) {
        this.jid = jid;
    }
}
