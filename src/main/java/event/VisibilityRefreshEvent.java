package event;

/**
 * The visibility settings are to be refreshed.
 */
public class VisibilityRefreshEvent {
}
