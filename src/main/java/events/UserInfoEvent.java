package events;

/**
 * The user info changed.
 */
public class UserInfoEvent {
}
