package event;

/**
 * The security settings are to be refreshed.
 */
public class SecurityRefreshEvent {
}
