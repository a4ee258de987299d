package events;

/**
 * The toolbar is to be refreshed.
 */
public class ToolbarRefreshEvent {
}
