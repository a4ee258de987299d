package events;

/**
 * The ban-speak state is to be refreshed.
 */
public class RefreshBanSpeakEvent {
}
