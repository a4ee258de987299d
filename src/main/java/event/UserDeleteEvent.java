package event;

/**
 * A user was deleted.
 */
public class UserDeleteEvent {
}
