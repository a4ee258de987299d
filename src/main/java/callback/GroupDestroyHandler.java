package callback;

import ak.im.callback.Action;
import ak.im.sdk.manager.GroupManager;
import event.GroupRemoteDestroyEvent;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;

/**
 * A group destroyed by its owner (action "destory", or "owner_destroy" when I destroyed it): the
 * group is removed here, the group list version brought up to the server's, and the sessions told.
 */
public class GroupDestroyHandler implements Action {
    private static final String TAG = "GroupDestroyHandler";
    private final String groupJid;
    private final String subject;
    private final String action;
    private final long groupListVersion;

    public GroupDestroyHandler(String groupJid, String subject, String action, long groupListVersion) {
        this.groupJid = groupJid;
        this.subject = subject;
        this.action = action;
        this.groupListVersion = groupListVersion;
    }

    @Override
    public void execute() {
        Log.i(TAG, "group " + groupJid + " (" + subject + ") destroyed, action:" + action);
        removeGroup(groupJid, groupListVersion);
        EventBusUtils.sendEvent(new GroupRemoteDestroyEvent(groupJid, action));
    }

    /** Local removal of a group that I no longer belong to, with the group list version step. */
    static void removeGroup(String groupJid, long groupListVersion) {
        GroupManager manager = GroupManager.getInstance();
        manager.quitGroup(groupJid.split("@")[0]);
        if (StringUtils.dontNeedSyncAllGroup(manager.getGroupListVersionCode(), groupListVersion, 1)) {
            manager.updateGroupsListSyncInfo(groupListVersion);
        } else {
            manager.syncGroupsListInfo(groupListVersion);
        }
    }
}
