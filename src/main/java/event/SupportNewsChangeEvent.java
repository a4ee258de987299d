package event;

/**
 * News support changed.
 */
public class SupportNewsChangeEvent {
}
