package ak.im.callback;

import ak.im.sdk.manager.XMPPConnectionManager;
import chat.worker.MessageReliabilityManager;
import im.utils.Log;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Sends one control message of an unstable (burn-after-reading) chat; one that cannot go out now
 * is left to MessageReliabilityManager to send again.
 */
public class UnstableChatCtrlHandler implements Action {
    private static final String TAG = "UnstableChatCtrlHandler";
    private final Message message;

    public UnstableChatCtrlHandler(Message message) {
        this.message = message;
    }

    @Override
    public void execute() {
        try {
            XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
            connection.sendStanza(message);
        } catch (Exception e) {
            Log.w(TAG, "send unstable chat ctrl failed:" + e.getMessage());
            MessageReliabilityManager.getInstance().addOFFLineMessage(message);
        }
    }
}
