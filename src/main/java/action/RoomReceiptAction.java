package action;

import ak.im.callback.Action;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import im.utils.EventBusUtils;

/**
 * The server's receipt for a room remote destroy: my messages in the room up to timestamp read as destroyed at all
 * its members (the group rows' "all_remote_destroyed"), and the room's chat shows them again.
 */
public class RoomReceiptAction implements Action {
    private final String roomJid;
    private final String timestamp;

    public RoomReceiptAction(String roomJid, String timestamp) {
        this.roomJid = roomJid;
        this.timestamp = timestamp;
    }

    @Override
    public void execute() {
        String myJid = UserManager.getInstance().getUserMe().getJID();
        MessageManager.getInstance().updateReadStatusByUser(roomJid, myJid, "all_remote_destroyed", timestamp);
        EventBusUtils.sendEvent(new events.SessionRemoteDestroyEvent(roomJid.split("@")[0]));
    }
}
