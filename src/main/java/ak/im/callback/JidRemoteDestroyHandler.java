/*
 * Sends one control chat message, typed jid_remote_destroy, to the remote-destroy address on the
 * peer's domain. It carries the peer JID as a property and this user's own JID as the body.
 * execute builds the address from withJid, stamps the current time and timestamp, and sends on the
 * shared XMPP connection.
 */
package ak.im.callback;

import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.Log;
import im.utils.TimeUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;

public class JidRemoteDestroyHandler implements Action {

	/**
	 * A JID in local@domain form; the text after the first "@" becomes the domain of the destroy
	 * address.
	 */
	private final String            withJid   ;

	EntityBareJid           remoteDestroyJid;
	    private String myJid = null;
	private final String tag = getClass().getName();

	public JidRemoteDestroyHandler(final String withJid) {
		this.withJid     = withJid  			;
	}

	@Override
	public void execute() {
		Log.d(tag, "Handler execute");

		String[] ss = this.withJid.split("@");
		String rdestroyjid = ss[0] + "@" + "remotedestroy." + ss[1];
		XMPPConnection connection             = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		remoteDestroyJid = UserManager.getEntityJid(rdestroyjid);
		String timeStr = TimeUtils.getCurDateStr();
		long timeStamp = TimeUtils.getRightTime();
		this.myJid = UserManager.getInstance().getUserMe().getJID();
		try {
			final Message chatMsg = new Message(remoteDestroyJid,
					Message.Type.chat);

			MessageManager.addProperty(chatMsg, "message.prop.type",
					"message.prop.type.ctrl");
			MessageManager.addProperty(chatMsg, "message.prop.time", timeStr);
			MessageManager.addProperty(chatMsg, "message.prop.timestamp", timeStamp + "");
			MessageManager.addProperty(chatMsg, "message.prop.with", withJid);
			MessageManager.addProperty(chatMsg, "message.prop.ctrl.msgtype","jid_remote_destroy");

			// The body carries this user's own JID.
			chatMsg.setBody(myJid);

			// Any send failure, including a null connection, is only printed and never retried.
			connection.sendStanza(chatMsg);
			Log.i(tag, "send jid remote destroy");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
