package app.event;

/**
 * The friends list was synced; subscribers of FriendSyncFinishEvent receive it.
 */
public class FriendsListSyncedEvent extends event.FriendSyncFinishEvent {
}
