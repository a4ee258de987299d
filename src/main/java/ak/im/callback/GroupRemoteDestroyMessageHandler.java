/*
 * Sends a control stanza that asks the server to remotely destroy one message in a group chat.
 * execute builds an XMPP chat Message, tags it with properties for the message id, the ctrl type,
 * the current time, the chat peer and the "remote_destroy" control type, and addresses it to the
 * "gremotedestroy." service on the configured XMPP domain. The body is JSON naming the room and
 * the message id. Any exception, including a missing connection, is printed and swallowed, so
 * nothing reports failure to the caller.
 */
package ak.im.callback;

import ak.im.module.ChatMessage;
import ak.im.module.Server;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.Log;
import im.utils.TimeUtils;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * 远程销毁
 */
public class GroupRemoteDestroyMessageHandler implements Action {

    private final ChatMessage message;

    public GroupRemoteDestroyMessageHandler(ChatMessage message) {
        this.message = message;
    }

    @Override
    public void execute() {
        Log.d("GroupRemoteDestroyMessageHandler", "Handler execute");
        Log.d("GroupRemoteDestroyMessageHandler", "send remote destroy ,destoried msg id:" + message.getUniqueId());
        String curDate = TimeUtils.getCurDateStr();
        try {
            XMPPConnection xmpp = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();

            Message msg = new Message();
            MessageManager.addProperty(msg, "message.prop.id", message.getUniqueId());
            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(msg, "message.prop.time", curDate);
            MessageManager.addProperty(msg, "message.prop.with", message.getWith());

            MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", "remote_destroy");
            msg.setType(Message.Type.chat);
            Server server = AppConfigManager.getInstance().getServer();
            // With no server configured, the stanza goes to the bare "gremotedestroy." with no
            // domain appended.
            msg.setTo(server != null ? "gremotedestroy." + server.getXmppDomain() : "gremotedestroy.");
            msg.setFrom(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().getUser());
            String mucRoom = message.getWith().split("@")[0];
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mucroom", mucRoom);
            jsonObject.put("messageid", message.getUniqueId());
            msg.setBody(jsonObject.toString());
            xmpp.sendStanza(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
