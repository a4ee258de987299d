/*
 * Acknowledges one received ChatMessage with a recv_receipts control message and skips feedback
 * chats entirely. The receipt carries the message's unique id as both body and message.prop.id.
 * For the assistant account it goes to the customerservice subdomain of the sender's domain, and
 * to the sender's entity JID otherwise. Optional properties mark online delivery and, for unstable
 * chats, the chat type unless the privacy switch is on.
 */
package ak.im.callback;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.Log;
import chat.worker.MessageReliabilityManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

public class RecvReceiptsHandler implements Action {

    private final ChatMessage chatMessage;
    private final Boolean online;
    BareJid toJid;
    XMPPConnection connection;

    public RecvReceiptsHandler(ChatMessage chatMessage, Boolean online) {
        this.chatMessage = chatMessage;
        this.online = online;
    }

    @Override
    public void execute() {
        Log.d("MessageRecvReceiptsHandler", "Handler execute");
        if ("feedback".equals(chatMessage.getChatType())) {
            return;
        }
        String time = DateUtils.getCurDateStr();
        connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        try {
            Message m = new Message();
            m.setType(Message.Type.chat);
            MessageManager.addProperty(m, "message.prop.id", chatMessage.getUniqueId());
            MessageManager.addProperty(m, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(m, "message.prop.time", time);
            MessageManager.addProperty(m, "message.prop.timestamp", DateUtils.getRightTime());
            String with = chatMessage.getWith();
            if (AkeyChatUtils.isAKeyAssistant(with)) {
                with = "customerservice." + with.split("@")[1];
                toJid = UserManager.getDomainJid(with);
            }
            else {
                with = chatMessage.getWith();
                toJid = UserManager.getEntityJid(with);
            }
            MessageManager.addProperty(m, "message.prop.with", with);
            MessageManager.addProperty(m, "message.prop.ctrl.msgtype", "recv_receipts");
            // online is a Boolean, so a null value throws when unboxed here, and the catch below
            // only logs it.
            if (online) {
                MessageManager.addProperty(m, "message.prop.ctrl.recvreceiptstype", "online");
            }
            if ("unstable".equals(chatMessage.getChatType())) {
                // When the privacy switch is on, the unstable chat type property is left out of
                // the receipt.
                boolean isPrivacy = AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch();
                if (!isPrivacy)
                    MessageManager.addProperty(m, "message.prop.chattype", "unstable");
            }
            m.setBody(chatMessage.getUniqueId());
            m.setTo(toJid);
            // A missing or disconnected connection is queued. A connected one goes straight to
            // sendStanza, and a failure there is only logged.
            if (connection == null || !connection.isConnected()) {
                MessageReliabilityManager.getInstance().addOFFLineMessage(m);
                return;
            }
            connection.sendStanza(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
