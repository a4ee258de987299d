package event;

/**
 * The own status changed.
 */
public class MineStatusEvent {
}
