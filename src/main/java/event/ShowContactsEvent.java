package event;

/**
 * Shows the contacts.
 */
public class ShowContactsEvent {
}
