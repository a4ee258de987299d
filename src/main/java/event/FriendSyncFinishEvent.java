package event;

/**
 * The friends sync finished.
 */
public class FriendSyncFinishEvent {
}
