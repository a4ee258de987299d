package action;

import ak.im.callback.Action;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import event.GroupRemoteDestroyEvent;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;

/**
 * I was kicked from a group, or quit it on another device: the group is removed here, the group
 * list version brought up to the server's, and the sessions told.
 */
public class GroupRemovalAction implements Action {
    private static final String TAG = "GroupRemovalAction";
    private final Group group;
    private final String nickName;
    private final String reason;
    private final long groupListVersion;
    private final String operator;

    public GroupRemovalAction(Group group, String nickName, String reason, long groupListVersion, String operator) {
        this.group = group;
        this.nickName = nickName;
        this.reason = reason;
        this.groupListVersion = groupListVersion;
        this.operator = operator;
    }

    @Override
    public void execute() {
        Log.i(TAG, "removed from " + group.getName() + " (" + nickName + "), reason:" + reason + ", operator:" + operator);
        GroupManager manager = GroupManager.getInstance();
        manager.quitGroup(group.getSimpleName());
        if (StringUtils.dontNeedSyncAllGroup(manager.getGroupListVersionCode(), groupListVersion, 1)) {
            manager.updateGroupsListSyncInfo(groupListVersion);
        } else {
            manager.syncGroupsListInfo(groupListVersion);
        }
        EventBusUtils.sendEvent(new GroupRemoteDestroyEvent(group.getName(), reason));
    }
}
