/*
 * Deletes a group's messages up to a time when a member orders a "room remote destroy". The
 * command's group name is resolved to the stored chat name, and the unique ids of the matching
 * rows in im_msg_his are fetched. Each message is then loaded and deleted, and only a message that
 * was really removed updates its session and posts a MessageBurnEvent.
 */
package callback;

import ak.im.callback.Action;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import app.event.MessageBurnEvent;
import im.utils.EventBusUtils;
import im.utils.Log;

import java.util.List;

/**
 * A group member's "room remote destroy": every message of the group stored up to the command's
 * timestamp is deleted here, its session updated and a MessageBurnEvent posted for each.
 */
public class RoomDestroyAction implements Action {
    private static final String TAG = "RoomDestroyAction";
    private final String senderJid;
    private final String muc;
    private final String timestamp;
    private final String stanzaId;

    public RoomDestroyAction(String senderJid, String muc, String timestamp, String stanzaId) {
        this.senderJid = senderJid;
        this.muc = muc;
        this.timestamp = timestamp;
        this.stanzaId = stanzaId;
    }

    @Override
    public void execute() {
        Group g = GroupManager.getInstance().getGroupBySimpleName(muc);
        // The command carries the group's simple name, while messages are stored under the group's
        // full name; an unknown group falls back to the simple name itself.
        String with = g == null ? muc : g.getName();
        Log.i(TAG, "room destroy of " + with + " by " + senderJid + " up to " + timestamp + ", command " + stanzaId);
        // Both values are bound as parameters, and the bound includes messages whose timestamp
        // equals the command's.
        List<String> ids = MessageManager.getInstance().queryForList((c, row) -> c.getString(0),
                "SELECT unique_id FROM im_msg_his WHERE \"with\"=? AND timestamp<=?", new String[]{with, timestamp});
        for (String uniqueId : ids) {
            ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
            // The message is loaded before deletion so the burn event can carry it; a missing row
            // or a failed delete skips the session change and the event.
            if (message != null && MessageManager.getInstance().delMessageByUniqueId(uniqueId)) {
                SessionManager.getInstance().changeSessionWhenDelete(with, uniqueId);
                EventBusUtils.sendEvent(new MessageBurnEvent(message));
            }
        }
    }
}
