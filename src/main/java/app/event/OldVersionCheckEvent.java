package app.event;

/**
 * Asks the main screen to check for an old version.
 */
public class OldVersionCheckEvent {
}
