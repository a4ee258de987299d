/*
 * Rejoins every MUC room on the server inside an XmppExecutor task named rejoin-all-group. When
 * GroupManager reports success, each group in the local list is marked as joined.
 */
package ak.im.callback;

import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import im.utils.Log;

import java.util.ArrayList;

public class ReJoinAllGroupHandler implements Action {

    private int joinAllGroups() {
        ArrayList<Group> groups = GroupManager.getInstance().getAllGroup();
        String result = GroupManager.getInstance().joinAllMucroomToServer();
        // Only the exact string success counts; any other result, null included, returns -1 and
        // leaves the joined flags unchanged.
        if ("success".equals(result)) {
            for (Group group : groups) {
                group.setJoined(true);
            }
            return 0;
        }
        else {
            return -1;
        }
    }

    private int joinAllGroupsAsync() {
        return joinAllGroups();
    }

    @Override
    public void execute() {
        Log.d("ReJoinAllGroupHandler", "Handler execute");
        new XmppExecutor(() -> joinAllGroupsAsync(), "rejoin-all-group").execute();
    }

}
