package app.event;

import ak.im.module.User;

/**
 * A user was removed.
 */
public class UserRemovedEvent {
    public final User user;

    public UserRemovedEvent(User user) {
        this.user = user;
    }
}
