package app.event;

/**
 * The phone search setting changed.
 */
public class SearchPhoneChangedEvent {
}
