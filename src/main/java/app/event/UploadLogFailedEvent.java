package app.event;

/**
 * The log upload failed.
 */
public class UploadLogFailedEvent {
}
