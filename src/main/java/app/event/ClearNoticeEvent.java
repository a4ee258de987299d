package app.event;

/**
 * The notices are to be refreshed.
 */
public class ClearNoticeEvent {
}
