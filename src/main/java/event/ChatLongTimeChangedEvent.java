package event;

/**
 * The chat keeping time changed.
 */
public class ChatLongTimeChangedEvent {
}
