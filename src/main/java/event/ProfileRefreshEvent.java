package event;

/**
 * The profile is to be refreshed.
 */
public class ProfileRefreshEvent {
}
