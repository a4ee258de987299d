package event;

/**
 * The channels changed.
 */
public class ChannelEvent {
}
