package event;

import com.asim.protobuf.Akeychat;

/**
 * Result of sending the own public info, as the main screen posts it (a UserUpdateResultEvent).
 */
public class UserInfoRefreshEvent extends UserUpdateResultEvent {
    public final int code;
    public final Akeychat.UserPublicSetResponse info;

    public UserInfoRefreshEvent(boolean success, int code, Akeychat.UserPublicSetResponse info) {
        super(success, code, info);
        this.code = code;
        this.info = info;
    }
}
