package action;

import ak.im.callback.Action;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;

/**
 * The server's receipt for a room remote destroy: my messages in the room up to timestamp are
 * marked destroyed at the peers, as the single-chat receipt does.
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
        MessageManager.getInstance().updateReadStatusByUser(roomJid, myJid, "remote_destory_status", timestamp);
    }
}
