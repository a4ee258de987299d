/*
 * Sends one read_receipts control message for each message id to the chat partner named by with,
 * with the id as both the body and message.prop.id. The target is the customerservice subdomain of
 * with's domain for the assistant account, and with's own entity JID otherwise. All receipts share
 * one time string taken before the loop, while each gets its own timestamp. Without a connected
 * connection, each receipt goes to the offline queue.
 */
package ak.im.callback;

import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.Log;
import chat.worker.MessageReliabilityManager;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

public class ReadReceiptsHandler implements Action {
    private  String with;
    private  ArrayList<String> messageIds;
    private  BareJid toJid;

    public ReadReceiptsHandler(String with, ArrayList<String> messageIds) {
        this.messageIds = messageIds;
        this.with = with;
    }

    @Override
    public void execute() {
        Log.d("MessageReadReceiptsHandler", "Handler execute");
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (AkeyChatUtils.isAKeyAssistant(with)) {
            toJid = UserManager.getDomainJid("customerservice." + with.split("@")[1]);
        }else {
            toJid = UserManager.getEntityJid(with);
        }
        String time = DateUtils.getCurDateStr();
        for (String messageId : messageIds) {
            // Each id has its own try, so a failure building or sending one receipt does not stop
            // the rest.
            try {
                Message message = new Message();
                message.setType(Message.Type.chat);
                MessageManager.addProperty(message, "message.prop.id", messageId);
                MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(message, "message.prop.time", time);
                MessageManager.addProperty(message, "message.prop.with", with);
                MessageManager.addProperty(message, "message.prop.timestamp", DateUtils.getRightTime());
                MessageManager.addProperty(message, "message.prop.ctrl.msgtype", "read_receipts");
                message.setBody(messageId);
                message.setTo(toJid);
                if (connection != null && connection.isConnected()) {
                    connection.sendStanza(message);
                }else {
                    message.setType(Message.Type.chat);
                    MessageReliabilityManager.getInstance().addOFFLineMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
