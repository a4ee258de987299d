package event;

/**
 * The main screen is to be reloaded.
 */
public class RefreshMainEvent {
}
