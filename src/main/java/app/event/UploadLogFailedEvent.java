package app.event;

/**
 * The log upload failed (the feedback screen hears it as a BaseMarker).
 */
public class UploadLogFailedEvent extends BaseMarker {
}
