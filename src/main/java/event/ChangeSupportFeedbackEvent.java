package event;

/**
 * Feedback support changed.
 */
public class ChangeSupportFeedbackEvent {
}
