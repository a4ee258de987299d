package event;

/**
 * The sessions sync finished.
 */
public class SessionSyncFinishEvent {
}
