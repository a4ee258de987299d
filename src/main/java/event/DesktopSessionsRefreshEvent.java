package event;

/**
 * The desktop sessions are to be refreshed.
 */
public class DesktopSessionsRefreshEvent {
}
