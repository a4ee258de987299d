package event;

/**
 * An event no one handles.
 */
public class UnhandledEvent {
}
