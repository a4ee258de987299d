package app.event;

import ak.im.module.User;

/**
 * A user's info was updated.
 */
public class UserUpdateEvent {
    public final boolean changed;
    public final User user;
    public final int type;
    /** Set by the poster when the user's nickname changed. */
    public boolean nicknameChanged;
    /** Set by the poster when only the views are to be refreshed. */
    public boolean refreshOnly;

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
