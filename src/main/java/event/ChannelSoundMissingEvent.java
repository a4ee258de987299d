package event;

/**
 * The notification channel's sound is missing.
 */
public class ChannelSoundMissingEvent {
}
