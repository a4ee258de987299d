package ak.im.sdk.manager;

import ak.db.DbHelper;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.MUCMemberAliasUpdate;
import ak.im.module.User;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import com.asim.protobuf.Akeychat;
import event.ChatMessageEvent;
import event.GroupEvent;
import event.JoinGroupResultEvent;
import event.MemberAliasEvent;
import app.event.SyncCheckEvent;

import app.ids.ActionRes;
import app.ids.AppContextHolder;
import app.StringRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.ErrorIQ;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;

import app.xmpp.iq.ErrorTextParser;
import app.xmpp.iq.InviteGroupMemberIq;
import app.xmpp.iq.MucRoomQueryIQ;
import app.xmpp.iq.QueryStrangerMucroomsIq;

public class GroupManager   {

	private static final String TAG = "GroupManager";

	/**
	 * Keyed by the simple group name, the part before '@'. Full names must be split before lookup,
	 * as groupExists does.
	 */
	private ConcurrentMap<String, Group> groupsBySimpleName = null;

	/**
	 * Keyed by the String hashCode of the group id, because SparseArray takes int keys. Lookups
	 * must use the same hashCode, as in getOneGroupFromTempGroup.
	 */
	private SparseArray<Group> groupsByIndex = null;
	/**
	 * This is static, so the helper set by initDbHelper is shared by every instance.
	 */
	private static DbHelper dbHelper;

	private ConcurrentHashMap<Long, Akeychat.MucVoteInfo> voteInfoMap = null;

	private ConcurrentHashMap<Long, Akeychat.MucReviewInfo> mucReviewInfoMap = null;


	/**
	 * Returns null, not an empty list, when groups have not been loaded yet.
	 */
	public List<Akeychat.MucRoomInfo> getGroupInfoList() {

		List<Akeychat.MucRoomInfo> groupInfos = new ArrayList<>();
		if ( groupsBySimpleName == null ) {
			Log.w(TAG,"contacters is null in get  friend info list");
			return null;
		}
		Set<String> groupNameSet = groupsBySimpleName.keySet();
		Iterator<String> iter = groupNameSet.iterator();
		Akeychat.MucRoomInfo.Builder mucRoomInfoBuilder = Akeychat.MucRoomInfo.newBuilder();
		while(iter.hasNext()){
			String userkey = iter.next();
			Group group = groupsBySimpleName.get(userkey);
			if(group == null){
				Log.w(TAG,"user info is null:"+userkey);
				continue;
			}
			// One builder is reused across groups, so it must be cleared before each group or
			// fields from the previous group would carry over.
			mucRoomInfoBuilder.clear();
			mucRoomInfoBuilder.setMucroommname(group.getSimpleName());
			mucRoomInfoBuilder.setVersioncode(group.getmVersionCode());
			mucRoomInfoBuilder.setSubject(group.getNickName());
			mucRoomInfoBuilder.setOwner(group.getOwner());
			// Protobuf builders reject null strings, so optional text fields are set only when
			// non-empty. TextUtils.isEmpty covers both null and "".
			if(!TextUtils.isEmpty(group.getNews())){
				mucRoomInfoBuilder.setNews(group.getNews());
			}
			mucRoomInfoBuilder.setSecurity(group.isSecurity());
			if(!TextUtils.isEmpty(group.getAvatarUrl()))
				mucRoomInfoBuilder.setAvatarUrl(group.getAvatarUrl());
			mucRoomInfoBuilder.setOnlyOwnerVoice(group.isOnlyOwnerVoice());
			mucRoomInfoBuilder.setOnlyAudio(group.isOnlyAudio());
			if (!TextUtils.isEmpty(group.getAkeyId())) {
				mucRoomInfoBuilder.setAkeyid(group.getAkeyId());
			}
			mucRoomInfoBuilder.setAkeyidsearch(group.getAllowSearchByAkeyId());

			mucRoomInfoBuilder.setScreenshotPunish(group.isScreenShotPunish());

			List<Akeychat.MucMemberInfo> memberinfolist = group.getMucMemberInfoList();
			if (memberinfolist != null) {
				if (memberinfolist.size() > 0)// 排序
				{
					// Members are sorted by username so the same member set always produces the
					// same order.
					Collections.sort(memberinfolist, new Comparator<Akeychat.MucMemberInfo>() {
						@Override
						public int compare(Akeychat.MucMemberInfo o1, Akeychat.MucMemberInfo o2) {
							return o1.getUsername().compareTo(o2.getUsername());
						}
					});
				}
				for (Akeychat.MucMemberInfo mucMemberInfo : memberinfolist) {
					mucRoomInfoBuilder.addMemberinfolist(mucMemberInfo);
				}
			}
			mucRoomInfoBuilder.setIsPublic(group.isPubilcGroup());
			mucRoomInfoBuilder.setMemberSendTopMessage(group.isForbiddenBlackBoard());
			List<String> mucManagerInfolist = group.getMucManagerInfoList();
			// A protobuf repeated field with no entries cannot be told apart from an unset one, so
			// an empty manager list is signalled by this explicit flag instead.
			if(mucManagerInfolist == null || mucManagerInfolist.size() == 0){
				mucRoomInfoBuilder.setEmptyMucroomManagers(true);
			}else{
				mucRoomInfoBuilder.setEmptyMucroomManagers(false);
				// Managers are sorted with compareManagerNames for the same reason.
				Collections.sort(mucManagerInfolist,(o1, o2) ->  compareManagerNames(o1, o2));
				mucRoomInfoBuilder.addAllMucroomManagers(mucManagerInfolist);
			}
			mucRoomInfoBuilder.setAutoRequestAgree(group.isAllowJoinDirect());
			mucRoomInfoBuilder.setRemoteDestroyAllowed(group.isAllowRemoteDestroy());
			groupInfos.add(mucRoomInfoBuilder.build());
		}
		return groupInfos;
	}

	public MucRoomQueryIQ getGroupInfoResponse(ArrayList<String> remoteNamesList) {
		MucRoomQueryIQ mucRoomQueryIQ = new MucRoomQueryIQ(remoteNamesList);
		XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		if(connection == null){
			Log.w(TAG,"connection is null sync all failed");
			return null;
		}
		// The collector is registered before sending so that a reply arriving right after send is
		// not missed.
		StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(mucRoomQueryIQ.getStanzaId()));
		try {
			connection.sendStanza(mucRoomQueryIQ);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when sync all ");
			return null;
		}
		Stanza packet = null;
		MucRoomQueryIQ response;
		try {
			// This waits up to 90 seconds, longer than the default reply timeout used by the other
			// queries here.
			packet = collector.nextResult(90000L);
			response = (MucRoomQueryIQ) packet;
			collector.cancel();
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when sync all result");
			if(packet == null){
				Log.w(TAG, "packet is null");
				return null;
			}
			// A ClassCastException means some other IQ came back, usually an error reply, so only
			// its error text is logged. Every failure path returns null.
			if (e instanceof ClassCastException) {
				IQ iq = (IQ) packet;
				String err = null;
				try {
					err = ErrorTextParser.parseErrorText(iq.getChildElementXML().toString());
				}catch (Exception e1){
					e1.printStackTrace();
				}
				Log.w(TAG, "query my pro text:" + err);
			}
			return null;
		}
		if (response == null) {
			Log.w(TAG, "response is null when  sync all result");
			return null;
		}
		if (response.getError() != null) {
			Log.w(TAG, "encounter excp (err code) when sync all:" + response.getError().toString());
			return null;
		}
		return response;
	}

	public long getGroupListVersionCode(){
		return UserManager.getInstance().getSyncInfoVersionCode("groups_list");
	}

	public ConcurrentMap<String, Group> getGroups(){
		return groupsBySimpleName;
	}

	/**
	 * Unlike the other queries, this one reports failures by throwing RuntimeException instead of
	 * returning null.
	 */
	public QueryStrangerMucroomsIq getGroupsInfoFromServer(XMPPConnection connection, String pwd) throws XMPPException {
		QueryStrangerMucroomsIq queryMucs = new QueryStrangerMucroomsIq(pwd);
		StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(queryMucs.getStanzaId()));
		try {
			connection.sendStanza(queryMucs);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when send query group message");
			throw new RuntimeException("GroupExtension message send  failed.");
		}
		Stanza packet = null;
		QueryStrangerMucroomsIq response;
		try {
			packet = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			response = (QueryStrangerMucroomsIq) packet;
			collector.cancel();
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when parse query group message result:"+packet.getError().getErrorGenerator());
			throw new RuntimeException(packet.getError().getErrorGenerator());
		}
		if (response == null) {
			Log.w(TAG, "encounter excp (no resp) when send query group message");
			throw new RuntimeException("No response from server");
		}
		return response;
	}


    /**
     * Returns full group names from getName, not the simple-name keys. Returns an empty list when
     * nothing is loaded.
     */
    public List<String> getGroupsNameList() {
    	List<String> groupAccounts = new ArrayList<String>();
    	if ( groupsBySimpleName == null ) {
    		return groupAccounts;
    	}    	    	
		Set<String> groupNameSet = groupsBySimpleName.keySet();
		Iterator<String> iter = groupNameSet.iterator();
		while(iter.hasNext()) {
			String index = iter.next();
			Group igroup = null;
			try {
				igroup = groupsBySimpleName.get(index);
			}catch (Exception e){
				e.printStackTrace();
				continue;
			}
			if(igroup != null){
				groupAccounts.add(igroup.getName());
			}else{
				Log.w(TAG,"get one group error,index:"+index+",mSimpleGroups:"+igroup);
			}
		}
    	return groupAccounts;
    }

	public MultiUserChat getMUC(String groupId) {
        AbstractXMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		EntityBareJid entityBareJid = getEntityBareJid(groupId);
		if(entityBareJid == null){
			Log.w(TAG, "jid is null");
			return null;
		}
		return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(entityBareJid);
	}


	public Akeychat.MucReviewInfo getMucReviewResultByVoteId(long voteId){
		return  mucReviewInfoMap == null ? null : mucReviewInfoMap.get(voteId);
	}

	public Akeychat.MucVoteInfo getMucVoteResultByVoteId(long voteId){
		return (voteInfoMap == null) ? null : voteInfoMap.get(voteId);
	}

	/**
	 * Returns a map of member name to itself, used as a set of members across all groups except
	 * groupName. Returns null when no groups are loaded.
	 */
	public HashMap<String, String> getMultipleGroupsMembersNameList(String groupName) {
		if (groupsBySimpleName == null || groupsBySimpleName.size() == 0) {
			return null;
		}
		
		HashMap<String, String> multiMemsName = new HashMap<>();
		List<String> multiGroupNames = getGroupsNameList();
		
		for (String iterGroupName : multiGroupNames) {
			if (iterGroupName.equals(groupName)) {
				continue;
			}
			// The map key is the simple name, so the domain part after '@' is dropped.
			String simpleGroupName = iterGroupName.split("@")[0];
			Group ig = groupsBySimpleName.get(simpleGroupName);
			ArrayList<String> list_son = ig.getMemberListName();
			if (list_son == null || list_son.size() == 0) {
				continue;
			}
			
			for (String igl : list_son) {
				if (multiMemsName.containsKey(igl)) {
					continue;
				}
				multiMemsName.put(igl, igl);
			}
		}
		return multiMemsName;
	}

	public Group getOneGroupFromTempGroup(String groupId){
		if(groupsByIndex == null || groupId == null){
			Log.w(TAG,"mtemp groups or simple name is null,"+groupId);
			return null;
		}
		return getmTempGroups().get(groupId.hashCode());
	}

	public List<Akeychat.UserPrivateWithBoolean> getPushSwitchList() {
		List<Akeychat.UserPrivateWithBoolean> blackList = new ArrayList<>();
		if ( groupsBySimpleName == null ) {
			Log.w(TAG,"contacter is null get null push status list");
			return blackList;
		}
		Set<String> groupnameSet = groupsBySimpleName.keySet();
		Iterator<String> iter = groupnameSet.iterator();
		Akeychat.UserPrivateWithBoolean.Builder bkbuilder = Akeychat.UserPrivateWithBoolean.newBuilder();
		while(iter.hasNext()){
			String groupsimplename = iter.next();
			Group group = groupsBySimpleName.get(groupsimplename);
			if(group == null){
				Log.w(TAG,"sorry its("+groupsimplename+") info is null,skit it");
				continue;
			}
			bkbuilder.clear();
			bkbuilder.setWithId(group.getName());
			// The entries form a block list, so the value is the inverse of the push status: true
			// means push is off for that group.
			bkbuilder.setValue(!group.getPushStatus());
			blackList.add(bkbuilder.build());
		}
		return blackList;
	}

	/**
	 * Null in gives null out. A name without '@' is returned whole.
	 */
	public String getSimpleNameByGroupname(String groupName) {
		String simpleName = null;
		if (groupName != null) {
			simpleName = groupName.split("@")[0];
			return simpleName;
		}
		return simpleName;
	}

	private ArrayList<Object> tempList1;

	private ArrayList<Object> tempList2;


	public ArrayList<Object> getTmepList1(){
		return  tempList1;
	}

	public ArrayList<Object> getTmepList2(){
		return  tempList2;
	}

	/**
	 * Created lazily with an initial capacity of 16, so this never returns null.
	 */
	public SparseArray<Group> getmTempGroups() {
		if(groupsByIndex == null)
			groupsByIndex = new SparseArray<>(16);
		return groupsByIndex;
	}


	/**
	 * groupName must be non-null, because split is called on it directly.
	 */
	public boolean groupExists(String groupName) {
		String simpleName = groupName.split("@")[0];
		return groupExistsInGroupmanagerBySimplename(simpleName);
	}

	public boolean groupExistsInGroupmanagerBySimplename(String simpleName){
		if ( groupsBySimpleName == null )
			return false;
		return groupsBySimpleName.containsKey(simpleName);
	}

	public void handleExitGroupResult(Group group, String ret) {
		if("quit_success".equals(ret))
			return;
		// "not_in" means the server no longer has us in the group, so all local state is cleaned
		// up. That covers hidden messages, the RAM entry and the stored row, followed by a group
		// event of type 3 and a sync check.
		if("not_in".equals(ret)){
			MessageManager.getInstance().hideAllMessagesByGroup(group.getName());
			// 将群组从contacters内中移除
			String mucname = group.getName();
			getInstance().deleteGroupInRamByGroupName(mucname);
			String simpleName = mucname.split("@")[0];
			getInstance().delGroupBySimplenameLocal(simpleName);
			EventBus.getDefault().post(new GroupEvent(simpleName, 3));
			EventBusUtils.sendEvent(new SyncCheckEvent());
			return;
		}
		// Any result other than the two above is treated as a failed quit and only shows a toast.
		Intent intent = new Intent(ActionRes.SHOW_TOAST_ACTION);
		intent.putExtra("toast_content_string_key", StringUtils.getStrByResId(StringRes.quit_group_failed));
		AppContextHolder.get().sendBroadcast(intent);
	}

	public void handleGroupMemberAliasUpdate(MUCMemberAliasUpdate mucMemberUpdate,String groupName){

		if(mucMemberUpdate !=  null){
			Log.i(TAG, "get muc member info:" + mucMemberUpdate.getMemberInfo().toString());
			Group igroup = getInstance().getGroupBySimpleName(groupName);
			Akeychat.MucRoomUpdatePresenceMessage updateMessage = mucMemberUpdate.getMemberInfo().getUpdateMessage();
			long newgroupversion = updateMessage.getVersioncode();
			long newListVersionCode = updateMessage.getListversioncode();
			String username = updateMessage.getUsername();
			String nickname = updateMessage.getNickname();
			Log.i(TAG,"r-g-v-code:" + newgroupversion + ",l-g-v:" + igroup.getmVersionCode() + ",list-v-c:" + newListVersionCode);
			igroup.getMemberByName(username).setmNickname(nickname);
			// Versions must advance one at a time. If the incoming version is exactly one above
			// the local one, this alias change is the only change, so it is applied and saved
			// locally. For example, local 7 and incoming 8 is applied. Local 7 and incoming 10
			// means other changes were missed, so the list is resynced from the server. Incoming 7
			// or lower is stale and ignored.
			if (newgroupversion - 1l == igroup.getmVersionCode()) {
				// 数据同步
				igroup.setmVersionCode(newgroupversion);
				getInstance().updateGroupMembersInfoInDB(igroup);
				getInstance().updateGroupsListSyncInfo(newListVersionCode);
			} else if (newgroupversion > igroup.getmVersionCode()) {
				// 同步服务器版本号(除自已之外的版本号已经变化)，依服务器版本号为准
				getInstance().syncGroupsListInfo(newListVersionCode);
			} else {
				Log.w(TAG,"illegal ver-code-alias,ignore");
			}
			// The alias event is posted in all three version branches, including the ignored one.
			EventBusUtils.sendEvent(new MemberAliasEvent(username, groupName));
		}else{
			Log.w(TAG,"muc member info update alisa is null");
		}
	}

	/**
	 * A non-null member is returned unchanged. Otherwise a placeholder is built that is marked as
	 * not in the group, and as signed out when the user is unknown.
	 */
	public GroupUser handleGroupMemberForVoteReviewDetails(GroupUser groupMemberInfo , String name , Context context){
		if (groupMemberInfo == null) {
			User muser = UserManager.getInstance().getUserInfoByName(name, false, false);
			GroupUser groupUser1 = new GroupUser(muser);
			if (muser == null) {
				User user = new User();
				user.setName(name);
				user.setNickName(context.getString(StringRes.the_account_was_logout));
				user.setJID(UserManager.getJidByName(name));
				groupUser1.setInGroup(false);
				groupUser1.setSignOut(true);
			}else {
				groupUser1.setInGroup(false);
				groupUser1.setSignOut(false);
			}
			groupMemberInfo = groupUser1;
		}
		return groupMemberInfo;
	}


	public void handleGroupUserForVoteAndReview(ArrayList<GroupUser> groupUsers , GroupUser groupMemberInfo ,
												String member , int totalCount){
		// A user is added only while the list is below totalCount, so the list never grows past
		// that count through this method.
		if (groupMemberInfo != null && groupUsers.size() < totalCount) {
			groupUsers.add(groupMemberInfo);
		} else if(groupMemberInfo == null && groupUsers.size() < totalCount){
			GroupUser groupUser = null;
			User user = UserManager.getInstance().getUserInfoByName(member, false, false);
			if (user != null) {
				groupUser = new GroupUser(user);
				groupUser.setInGroup(false);
				groupUser.setSignOut(false);
			}else{
				// An unknown member still gets an entry built from the name and JID, marked as
				// signed out.
				User muser = new User();
				muser.setName(member);
				muser.setJID(UserManager.getJidByName(member));
				groupUser = new GroupUser(muser);
				groupUser.setInGroup(false);
				groupUser.setSignOut(true);
			}
			groupUsers.add(groupUser);
		}
	}

	public void handleMucVoteMessage(Message message) {
		if(message ==  null){
			Log.w(TAG,"muc vote msg is null");
			return;
		}
		Log.i(TAG,"handle vote msg");
		ChatMessage chatMessage = MessageManager.parseGroupVoteReviewMessage(message);
		if (chatMessage != null) {
			// The status is set before saving so the stored copy is already marked as delivered.
			chatMessage.setStatus("success");
			//save msg
			MessageManager.getInstance().saveIMMessage(chatMessage);
			//更新聊天消息界面
			//发送更新消息界面通知
			EventBusUtils.sendEvent(new ChatMessageEvent(chatMessage, true, false));
			//dispatch msg notification to user.
			NotifyManager.getInstance().dispatchGroupMsg(chatMessage.getFrom(), chatMessage.getWith(),false);
		}else{
			Log.i(TAG,"get empty chat message");
		}
	}

	public void handleRequestJoinGroupResult(JoinGroupResultEvent event) {
		String error = event.result;
		String group = event.groupName;
		if("success".equals(error)){
			Group g = getOneGroupFromTempGroup(group);
			if(g == null)
			{
				Log.w(TAG,"g is null not generate notice");
				return;
			}

		}else if(error!= null){
			// A non-null error string is shown verbatim. A null error falls back to the generic
			// failure text.
			AkeyChatUtils.showToast(error);
		}else{
			AkeyChatUtils.showToast(StringUtils.getStrByResId(StringRes.request_failed));
		}
	}

	public int handleStranger(Akeychat.MucRoomSyncResponse mucRoomSyncResponse) {
		if (mucRoomSyncResponse.getSyncMucStrangersCount() > 0) {
			List<Akeychat.StrangerInfo> syncMucStrangersList = mucRoomSyncResponse.getSyncMucStrangersList();
			if(syncMucStrangersList == null){
				Log.w(TAG,"null strangers-info");
				// Returns -1 only when the stranger list is null. An empty response and a
				// completed save both return 0.
				return -1;
			}
			ArrayList<Object> strangers = new ArrayList<>();
			for(Akeychat.StrangerInfo strangerInfo: syncMucStrangersList){
				User strangerUser = UserManager.getInstance().generateAStranger(strangerInfo,  null);
				strangers.add(strangerUser);
				if(strangerUser == null){
					Log.i(TAG,"the group user is null-in-handle-stg");
					continue;
				}
				if (StringUtils.isEmptyString(strangerUser.getNickName())) {
					Log.i(TAG,"the group user is err:"+strangerUser);
				}
			}
			// All strangers are saved in one batch after the loop.
			UserManager.getInstance().batchSaveStrangerWithoutWorker(strangers);
		}
		return 0;
	}


	public void initDbHelper(DbHelper helper){
		dbHelper = helper;
	}

	public void initGroupLocal() {
		long t1 = System.currentTimeMillis();
		// A null result from the database loads nothing into memory.
		List<Group> groups = loadAllGroups();
		if(groups != null){
			long t2 = System.currentTimeMillis();
			Log.i(TAG,"load groups from db,consume time:"+(t2-t1));
			for(Group g : groups){
				addGroupToRam(g);
			}
			Log.i(TAG,"add groups into ram,consume time:"+(System.currentTimeMillis()-t2));
		}
	}

	@NonNull
	public String initGroupNameByMember(List<String> sgList) {
		String origName = null;
		if (sgList.size() == 0) {
			origName = UserManager.getInstance().getUserMe().getNickName();
		} else {
			origName = UserManager.getInstance().getUserMe().getNickName() + StringUtils.getStrByResId(StringRes.splitflag);
			int totle = sgList.size() ,count = 0;
			// The separator goes between members but never after the last. A member not found in
			// contacts adds no name, yet still gets a separator.
			for (String indexName : sgList) {
				User user = UserManager.getInstance().getUserIncontacters(indexName);
				if (user != null) {
					origName += user.getNickName();
				}
				count += 1;
				if (count < totle) {
					origName += AppContextHolder.get().getString(StringRes.splitflag);
				}
			}
		}

		// The name is capped at 15 characters. A longer name keeps its first 12 characters plus
		// "...", so a 20-character name becomes 15 characters.
		if (origName.length() > 15) {
			origName = origName.substring(0, 12);
			origName += "...";
		}
		return origName;
	}

	public String initGroupNameByMemberObj(List<User> sgList) {
		String origName = null;
		if (sgList.size() == 0) {
			origName = UserManager.getInstance().getUserMe().getDisplayName();
		} else {
			origName = UserManager.getInstance().getUserMe().getDisplayName() + StringUtils.getStrByResId(StringRes.splitflag);
			int totle = sgList.size() ,count = 0;
			// Null entries add no name but are still counted for separator placement. Our own name
			// uses the display name here, and other members use their nickname.
			for (User user : sgList) {
				if (user != null) {
					origName += user.getNickName();
				}
				count += 1;
				if (count < totle)
					origName += AppContextHolder.get().getString(StringRes.splitflag);
			}
		}

		if (origName.length() > 15) {
			origName = origName.substring(0, 12);
			origName += "...";
		}

		return origName;
	}

	/**
	 * When no helper has been set, the rows are dropped with only a warning.
	 */
	public void insert(String tableName,List<ContentValues> list){
		if(dbHelper != null)
			dbHelper.insert(tableName,list);
		else{
			Log.w(TAG,"db helper is null,insert failed");
		}
	}

	public Stanza inviteMember(String meName,org.json.JSONArray allList) {
		XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		InviteGroupMemberIq groupMemberIq = new InviteGroupMemberIq(meName,allList);
		StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(groupMemberIq.getStanzaId()));
		try {
			connection.sendStanza(groupMemberIq);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when invite group memebr.");
			return null;
		}
		InviteGroupMemberIq response;
		try {
			Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			// An ErrorIQ is returned as-is so the caller can read the server's error. Callers must
			// check the returned type before treating it as an InviteGroupMemberIq. Other failures
			// return null.
			if(result instanceof ErrorIQ){
				return result;
			}
			response = (InviteGroupMemberIq) result;
			Log.w(TAG, "encounter excp(fail" + response.getmInviteResult());
			collector.cancel();
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when parse invite group mem result"+e.toString());
			return null;
		}

		if (response.getError() != null) {
			Log.w(TAG, "encounter excp (err code) when send invite group member."+response.getError().toString());
			return null;
		}
		return response;
	}


}
