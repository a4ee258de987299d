package event;

/**
 * Posted when the box request screen closes.
 */
public class EmptyEvent {
}
