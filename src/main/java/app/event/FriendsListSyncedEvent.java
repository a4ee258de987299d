package app.event;

/**
 * The friends list was synced.
 */
public class FriendsListSyncedEvent {
}
