package event;

/**
 * Copying a group failed.
 */
public class CopyGroupFailedEvent {
}
