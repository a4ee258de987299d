package callback;

import ak.im.callback.Action;
import ak.im.callback.CipherDestroyReceiptHandler;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import app.event.MessageBurnEvent;
import im.utils.EventBusUtils;
import im.utils.Log;

import android.content.Context;

import java.util.List;

/**
 * The "ciphertext destroy" command: every encrypted (not plain) message stored up to the command's
 * timestamp is deleted here, its session updated and a MessageBurnEvent posted for each; then
 * the command's id goes back as the destroy receipt.
 */
public class CiphertextDestroyHandler implements Action {
    private static final String TAG = "CiphertextDestroyHandler";
    private final String stanzaId;
    private final String timestamp;

    public CiphertextDestroyHandler(String stanzaId, String timestamp, Context context) {
        this.stanzaId = stanzaId;
        this.timestamp = timestamp;
    }

    @Override
    public void execute() {
        Log.i(TAG, "ciphertext destroy up to " + timestamp + ", command " + stanzaId);
        List<String> ids = MessageManager.getInstance().queryForList((c, row) -> c.getString(0),
                "SELECT unique_id FROM im_msg_his WHERE security!=? AND timestamp<=?", new String[]{"plain", timestamp});
        for (String uniqueId : ids) {
            ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
            if (message != null && MessageManager.getInstance().delMessageByUniqueId(uniqueId)) {
                SessionManager.getInstance().changeSessionWhenDelete(message.getWith(), uniqueId);
                EventBusUtils.sendEvent(new MessageBurnEvent(message));
            }
        }
        MessageManager.addHandlerIntoSender(new CipherDestroyReceiptHandler(stanzaId));
    }
}
