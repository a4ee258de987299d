package app.event;

/**
 * The complaint list is to be refreshed.
 */
public class RefreshComplaintEvent {
}
