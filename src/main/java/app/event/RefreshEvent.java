package app.event;

/**
 * The user info is to be refreshed.
 */
public class RefreshEvent {
}
