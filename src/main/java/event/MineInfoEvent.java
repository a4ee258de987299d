package event;

/**
 * The own info is to be shown.
 */
public class MineInfoEvent {
}
