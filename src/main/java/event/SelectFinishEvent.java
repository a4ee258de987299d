package event;

/**
 * A selection finished.
 */
public class SelectFinishEvent {
}
