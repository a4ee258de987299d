package app.event;

/**
 * The zip password input was cancelled.
 */
public class ZipPasswordCancelEvent {
}
