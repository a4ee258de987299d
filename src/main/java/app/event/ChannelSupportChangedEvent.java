package app.event;

/**
 * Channel support was switched on or off.
 */
public class ChannelSupportChangedEvent {
}
