package app.event;

/**
 * The address book changed.
 */
public class AddressBookChangedEvent {
}
