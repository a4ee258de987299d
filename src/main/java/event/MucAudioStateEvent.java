package event;

/**
 * A group's audio state changed.
 */
public class MucAudioStateEvent {
}
