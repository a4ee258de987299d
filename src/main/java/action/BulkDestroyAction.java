package action;

import ak.im.callback.Action;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import app.event.MessageBurnEvent;
import im.utils.EventBusUtils;
import im.utils.Log;

import org.json.JSONArray;

/**
 * A peer's (or a group member's) bulk remote destroy: every listed message is deleted here, its
 * session updated and a MessageBurnEvent posted for the open chat.
 */
public class BulkDestroyAction implements Action {
    private static final String TAG = "BulkDestroyAction";
    private final JSONArray uniqueIds;
    private final String senderJid;

    /** Group form: account is the group the messages belong to. */
    public BulkDestroyAction(JSONArray uniqueIds, String senderJid, String account) {
        this.uniqueIds = uniqueIds;
        this.senderJid = account == null ? senderJid : account;
    }

    /** Single-chat form: type 0 for the old message form, 1 for the new; stanzaId of the command. */
    public BulkDestroyAction(JSONArray uniqueIds, String jid, int type, String stanzaId) {
        this.uniqueIds = uniqueIds;
        this.senderJid = jid;
        Log.i(TAG, "bulk destroy from " + jid + ", form " + type + ", command " + stanzaId);
    }

    @Override
    public void execute() {
        destroyAll(uniqueIds, TAG, senderJid);
    }

    static void destroyAll(JSONArray uniqueIds, String tag, String with) {
        for (int i = 0; i < uniqueIds.length(); i++) {
            String uniqueId = uniqueIds.optString(i, "").trim();
            if (uniqueId.isEmpty()) {
                continue;
            }
            ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
            if (message == null) {
                Log.i(tag, "no message " + uniqueId + " with " + with);
                continue;
            }
            if (MessageManager.getInstance().delMessageByUniqueId(uniqueId)) {
                SessionManager.getInstance().changeSessionWhenDelete(message.getWith(), uniqueId);
                EventBusUtils.sendEvent(new MessageBurnEvent(message));
            }
        }
    }
}
