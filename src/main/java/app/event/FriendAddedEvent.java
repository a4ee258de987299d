package app.event;

import ak.im.module.User;

/**
 * A friend was added; type (also as status) is 1 for added by me, 2 for added by the other side.
 */
public class FriendAddedEvent {
    public final User user;
    public final int type;
    public final int status;

    public FriendAddedEvent(User user, int type) {
        this.user = user;
        this.type = type;
        this.status = type;
    }
}
