package app.event;

/**
 * Closes the open chat screen.
 */
public class CloseChatEvent {
}
