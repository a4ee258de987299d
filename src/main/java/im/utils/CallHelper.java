package im.utils;

import ak.im.module.User;
import ak.im.ui.activity.IBaseActivity;

/** Starts a voice call ({@code type} 1) or a video call (2) with a user, from a screen. */
public class CallHelper {
    private final IBaseActivity host;
    private final User user;
    private final int type;

    public CallHelper(IBaseActivity host, User user, int type) {
        this.host = host;
        this.user = user;
        this.type = type;
    }

    public void makeCall() {
        if (host == null || user == null) {
            return;
        }
        AkeyChatUtils.prepareAVCall(host.getActivity(), user.getName(), type == 2, false);
    }
}
