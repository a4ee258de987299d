/*
 * Holds the result of sending the own public info: whether it succeeded, an int type and the
 * server's UserPublicSetResponse.
 */
package event;

import com.asim.protobuf.Akeychat;

/**
 * Result of sending the own public info.
 */
public class UserUpdateResultEvent {
    public final boolean success;
    /**
     * Set from the constructor's type argument; UserInfoRefreshEvent passes its code here and
     * keeps a second copy in its own code field.
     */
    public final int type;
    public final Akeychat.UserPublicSetResponse response;

    public UserUpdateResultEvent(boolean success, int type, Akeychat.UserPublicSetResponse response) {
        this.success = success;
        this.type = type;
        this.response = response;
    }
}
