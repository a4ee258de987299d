/*
 * Asks the server to destroy a group room by sending a room_remote_destroy control message to the
 * gremotedestroy subdomain of the XMPP domain, with the room's local part in a JSON body. Before
 * the send, every locally stored message in the room's session is marked on_destroy. Any exception
 * while building, marking or sending puts the message in the offline queue.
 */
package ak.im.callback;

import ak.im.module.Server;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.DateUtils;
import im.utils.StringUtils;
import chat.worker.MessageReliabilityManager;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.Message;

public class RoomRemoteDestroyHandler implements Action {
    private final String roomJid;
    private final String tag=getClass().getName();

    public RoomRemoteDestroyHandler(String roomJid) {
        this.roomJid = roomJid;
    }
    @Override
    public void execute() {

        String time=DateUtils.getCurDateStr();
        long ts=DateUtils.getRightTime();
        JSONObject body=new JSONObject();
        Message message=new Message();
        message.setType(Message.Type.groupchat);
        try {
            MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(message, "message.prop.time",time);
            MessageManager.addProperty(message, "message.prop.timestamp",""+ts);
            MessageManager.addProperty(message, "message.prop.with",roomJid);
            MessageManager.addProperty(message, "message.prop.ctrl.msgtype","room_remote_destroy");
            // This replaces the groupchat type set above, so the stanza goes out as a chat
            // message.
            message.setType(Message.Type.chat);
            Server server=AppConfigManager.getInstance().getServer();
            String to;
            if (server!=null)
                to="gremotedestroy."+server.getXmppDomain();
            else
                to="gremotedestroy."+"";
            message.setTo(to);
            XMPPConnectionManager.ConnectionManagerHolder connectionManagerHolder=XMPPConnectionManager.Companion;
            // If there is no connection, this throws and the catch queues the message.
            message.setFrom(connectionManagerHolder.getInstance().getConnection().getUser());
            String mucroom=roomJid.split("@")[0];
            body.clear();
            body.put("mucroom",mucroom);
            message.setBody(body.toString());
            String stanzaId=StringUtils.genCtrlMessageUniqueId();
            message.setStanzaId(stanzaId);
            // The local marking happens before the send, so it stays in place even when the send
            // fails and the message is only queued.
            MessageManager.getInstance().updateMessagesBySession(roomJid, "on_destroy");//修改群里所有的消息状态为群解散状态
            // The same generated id is used as the stanza id and as message.prop.id.
            MessageManager.addProperty(message,"message.prop.id",stanzaId);
            connectionManagerHolder.getInstance().getConnection().sendStanza(message);
        } catch (Exception e) {
            e.printStackTrace();
            MessageReliabilityManager.getInstance().addOFFLineMessage(message);
        }

    }
}
