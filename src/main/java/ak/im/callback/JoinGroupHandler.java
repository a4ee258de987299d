/*
 * Handles an invitation to a multi-user chat room: it decides whether to post a local invite tip
 * and then joins the room. It keys the lookup on the room's simple name, the text before the first
 * "@". If the local user owns a group already held locally, it only posts events and returns
 * without a tip or a join. If the group is not held locally, the group list is synced first, and
 * the handler stops when the sync fails or still lacks the group. After the tip step it broadcasts
 * refreshes and joins through GroupManager in one of three history modes, chosen by withHistory
 * and sinceTime.
 */
package ak.im.callback;

import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import im.utils.TimeUtils;

import app.ids.AppContextHolder;
import app.StringRes;

import helper.DisplayNameHelper;

import event.CopyGroupEvent;
import app.event.SyncCheckEvent;

import java.util.Date;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class JoinGroupHandler implements Action {

	private final String  				roomJid    ;
	private final boolean 				withHistory;
	/**
	 * -1 means no start time; it is read only when withHistory is false.
	 */
	private final long					sinceTime  ; 
	private final String				inviter;
	/**
	 * "copy" makes the owner paths post a CopyGroupEvent and suppresses the invite tip for
	 * non-owners.
	 */
	private final String source;
	private       XMPPConnection 	connection ;
	private MultiUserChat muc;

	public JoinGroupHandler(final String roomJid, final boolean withHistory,
							final long sinceTime,final String inviter,final String source) {
		this.roomJid    = roomJid    ;
		this.withHistory= withHistory;
		this.sinceTime  = sinceTime  ;
		this.inviter=inviter;
		this.source=source;
	}

	@Override
	public void execute() {
		Log.d("JoinGroupHandler", "Handler execute");

		try {
			this.connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()    ;
			this.muc        = GroupManager.getInstance().getMUC(roomJid)           ;
            if(GroupManager.getInstance().isGroupExist(roomJid.split("@")[0])){
				Log.i("JoinGroupHandler","recv invite from room "+roomJid+" which is in my group list.");
				Group group = GroupManager.getInstance().getGroupBySimpleName(roomJid.split("@")[0]);
				// Owner path: the room is already held and owned, so neither a tip nor a join
				// happens here.
				if(group!=null && group.isOwner(AppConfigManager.getInstance().getUsername())){
						Log.w("JoinGroupHandler","i'm in this room,and i'm owner");
						if("copy".equals(source)){
							EventBusUtils.sendEvent(new CopyGroupEvent("group",roomJid));
						}
						EventBusUtils.sendEvent((new SyncCheckEvent()));
						return;
				}

				// A notice that already exists means this invite was already shown, for example
				// when an offline invite is delivered again, so no second tip is posted.
				if(!NoticeManager.getInstance().isNoticeExists(roomJid,"group_invited_notify",null,null))
					sendInviteTips(group);
				else
					Log.w("JoinGroupHandler","recv off-line-invite-msg,and notice exist");
			}else{
				// Any nonzero result is treated as failure and ends the handler before the join.
				int ret = GroupManager.getInstance().startSyncGroupList();
				if(ret!=0){
					Log.w("JoinGroupHandler","some guy invite me into a group but some error happened");
					return;
				}
				Group group = GroupManager.getInstance().getGroupBySimpleName(roomJid.split("@")[0]);
				if(group==null){
					Log.w("JoinGroupHandler","group:"+roomJid+" not in groups");
					return;
				}
				sendInviteTips(group);
			}

			AppContextHolder.sendRefreshGroupInfoBrocast(null);
			AppContextHolder.sendRefreshGroupListBrocast();
			EventBusUtils.sendEvent((new SyncCheckEvent()));
			// withHistory true joins with the value 60000; false with sinceTime other than -1
			// joins from that date; false with -1 joins without history.
			if(!withHistory) {
				if(sinceTime != -1) {
					GroupManager.getInstance().joinWithSince(this.muc, new Date(this.sinceTime))    ;
				} else {
					GroupManager.getInstance().joinWithoutHistory(this.muc)                         ;
				}
			} else {
				GroupManager.getInstance().joinWithHistory(this.muc, 60000)   ;
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		}catch(Exception ne){
			ne.printStackTrace();
			Log.w("JoinGroupHandler","encounter excp in join");
		}
	}

	private void sendInviteTips(Group g) {
		if(g==null){
			Log.w("JoinGroupHandler","g is null");
			return;
		}
		String myName = AppConfigManager.getInstance().getUsername();
		String owner = g.getOwner();
		StringBuilder sb = new StringBuilder();
		// When the local user is the owner, the tip is keyed by the group name, while the invite
		// tip below uses roomJid.
		if(myName.equals(owner)){
			String tips = StringUtils.generateGroupTipsContent(StringRes.you_create_group, g.getName(), null, null);
			MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(g.getOwner()),g.getName(), "group",
					"recv_message", TimeUtils.getRightTime(), tips, false);
			if("copy".equals(source)){
				EventBusUtils.sendEvent((new CopyGroupEvent("group",roomJid)));
			}
			return;
		}
		if(!"copy".equals(source)){
			String inviteJid = inviter;
			String inviteName = "";
			// inviteName stays "" when no inviter was given or the inviter is not found among the
			// group's users.
			if(inviteJid!=null){
				User inviter = g.getUserByJid(inviteJid);
				if(inviter!=null){
					inviteName = DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(inviter);
				}
			}
			sb.append(AppContextHolder.get()
					.getString(StringRes.x_invite_you_into_group, inviteName));
			// The tip is stamped with the current time.
			long now = TimeUtils.getRightTime();
			MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(g.getOwner()),roomJid, "group",
					"recv_message", now, sb.toString(), false);
		}
	}
}
