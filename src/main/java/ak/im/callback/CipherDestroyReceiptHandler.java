/*
 * Sends a control message with a caller-supplied body to the ciphertextdestroy subdomain of the
 * configured XMPP domain, marked as a ciphertext_destroy_receipts control message. The connection
 * is taken once in the constructor, so execute uses whatever connection existed when the handler
 * was built. If building or sending the stanza throws, the message goes to the offline queue of
 * MessageReliabilityManager.
 */
package ak.im.callback;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.DateUtils;
import im.utils.Log;
import im.utils.StringUtils;
import chat.worker.MessageReliabilityManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.stringprep.XmppStringprepException;

public class CipherDestroyReceiptHandler implements Action {
    private final String tag=getClass().getName();
    private String body;
    private XMPPConnection connection;

    public CipherDestroyReceiptHandler(String body) {
        this.body = body;
        connection = XMPPConnectionManager.Companion.getInstance().getConnection();
    }

    @Override
    public void execute() {
        Log.i(tag, "send Cipher destroy receipt");
        Message message = null;
        try {
            message = new Message("ciphertextdestroy." + AppConfigManager.getInstance().getServer().getXmppDomain(), null);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        // Any exception in this block, including a failed send, sends the message to the offline
        // queue below.
        try {
            String time = DateUtils.getCurDateStr();
            message.setBody(body);
            MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(message, "message.prop.time", time);
            MessageManager.addProperty(message,"message.prop.ctrl.msgtype","ciphertext_destroy_receipts");
            // One generated id serves as both the packet id and the message.prop.id property, so
            // the two always match.
            String uniqueId = StringUtils.genCtrlMessageUniqueId();
            message.setPacketID(uniqueId);
            MessageManager.addProperty(message, "message.prop.id", uniqueId);
            connection.sendStanza(message);
        } catch (Exception e) {
            MessageReliabilityManager.getInstance().addOFFLineMessage(message);
            e.printStackTrace();
        }
    }
}
