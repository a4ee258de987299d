package event;

/**
 * A user's info changed.
 */
public class UserInfoChangedEvent {
    public final String userName;

    public UserInfoChangedEvent(String userName) {
        this.userName = userName;
    }
}
