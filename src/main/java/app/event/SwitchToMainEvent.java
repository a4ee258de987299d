package app.event;

/**
 * Switches to the main screen.
 */
public class SwitchToMainEvent {
}
