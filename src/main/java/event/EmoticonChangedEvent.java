package event;

/**
 * The emoticons changed.
 */
public class EmoticonChangedEvent {
}
