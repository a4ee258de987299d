package event;

/**
 * The notices are to be refreshed.
 */
public class RefreshNoticeEvent {
}
