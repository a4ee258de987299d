package event;

/**
 * The sessions are to be refreshed; reason says why.
 */
public class SessionRefreshEvent {
    public final String reason;
    public final boolean refresh;

    public SessionRefreshEvent(String reason) {
        this.reason = reason;
        this.refresh = false;
    }

    public SessionRefreshEvent(String reason, boolean refresh) {
        this.reason = reason;
        this.refresh = refresh;
    }
}
