package app.event;

/**
 * The feedback settings changed.
 */
public class FeedbackConfigChangedEvent {
}
