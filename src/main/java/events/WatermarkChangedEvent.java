package events;

/**
 * The watermark changed.
 */
public class WatermarkChangedEvent {
}
