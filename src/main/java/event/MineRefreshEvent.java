package event;

/**
 * The own page is to be refreshed.
 */
public class MineRefreshEvent {
}
