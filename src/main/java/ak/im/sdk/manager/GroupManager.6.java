package ak.im.sdk.manager;
import ak.im.callback.ReJoinAllGroupHandler;

import ak.db.DbHelper;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.NotificationBean;
import ak.im.module.User;
import ak.im.uitls.GsonUtil;
import im.utils.Log;
import im.utils.DateUtils;
import im.utils.StringUtils;
import im.utils.EventBusUtils;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import fc.z;
import event.HandleJoinGroupRequestEvent;
import event.ToastEventFactory;
import event.GroupMembersChangedEvent;
import event.DigestDirective;

import app.StringRes;
import app.ids.AppContextHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import api.ApiResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.ErrorIQ;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;

import app.xmpp.iq.AttentionMessageManagementIq;
import app.xmpp.iq.InviteGroupMemberIq;
import app.xmpp.iq.KickGroupMemberIQ;
import app.xmpp.iq.MucRoomReplyIQ;
import xmpp.JoinAllMucRoomIQ;

/**
 * Keeps joined groups in memory keyed by simple name (the part before "@"), sends group IQs to the
 * server, and keeps local group and list version codes in step with the server's replies.
 */
public class GroupManager {
    private ConcurrentMap<String, Group> groupsBySimpleName = null;
    private SparseArray<Group> groupsByIndex = null;
    private static DbHelper dbHelper;

    /**
     * 邀请人到已经存在的群组中
     *
     * @param group       群名称
     * @param invitedJids 被邀请的人
     * @return 是否成功
     */
    public String inviteMemberIntoExistGroup(String group, ArrayList<String> invitedJids) {
        // Only bare names (before "@") of JIDs not already in the group go into the request.
        org.json.JSONArray members = new org.json.JSONArray();
        Group g = getGroupBySimpleName(group.split("@")[0]);
        List<String> allMembers = new ArrayList<>();
        Map<String, GroupUser> mgu = g.getMemberMap();
        if (mgu == null) return null;
        // Existing member JIDs are collected first so the request carries only new people; because
        // allMembers grows inside the loop, a JID repeated in invitedJids is also sent once.
        for (String name : mgu.keySet()) {
            allMembers.add(mgu.get(name).getUser().getJID());
        }
        for (String m : invitedJids) {
            if (!allMembers.contains(m)) {
                allMembers.add(m);
                members.put(m.split("@")[0]);
            }
        }
        Stanza invite = inviteMember(g.getSimpleName(), members);
        // Null means no reply. A server error returns its description, and a normal reply returns
        // "success", so callers must tell the three apart.
        if (invite == null) return null;
        if (invite instanceof ErrorIQ) {
            String desc = ((ErrorIQ) invite).getError().getDescriptiveText();
            // The error's descriptive text is read as JSON, and its description field becomes the
            // return value.
            ApiResponse ar = GsonUtil.akGson().fromJson(desc, ApiResponse.class);
            return ar.getDescription();
        } else {
            //添加到内存以及持久化到数据库
            List<User> unm = null;
            // Runs over every invited JID, including ones already in the group; those skip the add
            // but still get their join notification status updated.
            for (String m : invitedJids) {
                if (g.getMemberByJID(m) == null) {
                    User u = UserManager.getInstance().getUserIncontacters(m);
                    if (u == null) {
                        u = UserManager.getInstance().getOneStrangerByJid(m);
                        // Users not in contacts are loaded as strangers and saved in one batch
                        // after the loop, not one by one.
                        if (unm == null) unm = new ArrayList<>();
                        unm.add(u);
                    }
                    GroupUser gu = new GroupUser(u);
                    gu.refreshPY();
                    g.addOneMemberIntoMap(gu);
                }
                NotifyManager.getInstance().updateStatusByWithAndSrc(group, m.split("@")[0], "group_request_notify_2", "allow_join_group_2");
            }
            if (unm != null && unm.size() > 0) {
                UserManager.getInstance().batchSaveStranger(unm);
            }

            InviteGroupMemberIq iq = (InviteGroupMemberIq) invite;
            long gv = iq.getmGroupVersionCode();
            long lv = iq.getmListVersionCode();
            // A server version more than one ahead means changes were missed, so the whole list is
            // resynced. For example, local 5 and server 6 gives 5 > 5, false, so the single change
            // is applied locally; server 7 gives 6 > 5, so a full sync runs.
            if (gv - 1 > g.getmVersionCode()) {
                syncGroupsListInfo(lv);
            } else {
                g.setmVersionCode(gv);
                updateGroupMembersInfoInDB(g);
                updateGroupsListSyncInfo(lv);
            }
            // Posted on both branches so member views refresh whether the change was applied
            // locally or by a sync.
            EventBus.getDefault().post(new GroupMembersChangedEvent(g.getSimpleName()));
            return "success";
        }
    }

    public boolean isAllowRemoteDestroy(String group, String me) {
        if (group == null || me == null) return false;
        String sn;
        // Accepts either a full room JID or a bare simple name.
        if (group.contains("@")) {
            sn = group.split("@")[0];
        } else {
            sn = group;
        }
        Group g = getGroupBySimpleName(sn);
        if (g == null) return false;
        // Owners and managers are allowed regardless of the group's own flag.
        if (g.isOwnerOrManager(me)) {
            return true;
        }
        return g.isAllowRemoteDestroy();
    }

    public boolean isAllowSendBlackboard(String group, String me) {
        if (group == null || me == null) return false;
        String sn;
        if (group.contains("@")) {
            sn = group.split("@")[0];
        } else {
            sn = group;
        }
        Group g = getGroupBySimpleName(sn);
        if (g == null) return false;
        if (g.isOwnerOrManager(me)) {
            return true;
        }
        return !g.isForbiddenBlackBoard();
    }

    public boolean isGroupExist(String group) {
        if (groupsBySimpleName == null || group == null) {
            Log.w("GroupManager", "groups or simple name is null," + group);
            return false;
        }
        if (group.contains("@")) {
            return groupsBySimpleName.get(group.split("@")[0]) != null;
        }
        return groupsBySimpleName.get(group) != null;
    }

    public boolean isGroupExitsInDbBySimpleName(String simpleName) {

        try {
            // A missing db helper shows up as a NullPointerException and is reported as "not in
            // the db".
            return dbHelper.isExistsByField("groups", "group_simplename", simpleName);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.d("GroupManager", "GroupExitsInDbBySimpleName mDBHelper id null");
        }
        return false;
    }

    public boolean isGroupInTempCache(String group) {
        if (TextUtils.isEmpty(group)) {
            return false;
        } else {
            if (groupsByIndex == null) return false;
            // The lookup key is the string's hashCode, so it must be given in the same form that
            // was used when the entry was stored.
            if (groupsByIndex.get(group.hashCode()) != null) return true;
            return false;
        }
    }

    /**
     * 是否因为成员隐藏规则而禁止查看群成员
     *
     * @param group 群组名称
     */
    public boolean isLimitedByMemberHideProperty(String group) {
        Group g = getGroupBySimpleName(group);
        if (g == null) {
            Log.w("GroupManager", "group is null:" + group);
            return false;
        }
        User me = UserManager.getInstance().getUserMe();
        // With no current user the answer is "limited", unlike a missing group, which answers "not
        // limited".
        if (me == null) {
            Log.w("GroupManager", "user me is null:" + group);
            return true;
        }
        if (g.isOwnerOrManager(me.getJID())) {
            return false;
        }
        return g.isMemberHide();
    }

    public boolean isLimitedInBanMode(String g) {
        String simpleName;
        // Full room names are recognized by the "conference." part and reduced to the simple name.
        if (g.contains("conference.")) {
            simpleName = getSimpleNameByGroupname(g);
        } else {
            simpleName = g;
        }
        Group group = getGroupBySimpleName(simpleName);
        User me = UserManager.getInstance().getUserMe();
        if (me == null || group == null) {
            Log.w("GroupManager", "me or g is null:" + group);
            return false;
        }
        //仅群主发言时,群主和管理员以外的成员受限
        if (group.isOnlyOwnerVoice()) {
            return (!group.isOwnerOrManager(me.getJID()));
        } else if (group.isOnlyAudio()) {
            //仅语音模式下一律受限
            return true;
        }
        return false;
    }

    public boolean isMemberInGroupByName(String name, String group) {
        if (name == null || group == null) {
            Log.w("GroupManager", "some var is null,group name:" + group + ",name:" + name);
            return false;
        }
        Group g = groupsBySimpleName.get(getSimpleNameByGroupname(group));
        if (g == null) {
            Log.w("GroupManager", "g is null judge failed");
            return false;
        }
        ArrayList<String> memberList = g.getMemberListName();
        // Matches exact names only; a full JID will not match a bare name.
        for (int i = 0; i < memberList.size(); i++) {
            if (memberList.get(i).equals(name))
                return true;
        }
        return false;
    }

    public boolean isOneMemberInOtherGroup(String group, String memberJid) {
        HashMap<String, String> multipleGroup = getMultipleGroupsMembersNameList(group);
        if (multipleGroup == null) return false;
        return multipleGroup.containsKey(memberJid);
    }

    public boolean isSomeBodyInGroups(String uname) {
        if (groupsBySimpleName == null || uname == null) {
            Log.w("GroupManager", "some var is null,uname:" + uname);
            return false;
        }
        Set<String> keys = groupsBySimpleName.keySet();
        boolean result = false;
        // Stops at the first group that contains the user.
        for (String key : keys) {
            Group g = groupsBySimpleName.get(key);
            if (g != null && (g.isMemberInGroup(uname))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 加入全部群组
     */
    public String joinAllMucroomToServer() {
        final String TAG_LOG = "join-all-mucroom";
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null," + TAG_LOG + " failed");
            return null;
        }
        JoinAllMucRoomIQ jamrs = new JoinAllMucRoomIQ();
        // The collector is created before sending so a fast reply cannot arrive before anything is
        // listening for its stanza id.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(jamrs.getStanzaId()));
        try {
            connection.sendStanza(jamrs);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when " + TAG_LOG + " to server.");
            return null;
        }
        IQ resp;
        try {
            // Waits at most Smack's default reply timeout; a timeout yields null, which is handled
            // below.
            resp = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when parse " + TAG_LOG + " result.");
            return null;
        }
        if (resp == null) {
            Log.w("GroupManager", "encounter excp (no resp) when send " + TAG_LOG + " info.");
            return null;
        }
        if (resp.getError() != null) {
            Log.w("GroupManager", "encounter excp (err code) when send " + TAG_LOG + " info." + resp.getError().toString());
            // A server error is returned as its text, separate from "success" and from null for no
            // reply.
            return resp.getError().toString();
        }
        // Only an IQ of type "result" counts as joined.
        if ("result".equals(resp.getType().toString())) {
            Log.i("GroupManager", TAG_LOG + " successful");
            return "success";
        } else {
            Log.i("GroupManager", TAG_LOG + " failed");
            return null;
        }
    }

    public void joinWithHistory(MultiUserChat muc, int days) throws Exception {
        if (muc == null) {
            Log.w("GroupManager", "muc is null");
            return;
        }
        MessageManager.addHandlerIntoSender(new ReJoinAllGroupHandler());
    }

    public void joinWithSince(MultiUserChat muc, Date lastDate) throws Exception {
        if (muc == null) {
            Log.w("GroupManager", "muc is null join failed");
            return;
        }
        MessageManager.addHandlerIntoSender(new ReJoinAllGroupHandler());
    }

    public void joinWithoutHistory(MultiUserChat muc) throws Exception {
        if (muc == null) {
            Log.w("GroupManager", "muc is null");
            return;
        }
        MessageManager.addHandlerIntoSender(new ReJoinAllGroupHandler());
    }

    /**
     * 在已经存在的群组中踢人
     *
     * @return 是否成功
     */
    public String kickMemberFromExistGroup(String group, org.json.JSONArray members) {
        String simpleName = getSimpleNameByGroupname(group);
        org.json.JSONArray jids = new org.json.JSONArray();
        try {
            for (int i = 0; i < members.length(); i++) {
                String jid = members.getString(i);
                // JIDs are reduced to bare names. A JSON error ends the loop early, and the
                // request is still sent with the names collected so far.
                jids.put(jid.split("@")[0]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Stanza iq = new KickGroupMemberIQ(simpleName, jids);
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));// 创建结果收集器,等待结果
        Stanza resp;
        try {
            connection.sendStanza(iq);
            resp = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when kick group memebr.");
            return "kick_failed";
        }
        try {
            resp = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            KickGroupMemberIQ kickR = (KickGroupMemberIQ) resp;//可能会出现转换异常,根据err-code来转换
            collector.cancel();
            if (kickR == null) {
                Log.w("GroupManager", "encounter excp (no resp) when send kick group mem message");
                return "kick_failed";
            }
            if (kickR.getError() != null) {
                Log.w("GroupManager", "encounter excp (err code) when send kick group member." + kickR.getError().toString());
                return "kick_failed";
            }
            if (kickR.isKickGroupMemberSuccess()) {

                return "kick_success";
            }
            return "kick_failed";
        } catch (Exception e) {
            e.printStackTrace();
            // A non-null reply here arrived but could not be read as a kick result, so its error
            // is checked for a member who has already left.
            if (resp != null) {
                Log.i("GroupManager", "encounter excp(fail) when parse kick group mem result," + resp.toXML().toString());
                //检测是否是成员不在本组中
                if (resp.getError() != null) {
                    String text = resp.getError().getDescriptiveText();
                    // When the error text says the member is not in the room, the members are
                    // dropped locally and a localized "already removed" text is returned instead
                    // of "kick_success".
                    if (!TextUtils.isEmpty(text) && text.contains("not in the room")) {
                        //成员已不在本组中,从本地移除
                        Group g = getGroupBySimpleName(simpleName);
                        String me = UserManager.getJidByName(AccountManager.getInstance().getUsername());
                        for (int j = 0; j < members.length(); j++) {
                            try {
                                String unm = members.getString(j);
                                g.removeOneMemberFromMap(unm.split("@")[0]);
                                MessageManager.getInstance().hideAllMessagesByGroupAndMember(group, unm);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        String resultStr = AppContextHolder.get().getString(StringRes.had_removed);
                        // The DB update, list sync and broadcast follow the in-memory removal so
                        // that all three see the reduced member map.
                        updateGroupMembersInfoInDB(g);
                        syncGroupsListInfo();
                        AppContextHolder.sendRefreshGroupInfoBrocast(group);
                        return resultStr;
                    }
                    // The same condition reported through the error generator also writes a
                    // removal tip per member, then answers "kick_success".
                    if (resp.getError().getErrorGenerator().contains("not in the room")) {
                        Group g = getGroupBySimpleName(simpleName);
                        String me = UserManager.getJidByName(AccountManager.getInstance().getUsername());
                        for (int j = 0; j < members.length(); j++) {
                            try {
                                String unm = members.getString(j);
                                String tipsContent = StringUtils.generateGroupTipsContent(StringRes.x_removed_group,
                                    group, unm, me);
                                MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(g.getOwner())
                                        , group, "group", "recv_message", DateUtils.getRightTime(), tipsContent, false);
                                g.removeOneMemberFromMap(unm.split("@")[0]);
                                MessageManager.getInstance().hideAllMessagesByGroupAndMember(group, unm);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        updateGroupMembersInfoInDB(g);
                        syncGroupsListInfo();
                        AppContextHolder.sendRefreshGroupInfoBrocast(group);
                        return "kick_success";
                    }
                }
            }
            return "kick_failed";
        }
    }

    public List<String> loadBanSpeakList(String jsonGroupBanData) {
        List<String> result = new ArrayList<>();
        try {
            // Null or empty input gives an empty list. Malformed JSON gives whatever was read
            // before the error.
            if (!TextUtils.isEmpty(jsonGroupBanData)) {
                com.alibaba.fastjson.JSONArray array = JSON.parseArray(jsonGroupBanData);
                for (int i = 0; i < array.size(); i++) {
                    String jid = array.getString(i);
                    result.add(jid);
                }
            }
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public ConcurrentHashMap<String, GroupUser> loadGroupMembers(String membersStr, String simplename) {
        ConcurrentHashMap<String, GroupUser> members = new ConcurrentHashMap<>();
        // Never returns null; an empty or missing string gives an empty map.
        if (membersStr == null || membersStr.length() == 0) return members;
        try {
            com.alibaba.fastjson.JSONArray array = JSON.parseArray(membersStr);
            for (int i = 0; i < array.size(); i++) {
                JSONObject j = array.getJSONObject(i);
                String name = j.getString("username");
                String nickInGroup = j.getString("nickname");
                // Entries without a username are skipped, so the map can hold fewer members than
                // the JSON array.
                if (StringUtils.isEmptyString(name)) {
                    Log.w("GroupManager", "user name is null,"+name+",nick:"+nickInGroup+",in group:"+simplename);
                    continue;
                }
                User user;
                // The current account is taken from the in-memory "me" instead of being looked up
                // by name.
                if (!AccountManager.getInstance().getUsername().equals(name)) {
                    user = UserManager.getInstance().getUserInfoByName(name, true, false);
                } else {
                    user = UserManager.getInstance().getUserMe();
                }
                // Members that cannot be resolved are left out here.
                if (user == null) {
                    Log.w("GroupManager", "load null member:" + simplename + ",name:" + name+",this member will get from server");
                    continue;
                }
                GroupUser gu = new GroupUser(user);
                gu.loadNickname(nickInGroup);
                // Keyed by username; a repeated username keeps the last entry.
                members.put(name, gu);
            }
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
            Log.w("GroupManager", "load group :" + simplename + "'s members error");
        }
        return members;
    }

    public JSONArray loadSpecialAttentionList(String jsonBlackList) {
        try {
            JSONArray array = JSON.parseArray(jsonBlackList);
            return array;
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 设置特别关注
     */
    public z<Integer> modifyAttentionMsg(ChatMessage msg, boolean hasAttentioned) {
        if (msg == null) {
            Log.w("GroupManager", "msg is null add attention failed");
            return null;
        }
        User me = UserManager.getInstance().getUserMe();
        if (me == null) {
            Log.w("GroupManager", "use me is null");
            return null;
        }
        // In a group whose blackboard is forbidden, only owners and managers may flag messages;
        // others get a toast and null.
        if ("group".equals(msg.getChatType()) && !TextUtils.isEmpty(msg.getWith())) {
            Group group = getInstance().getGroupBySimpleName(msg.getWith().split("@")[0]);
            if (group != null && group.isForbiddenBlackBoard() && !group.isOwnerOrManager(me.getJID())) {
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.group_no_black_board));
                return null;
            }
        }

        String sid = StringUtils.getSessionIdByName(msg.getWith(), me.getName());
        long seqNO = msg.getmSeqNO();
        // Only messages with a sequence number of 1 or more can be flagged, because the request
        // names messages by sequence.
        if (seqNO < 1) {
            Log.w("GroupManager", "illegal seq do not continue");
            return null;
        }
        List<Long> seqs = new ArrayList<>();
        seqs.add(seqNO);
        AttentionMessageManagementIq iq = new AttentionMessageManagementIq(sid, seqs, hasAttentioned);
        return XMPPConnectionManager.ConnectionHolder.getInstance().sendIQWithRx(iq).map(stanza->{
            return parseAttentionResult(stanza);
        });
    }

    /**
     * 接受/拒绝其它人的加群申请
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(HandleJoinGroupRequestEvent event) {
        NotificationBean notifyBean = event.notification;
        String group = notifyBean.getMucroom();
        String reqSrc = notifyBean.getRequester();
        // A single request is sent as one-element parallel arrays; index i of each array describes
        // the same request.
        String[] groups = {group};
        String[] reqSrcs = {reqSrc};
        String[] actions = {event.action};
        MucRoomReplyIQ r = replyJoinGroupRequest(groups, reqSrcs, actions);
        // With no reply, a directive with a null remark is still posted so listeners learn the
        // request finished.
        if (r == null) {
            //服务器无响应或没有结果
            DigestDirective de = new DigestDirective(event.requestId, reqSrc, event.action, null);
            EventBus.getDefault().post(de);
            return;
        }
        String remark = r.remark;//处理操作结果
        NotifyManager.getInstance();
        // Any remark other than "success" means the request was already handled elsewhere; nothing
        // local changes, and the remark is passed on in the directive.
        if (!"success".equals(remark)) {//处理的请求已经不存在了(处理过/process before)
            StringUtils.getStrByResId(StringRes.join_group_request_not_exist);
        } else if ("allow".equals(event.action)) {
            long gv = r.getmGroupVersionCode(group);
            long lv = r.getmListVersionCode();
            Group g = getGroupBySimpleName(group);
            if (g == null) {
                Log.i("GroupManager", "group is null");
                return;
            }
            Log.i("GroupManager", "handle join group event,r-g-v-c:" + gv + ",l-g-v-c:" + g.getmVersionCode() + ",list-g-v-c:" + lv);
            Map<String, GroupUser> gu = g.getMemberMap();
            if (gu == null) {
                Log.w("GroupManager", "group is null,simple name:" + group);
            } else {
                User u = UserManager.getInstance().getUserInfoByName(reqSrc, true, false);
                GroupUser ou = g.getMemberByJID(StringUtils.getJidByName(reqSrc));
                // Only a requester who is not yet a member is added; an existing member leaves the
                // local data untouched.
                if (ou == null) {
                    // Same version rule as for invites. In addition, if the list version check
                    // says a sync is needed, a full sync runs instead of the local add.
                    if (gv - 1 > g.getmVersionCode()) {
                        syncGroupsListInfo(lv);
                    } else {
                        if (!StringUtils.dontNeedSyncAllGroup(getGroupListVersionCode(), lv, 1)) {//和本地version-code比较,看看能否不进行同步操作
                            syncGroupsListInfo(lv);
                        } else {
                            g.setmVersionCode(gv);
                            GroupUser gc = new GroupUser(u);
                            gc.refreshPY();
                            g.addOneMemberIntoMap(gc);
                            updateGroupMembersInfoInDB(g);
                            updateGroupsListSyncInfo(lv);
                        }
                    }
                }
            }
        } else if ("reject".equals(event.action)) {//拒绝
        } else if ("ignore".equals(event.action)) {//忽略
        }
        // Posted on every path except the return for a missing group above.
        DigestDirective de = new DigestDirective(event.requestId, reqSrc, event.action, remark);
        EventBus.getDefault().post(de);
    }

    public <T> List<T> queryForList(DbHelper.RowMapper<T> m, String sql, String[] args) {
        // Returns null, not an empty list, when there is no db helper.
        if (dbHelper == null) {
            Log.w("GroupManager", "query for list failed for null db helper,sql:" + sql + ",args:" + args);
            return null;
        }
        return dbHelper.queryForList(m, sql, args);
    }

    public <T> T queryForObject(DbHelper.RowMapper<T> m, String sql, String[] args) {
        if (dbHelper == null) {
            Log.w("GroupManager", "query for obj failed for null db helper,sql:" + sql + ",args:" + args);
            return null;
        }
        return dbHelper.queryForObject(m, sql, args);
    }


    /**
     * 查询群信息
     */
    public z<String> queryGroupInfoRx(String g) {
        return z.create(e -> emitGroupInfo(g,e));
    }



}
