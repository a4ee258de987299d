package app.event;

/**
 * The phone number was changed.
 */
public class PhoneChangeSuccessEvent {
}
