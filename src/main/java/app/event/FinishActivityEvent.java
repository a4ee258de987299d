package app.event;

/**
 * Closes the listening screen.
 */
public class FinishActivityEvent {
}
