package ak.im.sdk.manager;

import ak.db.DbHelper;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import im.utils.Log;
import im.utils.DateUtils;
import im.utils.StringUtils;
import im.utils.EventBusUtils;
import android.content.Context;
import androidx.annotation.Nullable;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import fc.z;

import app.ids.AppContextHolder;
import app.StringRes;
import display.DisplayNameHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import app.xmpp.iq.DestroyGroupIq;
import app.xmpp.iq.ErrorTextParser;

public class GroupManager  {
    private static DbHelper dbHelper;
    private ConcurrentHashMap<Long, Akeychat.MucReviewInfo> mucReviewInfoMap;
    private ConcurrentMap<String, Group> groupsBySimpleName = null;

    /**
     * Creates a private group that holds the given users and the own account, stores it in memory
     * and hands it to createGroup. Returns "group_create_fail" on a name or member error and null
     * when the own user cannot be found. If the name is already known in memory, it returns that
     * name without creating anything.
     */
    public String createOneGroupByUserObj(List<User> apparr, String reason) {
        String name = AccountManager.getInstance().getUsername();
        String groupname = null;
        try {
            long currentTime = DateUtils.getCurDateLong();
            // The room name is the account name plus the current time, e.g. "name" and 123 give
            // "name_123@conference.<xmpp domain>".
            groupname = name + "_" + currentTime;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("GroupManager", "create failed for room exception");
            return "group_create_fail";
        }
        groupname = groupname + "@conference." + AccountManager.getInstance().getServer().getXmppDomain();
        Log.i("GroupManager", "roomName :" + groupname);
        User me = UserManager.getInstance().getUserMe();
        if (me == null) {
            Log.w("GroupManager", "user me is null");
            return "group_create_fail";
        }
        Group newGroup = new Group(groupname);
        newGroup.setAvatarUrl("");
        newGroup.setNews("");
        newGroup.setOnlyAudio(false);
        newGroup.setOnlyOwnerVoice(false);
        String bindingID = me.getBindingID();
        // Security is on only when the binding id is non-empty and not the literal text "null".
        if (bindingID == null || "".equals(bindingID) || "null".equals(bindingID)) {
            newGroup.setSecurity(false);
        } else {
            newGroup.setSecurity(true);
        }

        if (groupExistsInGroupmanagerBySimplename(getSimpleNameByGroupname(groupname))) {
            return groupname;
        }
        newGroup.setSimpleName(getSimpleNameByGroupname(groupname));
        newGroup.setName(groupname);
        newGroup.setNickName(initGroupNameByMemberObj(apparr));
        newGroup.setPubilcGroup(false);
        ConcurrentHashMap<String, GroupUser> memberList = new ConcurrentHashMap<>();
        User u = UserManager.getInstance().getUserMe();
        // Tries three lookups in turn: the current user, the local record and a lookup by account
        // name.
        if (u == null) {
            u = UserManager.getInstance().getLocalUserMe(AccountManager.getInstance().getUsername());
            if (u == null) {
                u = UserManager.getInstance().getUserByName(AccountManager.getInstance().getUsername(), false);
                if (u == null) {
                    Log.w("GroupManager", "can't get userme so return null.");
                    return null;
                }
            }
        }
        newGroup.setOwner(u.getName());
        // The owner is added here only when absent from apparr. Otherwise the loop below adds
        // them.
        if (!apparr.contains(u)) {
            GroupUser gu = new GroupUser(u);
            gu.refreshPY();
            memberList.put(u.getName(), gu);
        }
        if (apparr.size() > 0) {
            for (User u1 : apparr) {
                if (u1 == null) {
                    Log.w("GroupManager", "can't get user so some error happened null.");
                    continue;
                }
                Log.i("GroupManager", "add one stranger into group,jid:" + u1.getJID());
                GroupUser memberUser = new GroupUser(u1);
                memberUser.refreshPY();
                // Members are keyed by name, so users repeated in apparr collapse into one entry.
                memberList.put(u1.getName(), memberUser);
            }
        }
        if (memberList.size() < 1) {
            Log.w("GroupManager", "group memebr list is err ,so create failed.");
            return "group_create_fail";
        }
        newGroup.setMemberList(memberList);
        // The group is in memory before the server request, whatever createGroup returns.
        addGroupToRam(newGroup);
        return createGroup(newGroup, reason);
    }



    /**
     * Does nothing when there is no database helper.
     */
    public void delGroupBySimplenameLocal(String simplename) {
        if (dbHelper == null) {
            Log.d("GroupManager", "mDBHelper id null");
            return;
        }
        Log.i("GroupManager", "delete group by simplelocal name:" + simplename + ",result:" + deleteByField("groups", "group_simplename", simplename));
    }

    public void delGroupsInDB(ArrayList<String> names) {
        if (dbHelper == null) {
            Log.d("GroupManager", "mDBHelper id null");
            return;
        }
        deleteByField("groups", "group_name", names);
    }

    /***
     * 清理的时候，你可能需要清理其他表的相关数据
     * ****/
    public int deleteByField(String typeName, String value, String key) {
        if (dbHelper == null) {
            Log.w("GroupManager", "delete by filed is failed for null db helper");
            return 0;
        }
        return dbHelper.deleteByField(typeName, value, key);
    }

    public void deleteGroupInRamByGroupName(String name) {
        deleteGroupInRamByGroupSimepleName(getSimpleNameByGroupname(name));
    }

    public void deleteGroupInRamByGroupSimepleName(String simplename) {
        if (groupsBySimpleName == null || simplename == null) {
            // The stack trace is logged only to find the caller. Nothing is thrown.
            new Exception("remove group excp").printStackTrace();
            Log.w("GroupManager", "some var is null delete group form ram failed,simple name:" + simplename);
            return;
        }

        removeGroupFromRam(simplename);
    }

    /**
     * Each name has its messages, notices and in-memory entry removed, then all database rows are
     * deleted in one call at the end. A null or empty list does nothing.
     */
    public void deleteGroups(ArrayList<String> groupNames) {
        if (groupNames != null && groupNames.size() != 0) {
            for (String name : groupNames) {
                MessageManager.getInstance().deleteSessionMessage(name);
                NoticeManager.getInstance().clearIMMessageNotify(name);
                NoticeManager.getInstance().delNoticeByWith(name);
                deleteGroupInRamByGroupName(name);
            }
            delGroupsInDB(groupNames);
        } else {
            Log.i("GroupManager", "do not need delete groups data");
        }
    }

    public z<Akeychat.MucReviewDeleteResponse> deleteMucReview(String groupName, long reviewID) {
        return z.create(emitter -> deleteMucReviewRemote(groupName, reviewID, emitter));
    }

    public z<Akeychat.MucVoteDeleteResponse> deleteMucVote(String mucRoomName, long mucVoteId) {
        return z.create(emitter -> deleteMucVoteRemote(mucRoomName, mucVoteId, emitter));
    }

    /**
     * Deletes from the database users of this group who are not in the multi-group name map. A
     * null map deletes nobody, and an unknown group returns early.
     */
    public void deleteStrangersInGroupFromDB(String groupname) {
        Group g = getGroupBySimpleName(getSimpleNameByGroupname(groupname));
        if (g == null) {
            return;
        }
        ArrayList<String> needDelete = new ArrayList<>();
        HashMap<String, String> stillInList = getMultipleGroupsMembersNameList(groupname);
        ArrayList<String> membersInGroup = g.getMemberListName();
        for (String u : membersInGroup) {
            if (stillInList != null) {
                if (!stillInList.containsKey(u)) {
                    needDelete.add(u);
                }
            }
        }
        UserManager.getInstance().deleteStrangersFromDB(needDelete);
    }

    /**
     * After this the database helper and map are null, so lookups return null or empty until they
     * are set again.
     */
    public void destroy() {
        if (dbHelper != null) {
            dbHelper.closeDatabase(null);
            dbHelper = null;
        }
        if (groupsBySimpleName != null) {
            groupsBySimpleName.clear();
            groupsBySimpleName = null;
        }
        EventBusUtils.unregister(this);
    }

    /**
     * Sends a destroy request for the room named by the part of name before '@'. Returns true when
     * the server confirms the destroy, or when the server says the room does not exist; either way
     * the local copy is then removed.
     */
    public boolean destroyOneGroup(String name, boolean clearHistory) {
        Stanza iq = new DestroyGroupIq(name.split("@")[0], clearHistory);
        XMPPConnection c = XMPPConnectionManager.Companion.getInstance().getConnection();
        // The collector is created before sending, as Smack requires, so that a fast reply with
        // the same stanza id is not missed.
        StanzaCollector s = c.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try {
            c.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when quit group .");
            return false;
        }
        Stanza response = null;
        DestroyGroupIq result;
        try {
            response = s.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // A reply that is not a DestroyGroupIq, such as an error IQ, makes this cast throw and
            // lands in the catch below. A timeout gives null, which also fails in the catch.
            result = (DestroyGroupIq) response;
            s.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when parse quit group  result");
            try {
                String errorString = ErrorTextParser.parseErrorText(((IQ) response).getChildElementXML().toString());
                // A room the server reports as "is not exists" is treated as already gone. Local
                // state is cleaned up and a full group list sync is started.
                if (errorString != null && errorString.contains("is not exists")) {

                    NoticeManager.getInstance().clearIMMessageNotify(name);
                    deleteGroupInRamByGroupName(name);
                    AppContextHolder.sendRefreshGroupInfoBrocast(null);
                    AppContextHolder.sendRefreshMsgBroadcast();
                    AppContextHolder.sendRefreshGroupListBrocast();
                    delGroupBySimplenameLocal(getSimpleNameByGroupname(name));
                    syncGroupsListInfo();
                    return true;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                // With no response at all, the cast to IQ above throws, and this path reports
                // failure.
                return false;
            }
            return false;
        }
        if (result == null) {
            Log.w("GroupManager", "encounter excp (no resp) when send quit group  message");
            return false;
        }
        if (result.getError() != null) {
            Log.w("GroupManager", "encounter excp (err code) when send quit group ." + result.getError().toString());
            return false;
        }
        if (!result.isDestroyGroupSuccess()) {
            return false;
        }
        // The server has already destroyed the room by this point, but without an in-memory map or
        // group the method still reports false.
        if (groupsBySimpleName == null) {
            return false;
        }
        long versionCode = result.getmListVersionCode();
        if (!groupExistsInGroupmanagerBySimplename(getSimpleNameByGroupname(name))) {
            return false;
        }
        try {
            // The order is notifications, in-memory entry, UI broadcasts and then the database
            // row, so the refreshed screens no longer find the group in memory.
            NoticeManager.getInstance().clearIMMessageNotify(name);
            deleteGroupInRamByGroupName(name);
            AppContextHolder.sendRefreshGroupInfoBrocast(null);
            AppContextHolder.sendRefreshMsgBroadcast();
            AppContextHolder.sendRefreshGroupListBrocast();
            delGroupBySimplenameLocal(getSimpleNameByGroupname(name));
            // Compares the local list version with the one returned by the destroy, step 1, to
            // decide the next step. It either only records the new version or runs a full group
            // list sync from it.
            if (StringUtils.dontNeedSyncAllGroup(getInstance().getGroupListVersionCode(), versionCode, 1)) {
                updateGroupsListSyncInfo(versionCode);
            } else {
                getInstance().syncGroupsListInfo(versionCode);
            }
            return true;
        } catch (Exception e3) {
            e3.printStackTrace();
            return false;
        }
    }

    public z<Akeychat.MucReviewResponse> doReview(String mucRommName, long reviewID, String lastBundleVersion, List<Akeychat.MucReviewItem> mucReviewItemList) {
        return z.create(emitter -> doReviewRemote(mucRommName, reviewID, lastBundleVersion, mucReviewItemList, emitter));
    }

    public z<Akeychat.MucVoteResponse> doVote(String mucRoomName, long mucVoteId, List<Integer> result, String bundleVersion) {
        return z.create(emitter -> doVoteRemote(mucRoomName, mucVoteId, result, bundleVersion, emitter));
    }

    /**
     * Builds a Group from server room info. Most optional fields are set only when present. Remote
     * destroy, automatic sign-in and public sign-in default to true, sending cards defaults to
     * false and the speak frequency defaults to 0.
     */
    public Group generateAGroup(Akeychat.MucRoomInfo info) {
        Group g = new Group(StringUtils.getGroupNameBySimpleName(info.getMucroommname()));
        g.setmVersionCode(info.getVersioncode());
        if (info.hasSubject()) {
            g.setNickName(info.getSubject());
        }
        g.setOwner(info.getOwner());
        if (info.hasNews()) {
            g.setNews(info.getNews());
        }
        if (info.hasSecurity()) {
            g.setSecurity(info.getSecurity());
        }
        if (info.hasAvatarUrl()) {
            g.setAvatarUrl(info.getAvatarUrl());
        }
        if (info.hasOnlyOwnerVoice()) {
            g.setOnlyOwnerVoice(info.getOnlyOwnerVoice());
        }
        if (info.hasOnlyAudio()) {
            g.setOnlyAudio(info.getOnlyAudio());
        }
        if (info.hasAkeyid()) {
            g.setAkeyId(info.getAkeyid());
        }
        if (info.hasAkeyidsearch()) {
            g.setAllowSearchByAkeyId(info.getAkeyidsearch());
        }
        if (info.hasScreenshotPunish()) {
            g.setScreenShotPunish(info.getScreenshotPunish());
        }
        if (info.hasReadonlyScreenshotPunish()) {
            g.setReadScreenShotPunish(info.getReadonlyScreenshotPunish());
        }
        if (info.getMemberinfolistCount() > 0) {
            List<Akeychat.MucMemberInfo> memberList = info.getMemberinfolistList();
            if (memberList != null) {
                ConcurrentHashMap<String, GroupUser> gusers = new ConcurrentHashMap<>();
                for (Akeychat.MucMemberInfo memebr : memberList) {
                    String userName = memebr.getUsername();
                    User user;
                    // The own account comes from getUserMe. Unknown members get a placeholder User
                    // holding only the name and a JID made from it.
                    if (!AccountManager.getInstance().getUsername().equals(userName)) {
                        user = UserManager.getInstance().getUserInfoByName(userName);
                    } else {
                        user = UserManager.getInstance().getUserMe();
                    }
                    if (user == null) {
                        user = new User();
                        user.setName(userName);
                        user.setJID(StringUtils.getJidByName(userName));
                    }

                    GroupUser gu = new GroupUser(user);
                    if (memebr.hasNickname())
                        gu.setmNickname(memebr.getNickname());
                    gusers.put(userName, gu);
                }
                g.setMemberList(gusers);
            }
        }
        if (info.hasIsPublic()) {
            g.setPubilcGroup(info.getIsPublic());
        }

        if (info.hasMemberCount()) {
            g.setMemberCount(info.getMemberCount());
        }
        if (info.hasMemberSendTopMessage()) {
            // The flag is inverted: members allowed to send top messages means the blackboard is
            // not forbidden.
            g.setForbiddenBlackBoard(!info.getMemberSendTopMessage());
        }

        // Managers are looked up in the member list, so the member list must be filled before this
        // step. A manager name that is not a member is logged and dropped.
        if (info.getMucroomManagersCount() > 0) {
            List<String> tempGroupManagerList = info.getMucroomManagersList();
            for (String key : tempGroupManagerList) {
                GroupUser groupManagerBean = g.getMemberByName(key);
                if (groupManagerBean != null){
                    g.getmGroupManagerMap().put(key, groupManagerBean);
                }else {
                    Log.d("GroupManager" , "the manager is not exist in group, key is " + key+ ",group name is "+g.getName());
                }
            }
        }
        // A manager count of 0 leaves the map untouched. Only this explicit flag clears it, and it
        // runs after the additions, so it wins over them.
        if (info.hasEmptyMucroomManagers() && info.getEmptyMucroomManagers()) {
            g.getmGroupManagerMap().clear();
        }
        if (info.hasAutoRequestAgree()) {
            g.setAllowJoinDirect(info.getAutoRequestAgree());
        }
        if (info.hasRemoteDestroyAllowed()) {
            g.setAllowRemoteDestroy(info.getRemoteDestroyAllowed());
        }else {
            g.setAllowRemoteDestroy(true);
        }
        if (info.hasPrivateKeyBundle()) {
            g.setmKeyBundle(info.getPrivateKeyBundle());
        }
        if (info.hasMemberHide()) {
            g.setMemberHide(info.getMemberHide());
        }
        if (info.hasBanViewMemberInfo()) {
            g.setForbiddenCheckMemInfo(info.getBanViewMemberInfo());
        }
        if (info.getBanSpeakMembersCount() > 0) {
            g.setBanSpeakMembers(info.getBanSpeakMembersList());
        }
        // Same rule as for managers: an empty list comes only from the flag, not from a count of
        // 0.
        if (info.hasEmptyBanSpeakMembers() && info.getEmptyBanSpeakMembers()){
            g.setBanSpeakMembers(new ArrayList<>());
        }

        if (info.hasForbiddenBurn()){
            g.setForbiddenBurn(info.getForbiddenBurn());
        }

        if (info.hasGroupInfoProhibited()){
            g.setProhibitedGroupInfo(info.getGroupInfoProhibited());
        }

        if (info.hasAllowMembersVote()){
            g.setAllowMembersVote(info.getAllowMembersVote());
        }

        if (info.hasForbidModGroupNickname()){
            g.setProhibitedNickname(info.getForbidModGroupNickname());
        }

        //签到
        if (info.hasSignInAuto()) {
            g.setAutoOfSign(info.getSignInAuto());
        }else {
            g.setAutoOfSign(true);
        }

        if (info.hasSignInPublic()) {
            g.setPublicOfSign(info.getSignInPublic());
        }else {
            g.setPublicOfSign(true);
        }
        if (info.hasSignInSwitch()) {
            g.setOpenOfSign(info.getSignInSwitch());
        }
        if (info.hasSignInMessage()){
            g.setPasswordOfSign(info.getSignInMessage());
        }
        //群和退群消息
        if (info.hasLeaveGroupRemind()){
            g.setLeaveGroupRemind(info.getLeaveGroupRemind());
        }

        //群名片
        if (info.hasAllowMembersSendCards()){
            g.setAllowSendCard(info.getAllowMembersSendCards());
        }else {
            g.setAllowSendCard(false);
        }

        if (info.hasSendMessageLimit()){
            g.setSpeakFrenquency(info.getSendMessageLimit().getNumber());
        }else {
            g.setSpeakFrenquency(0);
        }

        if (info.hasGroupMessageStoreDay()){
            g.setGroupMessageStoreDay(info.getGroupMessageStoreDay());
        }

        if (info.hasAllowMembersVoip()){
            g.setGroupMuc(info.getAllowMembersVoip());
        }
        return g;
    }

    /**
     * The map is created on first use. A review with an id already present replaces the old entry.
     */
    public void generateReview(Akeychat.MucReviewInfo info) {
        if (mucReviewInfoMap == null) {
            mucReviewInfoMap = new ConcurrentHashMap<>();
        }
        mucReviewInfoMap.put(info.getMucReviewId(), info);
    }

    /**
     * Reads the current owner from group.getOwner(), so it must run before the group's owner is
     * changed. The text differs by whether this account is the old owner, the new owner or
     * neither. The owner must be in the member list or getName throws.
     */
    public void generateTransferGroupOnwerTipsMessage(String transuser, Group group) {
        String goldenOwnerName = group.getUserByName(group.getOwner()).getName();
        GroupUser destGroupOwner = null;
        String member = transuser;
        if (isMemberInGroupByName(member, group.getName())) {
            destGroupOwner = group.getMemberByName(member);
        }
        String msg = "";
        if (AccountManager.getInstance().getUsername().equals(goldenOwnerName)) {
            if (destGroupOwner != null) {
                msg = DisplayNameHelper.getGroupUserDisplayNameWithoutOrgGroup(destGroupOwner) + " " + StringUtils.getStrByResId(StringRes.x_transfer_group_to_x) + StringUtils.getStrByResId(StringRes.you);
            } else {
                msg = StringUtils.getStrByResId(StringRes.original_group_owner) + " " + StringUtils.getStrByResId(StringRes.x_transfer_group_to_x) + StringUtils.getStrByResId(StringRes.you);
            }

        } else {
            if (destGroupOwner != null) {
                if (AccountManager.getInstance().getUsername().equals(destGroupOwner.getName())) {
                    msg = StringUtils.getStrByResId(StringRes.you) + " " + StringUtils.getStrByResId(StringRes.x_transfer_group_to_x) + DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(group.getUserByName(group.getOwner()));
                } else {
                    msg = DisplayNameHelper.getGroupUserDisplayNameWithoutOrgGroup(destGroupOwner) + " " + StringUtils.getStrByResId(StringRes.x_transfer_group_to_x) + DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(group.getUserByName(group.getOwner()));
                }
            } else {
                msg = StringUtils.getStrByResId(StringRes.original_group_owner) + " " + StringUtils.getStrByResId(StringRes.x_transfer_group_to_x) + DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(group.getUserByName(group.getOwner()));
            }
        }
        MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(), "group", "recv_message", DateUtils.getRightTime(), msg, false);
    }

    public void generateVoteData(List<Akeychat.MucVoteInfo> voteInfoList) {
        if (voteInfoList == null) {
            Log.w("GroupManager", "list is null");
            return;
        }
        for (Akeychat.MucVoteInfo info : voteInfoList) {
            generateVoteData(info);
        }
    }

    /**
     * Returns a new list built from a snapshot. Entries removed during the walk come back as null
     * and are skipped.
     */
    public ArrayList<Group> getAllGroup() {
        ArrayList<Group> gList = new ArrayList<>();
        if (groupsBySimpleName == null) {
            Log.d("GroupManager", "groups is null.");
            return gList;
        }
        Set<String> keySet = groupsBySimpleName.keySet();
        for (String key : keySet) {
            Group gn = groupsBySimpleName.get(key);
            if (gn != null) {
                gList.add(gn);
            }
        }
        return gList;
    }

    @Deprecated
    public String getDisplayNickForGroupMember(Group group, String memberName, Context ctx) {
        if (group == null || memberName == null || ctx == null) {
            return "";
        }
        GroupUser memberObj = group.getMemberByName(memberName);
        if (memberObj != null) {
            return DisplayNameHelper.getGroupUserDisplayNameWithoutOrgGroup(memberObj);
        } else {
            User u = UserManager.getInstance().getUserInfoByName(memberName, false, false);
            if (u != null) {
                return DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(u);
            } else {
                return ctx.getString(StringRes.the_account_was_logout);
            }
        }
    }

    /**
     * Returns null when name is not a valid bare entity JID.
     */
    public EntityBareJid getEntityBareJid(String name) {
        try {
            return JidCreate.entityBareFrom(name);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only groups with a non-empty attention list produce an entry. The single builder is cleared
     * before each use, and the id is the JID made from the simple name.
     */
    public List<Akeychat.UserPrivateWithString> getFocusList() {
        List<Akeychat.UserPrivateWithString> userList = new ArrayList<>();
        if (groupsBySimpleName == null) {
            Log.w("GroupManager", "contacter is null get null push status list");
            return userList;
        }
        Set<String> set = groupsBySimpleName.keySet();
        Iterator<String> iterator = set.iterator();
        Akeychat.UserPrivateWithString.Builder builder = Akeychat.UserPrivateWithString.newBuilder();
        while (iterator.hasNext()) {
            String name = iterator.next();
            Group contacter = groupsBySimpleName.get(name);
            if (contacter == null) {
                Log.w("GroupManager", "sorry its(" + name + ") info is null,skit it");
                continue;
            }
            JSONArray attentionList = contacter.getmAttentionList();
            if (null == attentionList || 0 == attentionList.size()) {
                continue;
            }
            builder.clear();
            builder.setWithId(StringUtils.getJidByName(name));
            builder.setValue(attentionList.toJSONString());
            userList.add(builder.build());
        }
        return userList;
    }

    /**
     * Linear scan over all groups, returning the first with an equal akey id, or null.
     */
    public Group getGroupByAkeyId(String akeyId) {

        if (groupsBySimpleName == null || akeyId == null) {
            Log.w("GroupManager", "groups or akey id is null,fialed for getting group by akeyid:" + akeyId);
            return null;
        }
        Set<String> keySet = groupsBySimpleName.keySet();
        for (String key : keySet) {
            Group g = groupsBySimpleName.get(key);
            if (akeyId.equals(g.getAkeyId())) {
                return g;
            }
        }
        return null;
    }

    @Nullable
    public Group getGroupBySimpleName(String simpleName) {
        if (simpleName == null) {
            Log.w("GroupManager", "simple name is null");
            return null;
        }
        if (groupsBySimpleName == null) {
            Log.e("GroupManager", "groups is null,this is not normal.");
            return null;
        }
        Group g = groupsBySimpleName.get(simpleName);
        return g;
    }

}
