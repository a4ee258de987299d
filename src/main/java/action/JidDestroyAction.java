package action;

import ak.im.callback.Action;
import ak.im.sdk.manager.MessageManager;
import im.utils.Log;

/**
 * A peer destroyed our whole chat (jid_remote_destroy): its history with that jid is deleted here.
 */
public class JidDestroyAction implements Action {
    private final String jid;
    private final String resource;
    private final String timestamp;

    public JidDestroyAction(String jid, String resource, String timestamp) {
        this.jid = jid;
        this.resource = resource;
        this.timestamp = timestamp;
    }

    @Override
    public void execute() {
        Log.i("JidDestroyAction", "destroy chat with " + jid + " from " + resource + " at " + timestamp);
        MessageManager.getInstance().delChatHisByName(jid);
    }
}
