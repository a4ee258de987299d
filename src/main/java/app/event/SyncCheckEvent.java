package app.event;

/**
 * Asks for a sync check.
 */
public class SyncCheckEvent {
}
