package event;

/**
 * The own user changed.
 */
public class UserMeChangedEvent {
}
