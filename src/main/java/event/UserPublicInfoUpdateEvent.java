package event;

import ak.im.module.User;

/**
 * Asks to send the own public info; oldUser is restored on failure, type names the field.
 */
public class UserPublicInfoUpdateEvent {
    public final User oldUser;
    public final int type;

    public UserPublicInfoUpdateEvent(User oldUser, int type) {
        this.oldUser = oldUser;
        this.type = type;
    }
}
