package app.event;

/**
 * The log upload succeeded.
 */
public class UploadLogSuccessEvent {
}
