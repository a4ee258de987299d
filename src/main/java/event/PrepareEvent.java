package event;

/**
 * The main screen is prepared.
 */
public class PrepareEvent {
}
