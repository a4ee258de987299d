package event;

import ak.im.module.User;

/**
 * Posted by the profile screen to send the own public info (a UserPublicInfoUpdateEvent).
 */
public class ModifyUserInfoEvent extends UserPublicInfoUpdateEvent {
    public ModifyUserInfoEvent(User oldUser, int type) {
        super(oldUser, type);
    }
}
