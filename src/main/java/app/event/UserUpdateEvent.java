package app.event;

import ak.im.module.User;

/**
 * A user's info was updated.
 */
public class UserUpdateEvent {
    public final boolean changed;
    public final User user;
    public final int type;

    public UserUpdateEvent(boolean changed, User user) {
        this.changed = changed;
        this.user = user;
        this.type = 0;
    }

    public UserUpdateEvent(User user, int type) {
        this.changed = true;
        this.user = user;
        this.type = type;
    }
}
