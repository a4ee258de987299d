package event;

/**
 * A feedback notification was shown.
 */
public class FeedbackNotifiedEvent {
}
