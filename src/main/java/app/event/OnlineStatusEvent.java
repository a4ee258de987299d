package app.event;

/**
 * The online status changed.
 */
public class OnlineStatusEvent {
    public final String status;

    public OnlineStatusEvent(String status) {
        this.status = status;
    }
}
