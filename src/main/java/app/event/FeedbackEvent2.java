package app.event;

/**
 * A feedback/info update; status names what changed.
 */
public class FeedbackEvent2 {
    public final String status;

    public FeedbackEvent2(String status) {
        this.status = status;
    }
}
