package event;

/**
 * A bulk destroy finished.
 */
public class BulkDestroyFinishEvent {
}
