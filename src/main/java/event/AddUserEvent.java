package event;

/**
 * A user was added.
 */
public class AddUserEvent {
}
