package event;

/**
 * The own info was updated.
 */
public class MyInfoUpdateEvent {
}
