package app.event;

/**
 * A feedback/info update; status names what changed.
 */
public class FeedbackEvent {
    public final String status;

    public FeedbackEvent(String status) {
        this.status = status;
    }
}
