package app.event;

/**
 * The phone number is to be refreshed.
 */
public class RefreshPhoneEvent {
}
