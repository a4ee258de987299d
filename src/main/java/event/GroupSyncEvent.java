package event;

/**
 * The groups were synced.
 */
public class GroupSyncEvent {
}
