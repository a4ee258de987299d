package app.event;

/**
 * The file password input was cancelled.
 */
public class FilePasswordCancelEvent {
}
