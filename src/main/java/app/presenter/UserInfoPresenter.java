package app.presenter;

import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import app.event.UserUpdateEvent;
import app.ids.StringRes;
import app.view.IUserInfoView;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;

/**
 * The user info screen of a stranger: fetching the stranger and its role from the server, and
 * what a tap on chat does by the role: add as friend at once, ask to be added, or refuse.
 */
public class UserInfoPresenter extends BasePresenter {
    private static final String TAG = "UserInfoPresenter";
    private final IUserInfoView view;

    public UserInfoPresenter(IUserInfoView view) {
        super();
        this.view = view;
    }

    /**
     * Runs off the main thread: the stranger is fetched from the server, and its role (null when
     * unknown) is looked up locally, then from the server.
     */
    public Role getStrangerResult(String jid, User user, String groupName) {
        Log.i(TAG, "query stranger:" + jid + ",group:" + groupName);
        User stranger = UserManager.getInstance().getOneStrangerFormServer(UserManager.getInstance().getUserNameByJid(jid));
        if (stranger != null) EventBusUtils.sendEvent(new UserUpdateEvent(true, stranger)); // the screen shows what was fetched
        User target = stranger != null ? stranger : user;
        if (target == null) return null;
        return RoleManager.getInstance().getRoleByIdFromDam(target.getUser_role_id());
    }

    /**
     * Role result 1 adds the user as friend at once, 0 and 2 send a friend request, 3 refuses.
     * A user of another server (a name with the splicer) always takes the request path.
     */
    public void chatByRole(Role role, IBaseActivity iBase) {
        User user = view.getmUser();
        if (user == null) return;
        int roleResult = StringUtils.isContainsSplicer(user.getName()) ? 0 : RoleManager.getInstance().getRoleResult(role);
        switch (roleResult) {
            case 1:
                UserManager.getInstance().requestAutoAddFriend(user.getPhone(), user.getName(), "username");
                AkeyChatUtils.generateAutoAddFriendSub(user.getJID(), false, true, iBase);
                UserManager.getInstance().checkRequestAddFriend();
                break;
            case 0:
            case 2:
                AkeyChatUtils.addFriend(user, iBase.getActivity());
                break;
            case 3:
                iBase.showToast(StringRes.forbidden_chat);
                break;
            default:
                break;
        }
    }
}
