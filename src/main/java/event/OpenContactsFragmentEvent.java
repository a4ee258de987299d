package event;

/**
 * Opens the contacts page.
 */
public class OpenContactsFragmentEvent {
}
