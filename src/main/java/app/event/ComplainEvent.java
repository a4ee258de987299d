package app.event;

/**
 * A complaint was submitted.
 */
public class ComplainEvent {
}
