/*
 * Sends one control stanza that asks the server to remote-destroy a list of message ids in a
 * single chat or a group chat. The stanza carries typed properties: the first id, the control type
 * "bulk_remote_destroy", and a time string and timestamp. Its body holds the id list as JSON. The
 * destination and sender depend on the destroy type. If any step throws, the stanza as built so
 * far is handed to MessageReliabilityManager's offline queue.
 */
package ak.im.callback;

import ak.im.module.Group;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.Log;
import im.utils.TimeUtils;
import chat.worker.MessageReliabilityManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class SendBulkRemoteDestroyHandler implements Action {
	private String withJid;
	private String destroyType;
	private List<String> messageIds;
	private XMPPConnection connection;

	public SendBulkRemoteDestroyHandler(String destroyType, String withJid, List<String> ids) {
		this.destroyType = destroyType;
		this.withJid = withJid;
		this.messageIds = ids;
		// The connection is captured at construction, and execute() sends on this one.
		connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
	}

	@Override
	public void execute() {
		Log.i("SendBuckRemoteDestroyHandler","Handler execute with is:"+withJid+" destroy type:"+destroyType);
		if(destroyType==null ||withJid==null||messageIds==null){
			Log.e("SendBuckRemoteDestroyHandler","value is null");
			return;
		}

		String timeStr = TimeUtils.getCurDateStr();
		final Message chatMsg = new Message();
		JSONObject destroyMessageIds = new JSONObject();
		JSONArray mistIds = new JSONArray();
		try {
			// The first id in the list also serves as the stanza's id property.
			MessageManager.addProperty(chatMsg, "message.prop.id",messageIds.get(0));

			MessageManager.addProperty(chatMsg, "message.prop.type",
					"message.prop.type.ctrl");
			MessageManager.addProperty(chatMsg, "message.prop.time", timeStr);
			MessageManager.addProperty(chatMsg, "message.prop.with", withJid);
			MessageManager.addProperty(chatMsg, "message.prop.ctrl.msgtype","bulk_remote_destroy");
			long timeStamp = TimeUtils.getRightTime();

			MessageManager.addProperty(chatMsg, "message.prop.timestamp", timeStamp);
			chatMsg.setType(Message.Type.chat);
			String groupPrefix = "";
			if("session_groupchat".equals(destroyType)){
				groupPrefix = "gremotedestroy.";
				Group g = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(withJid));
				if(g==null){
					Log.e("SendBuckRemoteDestroyHandler","group is null");
					return;
				}
				chatMsg.setFrom(g.getOwner() + "@"+  AppConfigManager.getInstance().getServer().getXmppDomain() + "/"+ AppConfigManager.getInstance().getResource());
			}else if("session_singlechat".equals(destroyType)){
				groupPrefix = withJid.split("@")[0]+"@remotedestroy.";
				chatMsg.setFrom(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().getUser());
			}

			chatMsg.setTo(groupPrefix+AppConfigManager.getInstance().getServer().getXmppDomain());
			mistIds.clear();
			destroyMessageIds.clear();
			mistIds.addAll(messageIds);
			// The group body is {"mucroom":"<simple name>","messageidlist":[ids]}; the single-chat
			// body is {"destroy_msgs_id_list_key":[ids]}; any other type sends "{}".
			if("session_groupchat".equals(destroyType)){
				destroyMessageIds.put("mucroom",withJid.split("@")[0]);
				destroyMessageIds.put("messageidlist",mistIds);
			}else if("session_singlechat".equals(destroyType)){
				destroyMessageIds.put("destroy_msgs_id_list_key",mistIds);
			}

			chatMsg.setBody(destroyMessageIds.toString());
			this.connection.sendStanza(chatMsg);
		} catch (Exception e) {
			MessageReliabilityManager.getInstance().addOFFLineMessage(chatMsg);
			e.printStackTrace();
		}
	}
}
