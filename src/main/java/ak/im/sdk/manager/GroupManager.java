/*
 * Keeps the account's joined group chats in step across three places: an in-memory map keyed by
 * the part of the group JID before "@", a SQLite table named groups, and the XMPP server. The
 * server is reached through blocking IQ exchanges for creating, joining, quitting, destroying,
 * inviting, kicking, updating settings, votes and MucReview tasks. Each exchange follows one
 * pattern: build the IQ, register a StanzaCollector on its stanza id before sending, wait up to
 * the reply timeout, cancel the collector, then turn the reply into a return string, an Rx
 * emission or an exception. Replies carry a per-group version code and a groups-list version code;
 * a reply one step ahead is applied locally, while a reply further ahead triggers
 * syncGroupsListInfo, which saves strangers, adds, deletes and updates groups, and then records
 * the new list version. initDbHelper must be called before any database work, and slower writes
 * are queued on MessageManager's DB handler through addGroupManagerWork.
 */
package ak.im.sdk.manager;

import ak.im.callback.SaveGroupHandler;

import ak.db.DbHelper;
import ak.im.module.Group;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.StringUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;

import app.rx.RxObserver;
import app.xmpp.iq.CreateGroupIQ;
import app.xmpp.iq.GroupStanzaIdFilter;
import app.xmpp.iq.ErrorTextParser;
import ak.event.SpeakException;
import ak.im.module.AKStrException;
import ak.im.module.GroupSpeakBean;
import ak.im.module.IQException;
import ak.im.module.ReviewIndex;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import android.text.TextUtils;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import app.event.ReportBeanEvent;
import app.event.SyncCheckEvent;
import app.event.GroupInfoChangedEvent;
import app.ids.StringRes;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import app.xmpp.iq.MucReviewInfoQueryIQ;
import app.xmpp.iq.MucReviewInfoListIQ;
import app.xmpp.iq.AttentionMessageManagementIq;
import app.xmpp.iq.MucReviewCloseIq;
import app.xmpp.iq.MucReviewCreateIQ;
import app.xmpp.iq.MucReviewDeleteIQ;
import app.xmpp.iq.MucVoteCloseIq;
import app.xmpp.iq.MucVoteCreateIq;
import app.xmpp.iq.MucVoteDeleteIQ;
import app.xmpp.iq.ClearScreenIQ;
import app.xmpp.iq.MucReviewIQ;
import app.xmpp.iq.MucVoteIq;
import ak.im.module.GroupUser;
import ak.im.module.TempSaveMessage;
import ak.im.module.User;
import ak.im.callback.Action;
import event.AttentionResultEvent;
import event.CancelAttentionEvent;
import event.GroupChangeEvent;
import event.GroupSyncEvent;
import java.util.Map;
import helper.DisplayNameHelper;
import app.xmpp.iq.CopyGroupIq;
import app.xmpp.iq.MucVoteInfoQueryIQ;
import app.xmpp.iq.MucVoteListIq;
import app.xmpp.iq.MucVoteOptionResultIQ;
import android.content.Context;
import androidx.annotation.Nullable;
import app.ids.AppContextHolder;
import helper.DisplayNameHelper;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import app.xmpp.iq.DestroyGroupIq;
import ak.im.module.ChatMessage;
import ak.im.module.MUCMemberAliasUpdate;
import android.content.Intent;
import androidx.annotation.NonNull;
import app.event.ChatMessageEvent;
import event.GroupEvent;
import app.event.JoinGroupResultEvent;
import events.AttentionMessageEvent;
import event.MemberAliasEvent;
import app.ids.ActionRes;
import java.util.Collections;
import java.util.Comparator;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ErrorIQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import app.xmpp.iq.InviteGroupMemberIq;
import app.xmpp.iq.MucRoomQueryIQ;
import app.xmpp.iq.QueryStrangerMucroomsIq;
import ak.im.callback.ReJoinAllGroupHandler;
import ak.im.module.NotificationBean;
import ak.im.uitls.GsonUtil;
import com.alibaba.fastjson.JSONObject;
import event.HandleJoinGroupRequestEvent;
import event.ToastEventFactory;
import event.GroupMembersChangedEvent;
import app.event.DigestDirective;
import java.util.Date;
import api.ApiResponse;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import app.xmpp.iq.KickGroupMemberIQ;
import app.xmpp.iq.MucRoomReplyIQ;
import xmpp.JoinAllMucRoomIQ;
import ak.im.module.PublicGroupInfo;
import org.jivesoftware.smack.packet.StanzaError;
import app.xmpp.iq.MucRoomSubscribeIq;
import app.xmpp.iq.MucRoomNicknameIq;
import app.xmpp.iq.PublicGroupQueryIQ;
import app.xmpp.iq.MucroomKeyBundleQuery;
import app.xmpp.iq.MucRoomOwnerChangeIq;
import app.xmpp.iq.QuitGroupIq;
import event.TransferGroupOwnerEvent;
import event.TransferGroupOwnerResultEvent;
import event.GroupAvatarChangedEvent;
import event.GroupAvatarUpdateEvent;
import app.xmpp.iq.AllInfoSyncIq;
import app.xmpp.iq.UpdateGroupInfoIQ;

/**
 * Group manger
 *
 * Keeps the cached groups and vote info and issues the group and vote IQ requests, reporting
 * results through emitters, events and return codes.
 *
 * Keeps joined groups in memory keyed by simple name (the part before "@"), sends group IQs to the
 * server, and keeps local group and list version codes in step with the server's replies.
 *
 * Keeps the local groups in memory and in the database in step with the server.
 */
public class GroupManager {
	/**
	 * Static, so it is shared by every instance; initDbHelper sets it and destroy clears it.
	 * Nearly every database helper below checks it for null and then logs and returns a neutral
	 * value (-1, 0, null or nothing) instead of throwing. Writes attempted before initDbHelper
	 * therefore vanish without an error reaching the caller.
	 */
	private static DbHelper dbHelper;
    private ConcurrentMap<String, Group> groupsBySimpleName = null;

	/**
	 * Groups found by server searches but not joined, keyed by simpleName.hashCode().
	 * getmTempGroups creates the array lazily, and queryStrangeGroupFromServer fills it through
	 * addOneIntoTempGroup.
	 */
	private SparseArray<Group> groupsByIndex = null;
    /**
     * Opaque lists that callers park here with setTmepList1/2 and read back with getTmepList1/2.
     * This class does nothing else with them.
     */
    private ArrayList<Object> tempList1, tempList2;
    /**
     * Vote details keyed by vote id. generateVoteData creates the map on the first stored vote, so
     * until then readers treat null as an empty cache.
     */
    private ConcurrentHashMap<Long,Akeychat.MucVoteInfo> voteInfoMap;

	/**
	 * MucReview details keyed by their id. generateReview creates the map lazily, and readers
	 * follow the same rule: null means empty.
	 */
	private ConcurrentHashMap<Long, Akeychat.MucReviewInfo> mucReviewInfoMap = null;
    Observable<String> stringObservable;

    public GroupManager(){
        // Registering here lets the @Subscribe handlers below receive join-request, owner-transfer
        // and avatar events as soon as the singleton exists. destroy() unregisters.
        EventBus.getDefault().register(this);
        if (groupsBySimpleName == null) {
            // The joined-group map starts with room for 128 entries. The null check above only
            // matters if the field already has a value.
            groupsBySimpleName = new ConcurrentHashMap<>(128);
        }
    }

    /**
     * Persists one group off the caller's thread by queuing a SaveGroupHandler on the DB worker.
     * The actual write happens inside that handler.
     */
    private void sendGroupManagerWork(Group group) {
        addGroupManagerWork(new SaveGroupHandler(group));
    }

    /**
     * Maps one row of the groups table back to a Group, the inverse of groupToContentValues. Every
     * column is looked up by name, so the column order does not matter. The member and manager
     * columns are JSON arrays rebuilt through loadGroupMembers, and any member with no local user
     * record is left out until a later server sync brings it back.
     */
    private Group buildGroupFromCursor(Cursor cursor) {
        Group group = new Group(cursor.getString(cursor.getColumnIndex("group_name")));
        // The simple name is the text before the first "@"; a stored name with no "@" keeps the
        // whole string.
        String[] tempStr = group.getName().split("@");
        group.setSimpleName(tempStr[0]);
        group.setNickName(cursor.getString(cursor.getColumnIndex("group_nickname")));
        group.setOwner(cursor.getString(cursor.getColumnIndex("group_owner")));
        // Columns that groupToContentValues writes as the text "true" or "false" are read back
        // with Boolean.parseBoolean. For these columns only the exact text "true"
        // (case-insensitive) gives true.
        group.setSecurity(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_security"))));
        group.setNews(cursor.getString(cursor.getColumnIndex("group_news")));
        group.setAvatarUrl(cursor.getString(cursor.getColumnIndex("group_avatarurl")));
        group.setOnlyAudio(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_only_audio"))));
        group.setOnlyOwnerVoice(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("group_only_owner_voice"))));
        group.setAkeyId(cursor.getString(cursor.getColumnIndex("akey_id")));
        group.setAllowSearchByAkeyId(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("allow_search_by_akey_id"))));
        // The member column holds the full member list; manager_info, read the same way on the
        // next line, holds the managers as their own member objects.
        group.setMemberList(loadGroupMembers(cursor.getString(cursor.getColumnIndex("members_info")), group.getSimpleName()));
        group.setmGroupManagerMap(loadGroupMembers(cursor.getString(cursor.getColumnIndex("manager_info")), group.getSimpleName()));
        group.setmAttentionList(loadSpecialAttentionList(cursor.getString(cursor.getColumnIndex("attention_list"))));
        group.setPushStatus(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("push_status"))));
        group.setmVersionCode(cursor.getLong(cursor.getColumnIndex("ver_code")));
        group.setStick(cursor.getLong(cursor.getColumnIndex("stick")));
        group.setScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("screen_punish"))));
        group.setReadScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("read_screen_punish"))));
        group.setPubilcGroup(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("public_group"))));
        group.setForbiddenBlackBoard(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("black_board"))));
        //是否允许直接加入群
        group.setAllowJoinDirect("1".equals(cursor.getString(cursor.getColumnIndex("join_direct"))) || "true".equals(cursor.getString(cursor.getColumnIndex("join_direct"))));
        //是否隐藏群成员
        group.setMemberHide("1".equals(cursor.getString(cursor.getColumnIndex("mem_hide"))) || "true".equals(cursor.getString(cursor.getColumnIndex("mem_hide"))));
        // groupToContentValues stores some columns as Java booleans, and SQLite keeps those as 1
        // or 0, so getString returns "1". The extra "true" test also accepts rows written as text.
        // For example, a stored 1 and a stored "true" both give true, while "0", "false" and NULL
        // give false.
        group.setAllowRemoteDestroy("1".equals(cursor.getString(cursor.getColumnIndex("allow_r_destroy"))) || "true".equals(cursor.getString(cursor.getColumnIndex("allow_r_destroy"))));

        // The key bundle is a serialized protobuf blob. A missing blob is only logged, and a
        // corrupt blob prints the parse error; in both cases the group is built without a bundle
        // and the rest of the row still loads.
        byte[] keysBytes = cursor.getBlob(cursor.getColumnIndex("keys"));
        try {
            if (keysBytes != null)
                group.setmKeyBundle(Akeychat.E2EKeysPrivateBundle.parseFrom(keysBytes));
            else
                Log.w("GroupManager", "group key bundle is null:" + group.getNickName());
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        // Same 1-or-"true" rule for the newer flag columns below, since different writers store
        // them in either form.
        group.setForbiddenCheckMemInfo("1".equals(cursor.getString(cursor.getColumnIndex("forbidden_check_mem_info"))) || "true".equals(cursor.getString(cursor.getColumnIndex("forbidden_check_mem_info"))));
        // The ban-speak column is a JSON array of member strings; loadBanSpeakList turns empty or
        // malformed text into an empty list.
        group.setBanSpeakMembers(loadBanSpeakList(cursor.getString(cursor.getColumnIndex("ban_speak_mems"))));
        group.setForbiddenBurn("1".equals(cursor.getString(cursor.getColumnIndex("forbidden_burn"))) || "true".equals(cursor.getString(cursor.getColumnIndex("forbidden_burn"))));
        group.setProhibitedGroupInfo("1".equals(cursor.getString(cursor.getColumnIndex("group_info_prohibited"))) || "true".equals(cursor.getString(cursor.getColumnIndex("group_info_prohibited"))));
        group.setAllowMembersVote("1".equals(cursor.getString(cursor.getColumnIndex("group_info_allow_members_vote"))) || "true".equals(cursor.getString(cursor.getColumnIndex("group_info_allow_members_vote"))));
        group.setProhibitedNickname("1".equals(cursor.getString(cursor.getColumnIndex("group_nickname_prohibited"))) || "true".equals(cursor.getString(cursor.getColumnIndex("group_nickname_prohibited"))));
        group.setPublicOfSign("1".equals(cursor.getString(cursor.getColumnIndex("sign_in_public"))) || "true".equals(cursor.getString(cursor.getColumnIndex("sign_in_public"))));
        group.setOpenOfSign("1".equals(cursor.getString(cursor.getColumnIndex("sign_in_switch"))) || "true".equals(cursor.getString(cursor.getColumnIndex("sign_in_switch"))));
        group.setAutoOfSign("1".equals(cursor.getString(cursor.getColumnIndex("sign_in_auto"))) || "true".equals(cursor.getString(cursor.getColumnIndex("sign_in_auto"))));
        group.setPasswordOfSign(cursor.getString(cursor.getColumnIndex("sign_in_message")));
        group.setLeaveGroupRemind("1".equals(cursor.getString(cursor.getColumnIndex("leave_group_remind"))) || "true".equals(cursor.getString(cursor.getColumnIndex("leave_group_remind"))));
        group.setAllowSendCard("1".equals(cursor.getString(cursor.getColumnIndex("group_allow_send_card"))) || "true".equals(cursor.getString(cursor.getColumnIndex("group_allow_send_card"))));
        group.setSpeakFrenquency(cursor.getInt(cursor.getColumnIndex("group_speak_frequency")));
        group.setGroupMessageStoreDay(cursor.getInt(cursor.getColumnIndex("group_message_store_day")));
        group.setGroupMuc("1".equals(cursor.getString(cursor.getColumnIndex("allow_group_muc"))) || "true".equals(cursor.getString(cursor.getColumnIndex("allow_group_muc"))));
        return group;
    }

    /**
     * Sends the create request for a group that createOneGroup or createOneGroupByUserObj has
     * already put in RAM. Every failure path removes the group from RAM again, so no half-created
     * group stays visible. Returns the full group name on success, "group_create_fail" for local
     * or transport failures, or the server's error description for an error reply (null if that
     * text cannot be parsed).
     */
    private String createGroup(Group group, String askMsg) {
        String errorCode = null;
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        String groupName = group.getName();
        if (groupName == null) {
            Log.w("GroupManager", "groupName is null");
            removeGroupFromRam(group.getSimpleName());
            return "group_create_fail";
        }
        //先发送创建群消息
        CreateGroupIQ iq = new CreateGroupIQ(group, askMsg);
        // The collector is created before sending so the reply cannot arrive before anything is
        // listening for it. Its filter uses the stanza id together with the group name.
        StanzaCollector collector = connection.createStanzaCollector(new GroupStanzaIdFilter(iq.getStanzaId(), groupName));
        try {
            connection.sendStanza(iq);
        } catch (Exception e2) {
            e2.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when creating group.");
            removeGroupFromRam(group.getSimpleName());
            return "group_create_fail";
        }
        Stanza result;
        try {
            // Waits up to Smack's default reply timeout; a null result means nothing came back in
            // time.
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // Cancelling removes the collector from the connection; without it, collectors would
            // pile up and keep queueing matching stanzas.
            collector.cancel();
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when parse create group result");
            removeGroupFromRam(group.getSimpleName());
            return "group_create_fail";
        }
        if (result == null) {
            Log.w("GroupManager", "encounter excp (no resp) when send create group message");
            removeGroupFromRam(group.getSimpleName());
            return "group_create_fail";
        }
        // An error IQ carries a JSON error text, and its "description" field is the string handed
        // back for display.
        if (result instanceof IQ && ((IQ) result).getType() == IQ.Type.error) {
            removeGroupFromRam(group.getSimpleName());
            try {
                errorCode = ErrorTextParser.parseErrorText(((IQ) result).getChildElementXML().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (errorCode != null) {
                return JSON.parseObject(errorCode).getString("description");
            } else {
                return errorCode;
            }
        }
        //创建群成功后加入该群
        MultiUserChat muc = getMUC(groupName);
        try {
            joinWithoutHistory(muc);
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.w("GroupManager", "create group failed for joinwith history failed.");
            //如果异常,肯定没有创建成功
            removeGroupFromRam(group.getSimpleName());
            return "group_create_fail";
        }
        //从服务器同步群列表
        try {
            // A non-zero sync result undoes the local group and reports failure. An exception
            // thrown by the sync is only logged, and creation still counts as successful.
            int ret = GroupManager.getInstance().startSyncGroupList();
            if (ret != 0) {
                Log.w("GroupManager", "some guy invite me into a group but some error happened");
                //仍然从内存中删除
                removeGroupFromRam(group.getSimpleName());
                return "group_create_fail";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp in join");
        }

        // After the sync brings the group in, members' permission to start votes is switched off
        // on the server. The update runs on an io thread, and a failure is only logged, so the
        // returned name does not depend on it.
        Group simpleGroup = GroupManager.getInstance().getGroupBySimpleName(group.getSimpleName());
        if (simpleGroup != null) { //设置默认群发起成员投票的权限
            GroupManager.getInstance().updateGroupInfoToServerWithRx(simpleGroup, new String[]{"group_info_allow_members_vote"}, new String[]{"false"})
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxObserver<String>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.e("GroupManager", "updateGroupInfoToServerWithRx failed ,e is " + e.getMessage());
                        }

                        @Override
                        public void onNext(String s) {
                        }
                    });
        }

        // The full JID, not the simple name, is what callers get on success.
        return groupName;
    }

    private List<Group> loadAllGroups() {
        // Reads every row through buildGroup. It returns null, not an empty list, when the
        // database helper is missing.
        return queryForList(this::buildGroup, "select * from groups ", null);
    }

    private ContentValues groupToContentValues(Group group) {
        // Serializes a whole Group into one row. Some flags are stored as the text "true"/"false"
        // (the + "" cases) and others as Java booleans, which become 1 or 0. buildGroupFromCursor
        // reads each column back with the matching rule, so changing a column's storage form here
        // needs the same change there.
        ContentValues values = new ContentValues();
        values.put("group_name", group.getName());
        values.put("group_simplename", group.getSimpleName());
        values.put("ver_code", group.getmVersionCode());
        values.put("group_nickname", group.getNickName());
        values.put("group_owner", group.getOwner());
        values.put("group_news", group.getNews());
        values.put("group_security", group.isSecurity() + "");
        values.put("group_avatarurl", group.getAvatarUrl());
        values.put("group_only_owner_voice", group.isOnlyOwnerVoice() + "");
        values.put("group_only_audio", group.isOnlyAudio() + "");
        values.put("akey_id", group.getAkeyId());
        values.put("allow_search_by_akey_id", group.getAllowSearchByAkeyId() + "");
        values.put("screen_punish", group.isScreenShotPunish() + "");
        // Members and managers are stored as JSON arrays built from the group's info lists;
        // loadGroupMembers expects objects with "username" and "nickname".
        values.put("members_info", new JSONArray(group.getMemberInfoList()).toString());
        values.put("public_group", group.isPubilcGroup() + "");
        values.put("black_board", group.isForbiddenBlackBoard() + "");
        values.put("manager_info", new JSONArray(group.getManagerInfoList()).toString());
        // The attention column is only written when a list exists. An update of an existing row
        // therefore keeps its old attention value when the group's list is null.
        if (group.getmAttentionList() != null) {
            values.put("attention_list", group.getmAttentionList().toString());
        }
        values.put("push_status", group.getPushStatus() + "");
        values.put("join_direct", group.isAllowJoinDirect());
        values.put("allow_r_destroy", group.isAllowRemoteDestroy());
        com.google.protobuf.ByteString keyBundle = group.getmKeyBundle();
        // The key bundle column is likewise only set when the group has one, so an update never
        // erases a stored bundle.
        if (keyBundle != null)
            values.put("keys", keyBundle.toByteArray());
        values.put("mem_hide", group.isMemberHide());
        values.put("forbidden_check_mem_info", group.isForbiddenCheckMemInfo());
        values.put("ban_speak_mems", group.banSpeakMembersToJsonArray().toString());
        values.put("forbidden_burn", group.isForbiddenBurn());
        values.put("group_info_prohibited", group.isProhibitedGroupInfo());
        values.put("group_nickname_prohibited", group.isProhibitedNickname());
        values.put("sign_in_auto", group.isAutoOfSign());
        values.put("sign_in_public", group.isPublicOfSign());
        values.put("sign_in_switch", group.isOpenOfSign());
        values.put("sign_in_message", group.getPasswordOfSign());
        values.put("leave_group_remind", group.isLeaveGroupRemind());
        values.put("group_allow_send_card", group.isAllowSendCard() + "");
        values.put("group_speak_frequency", group.getSpeakFrenquency());
        values.put("group_message_store_day", group.getGroupMessageStoreDay());
        values.put("group_info_allow_members_vote", group.getAllowMembersVote());
        values.put("allow_group_muc",group.isGroupMuc());
        values.put("read_screen_punish", group.isReadScreenShotPunish() + "");
        return values;
    }

    // 只取出变更字段对应的列值，并总是带上版本号
    private ContentValues groupToChangedContentValues(Group group, org.json.JSONArray changedKeys) {
        ContentValues values = new ContentValues();
        // Maps each changed property key, as the server names it ("subject", "avatarUrl", "akeyid"
        // and so on), to its table column, and skips keys that have no branch. For example,
        // changedKeys ["subject", "news"] yields group_nickname, group_news and the version column
        // added after the loop.
        for (int i = 0; i < changedKeys.length(); i++) {
            try {
                String key = changedKeys.getString(i);
                if ("news".equals(key)) {
                    values.put("group_news", group.getNews());
                } else if ("avatarUrl".equals(key)) {
                    values.put("group_avatarurl", group.getAvatarUrl());
                } else if ("subject".equals(key)) {
                    values.put("group_nickname", group.getNickName());
                } else if ("security".equals(key)) {
                    values.put("group_security", group.isSecurity() + "");
                } else if ("only_owner_voice".equals(key)) {
                    values.put("group_only_owner_voice", group.isOnlyOwnerVoice() + "");
                } else if ("only_audio".equals(key)) {
                    values.put("group_only_audio", group.isOnlyAudio() + "");
                } else if ("akeyid".equals(key)) {
                    values.put("akey_id", group.getAkeyId());
                } else if ("akeyidsearchswitch".equals(key)) {
                    values.put("allow_search_by_akey_id", group.getAllowSearchByAkeyId() + "");
                } else if ("owner".equals(key)) {
                    values.put("group_owner", group.getOwner());
                } else if ("screenshot_punish".equals(key)) {
                    values.put("screen_punish", group.isScreenShotPunish() + "");
                } else if ("read_screenshot_punish".equals(key)) {
                    values.put("read_screen_punish", group.isReadScreenShotPunish() + "");
                } else if ("push_status".equals(key)) {
                    values.put("push_status", group.getPushStatus() + "");
                } else if ("public_group".equals(key)) {
                    values.put("public_group", group.isPubilcGroup() + "");
                } else if ("black_board".equals(key)) {
                    values.put("black_board", group.isForbiddenBlackBoard() + "");
                } else if ("group_manager".equals(key)) {
                    // The whole manager list is rewritten whichever single manager changed.
                    values.put("manager_info", new JSONArray(group.getManagerInfoList()).toString());
                } else if ("join_direct".equals(key)) {
                    values.put("join_direct", group.isAllowJoinDirect());
                } else if ("remoteDestroyAllowed".equals(key)) {
                    values.put("allow_r_destroy", group.isAllowRemoteDestroy());
                } else if ("memberHide".equals(key)) {
                    values.put("mem_hide", group.isMemberHide());
                } else if ("forbidden_check_mem_info".equals(key)) {
                    values.put("forbidden_check_mem_info", group.isForbiddenCheckMemInfo());
                } else if ("forbidden_burn".equals(key)) {
                    values.put("forbidden_burn", group.isForbiddenBurn());
                } else if ("ban_speak_mems".equals(key)) {
                    values.put("ban_speak_mems", group.banSpeakMembersToJsonArray().toString());
                } else if ("group_info_prohibited".equals(key)) {
                    values.put("group_info_prohibited", group.isProhibitedGroupInfo());
                } else if ("group_info_allow_members_vote".equals(key)) {
                    values.put("group_info_allow_members_vote", group.getAllowMembersVote());
                } else if ("group_nickname_prohibited".equals(key)) {
                    values.put("group_nickname_prohibited", group.isProhibitedNickname());
                } else if ("sign_in_auto".equals(key)) {
                    values.put("sign_in_auto", group.isAutoOfSign());
                } else if ("sign_in_switch".equals(key)) {
                    values.put("sign_in_switch", group.isOpenOfSign());
                } else if ("sign_in_public".equals(key)) {
                    values.put("sign_in_public", group.isPublicOfSign());
                } else if ("sign_in_message".equals(key)) {
                    values.put("sign_in_message", group.getPasswordOfSign());
                } else if ("leave_group_remind".equals(key)) {
                    values.put("leave_group_remind", group.isLeaveGroupRemind());
                } else if ("group_allow_send_card".equals(key)) {
                    // This path stores the flag as a boolean (1/0), while groupToContentValues
                    // writes the text "true"; buildGroupFromCursor accepts both forms.
                    values.put("group_allow_send_card", group.isAllowSendCard());
                } else if ("group_speak_frequency".equals(key)) {
                    values.put("group_speak_frequency", group.getSpeakFrenquency());
                } else if ("group_message_store_day".equals(key)) {
                    values.put("group_message_store_day", group.getGroupMessageStoreDay());
                } else if ("allow_group_muc".equalsIgnoreCase(key)) {
                    values.put("allow_group_muc", group.isGroupMuc());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        values.put("ver_code", group.getmVersionCode());
        return values;
    }

    private void handleDeletedMucRooms(Akeychat.MucRoomSyncResponse mucRoomSyncResponse) {
        if (mucRoomSyncResponse.getDeleteMucRoomsCount() > 0) {
            List<String> mucroomlist = mucRoomSyncResponse.getDeleteMucRoomsList();
            if (mucroomlist != null) {
                ArrayList<String> gl = new ArrayList<>(mucroomlist.size());
                for (String n : mucroomlist) {
                    if (n != null && !n.contains("@conference.")) {
                        gl.add(StringUtils.getGroupNameBySimpleName(n));
                    }
                }
                deleteGroups(gl);
            }
        }
    }

    /**
     * Turns the rooms added by a targeted room query into Groups, puts each one in RAM and saves
     * them all, then returns the list. It returns null when the response adds nothing, which
     * syncAddedMucRooms treats as nothing imported.
     */
    private ArrayList<Group> importAddedMucRooms(Akeychat.AddMucRoomSyncResponse response) {
        if (response.getAddMucRoomsCount() > 0) {
            List<Akeychat.MucRoomInfo> mucroomlist = response.getAddMucRoomsList();
            ArrayList<Group> gl = new ArrayList<>();
            for (Akeychat.MucRoomInfo m : mucroomlist) {
                Group g = generateAGroup(m);
                gl.add(g);
                addGroupToRam(g);
            }
            saveGroups(gl);
            return gl;
        } else
            return null;
    }

    /**
     * Same import as importAddedMucRooms, but for a full sync response and without returning the
     * list. It runs after handleStranger in syncGroupsListInfo, so generateAGroup finds the
     * members' user records already saved.
     */
    private void handleMucRoomAdditions(Akeychat.MucRoomSyncResponse mucRoomSyncResponse) {
        if (mucRoomSyncResponse.getAddMucRoomsCount() > 0) {
            List<Akeychat.MucRoomInfo> mucroomlist = mucRoomSyncResponse.getAddMucRoomsList();
            ArrayList<Group> gl = new ArrayList<>();
            for (Akeychat.MucRoomInfo m : mucroomlist) {
                Group g = generateAGroup(m);
                gl.add(g);
                addGroupToRam(g);
            }
            saveGroups(gl);
        }
    }

    /**
     * Applies per-group updates from a sync response. A group that is not in RAM cannot be
     * patched, because updateGroupByMucRoomUpdateInfo returns false for a null group, so its name
     * is collected and the group is fetched in full later. Only groups whose stored fields changed
     * are written back, in one batch, through updateGroups.
     */
    private void handleMucRoomUpdates(Akeychat.MucRoomSyncResponse mucRoomSyncResponse) {
        int missGroup = 0;
        if (mucRoomSyncResponse.getUpdateMucRoomsCount() > 0) {
            List<Akeychat.MucRoomUpdateInfo> mucroomupdatelist = mucRoomSyncResponse.getUpdateMucRoomsList();
            ArrayList<Group> gl = new ArrayList<>();
            ArrayList<String> missGroupName = new ArrayList<>();
            for (Akeychat.MucRoomUpdateInfo ui : mucroomupdatelist) {
                Group g = getGroupBySimpleName(ui.getMucroommname());
                if (g == null) {
                    missGroupName.add(ui.getMucroommname());
                    missGroup = 1;
                }
                if (updateGroupByMucRoomUpdateInfo(g, ui)) {
                    gl.add(g);
                }
            }

            if (missGroup != 0) {
                SparseArray<Long> missGroupSeq = new SparseArray<>();
                missGroupSeq.put(5, 0L);
                //随机1-4秒后开始获取
                Observable.timer((int) (1 + Math.random() * 3), TimeUnit.SECONDS)
                        .map(aLong -> syncAddedMucRooms(missGroupName, aLong))
                        .subscribeOn(Schedulers.io())
                        .subscribe(new RxObserver<Object>() {
                            @Override
                            public void onError(Throwable e) {
                                Log.e("GroupManager", "needForceSync failed," + e.getMessage());
                                AkeyChatUtils.logException(e);
                            }

                            @Override
                            public void onNext(Object o) {
                                Log.e("GroupManager", "needForceSync complete");
                            }
                        });
            }
            // Runs right away, before the delayed fetch, so the groups already in RAM are saved
            // without waiting.
            updateGroups(gl);
        }
    }

    /**
     * Writes precomputed rows matched by full group name; groupsValues must line up with groups,
     * row i belonging to group i. A negative update count is only logged. An exception is printed
     * and ends the loop at that group.
     */
    protected void  updateGroupsInDb(ArrayList<Group> groups, ArrayList<ContentValues> groupsValues) {
        if (groups == null) {
            Log.w("GroupManager", "group list is null");
            return;
        }
        Log.i("GroupManager", "update group count: " + groups.size());

        try {
            if (dbHelper == null) {
                Log.w("GroupManager", "updateGroup mDBHelper id null");
                return;
            }
            for (int i = 0; i < groups.size(); i++) {
                ContentValues values = groupsValues.get(i);
                if (dbHelper.update("groups", values, "group_name=?", new String[]{groups.get(i).getName()}) < 0) {
                    Log.i("GroupManager", "update group failed,group is " + groups.get(i).getName());
                }
            }
            Log.i("GroupManager", "batch update group finish");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class Holder {
        /**
         * Lazy-holder singleton: INSTANCE is built, and the constructor registers it on EventBus,
         * the first time getInstance() touches Holder, and class loading makes that creation
         * happen once.
         */
        static final GroupManager INSTANCE = new GroupManager();
    }

    public static GroupManager getInstance() {
        return Holder.INSTANCE;
    }

    //完成各种各样的群动作
    /*数据库操作*/

    private Group buildGroup(Cursor cursor, int startIndex) {
        // Adapts buildGroupFromCursor to the DbHelper.RowMapper shape; startIndex is not needed
        // because columns are looked up by name.
        return buildGroupFromCursor(cursor);
    }

    /**
     * Decides whether the current account may send a message of messageType into the group with
     * simple name groupId. The do/while(false) lets each failed check break out with its localized
     * reason. When no check fails, the result is the fixed string "C-S-M-P", which callers compare
     * against. The checks run in this order: security mode, membership, then the group's speech
     * rules.
     */
    public static String checkSendGroupMessage(String groupId, String messageType) {
        String result;
        do {
            if (!AKeyManager.isSecurity()) {
                result = StringUtils.getStrByResId(StringRes.no_sec_mode_forbidden_send_msg);
                break;
            } else if (!getInstance().isGroupExist(groupId)) {
                result = StringUtils.getStrByResId(StringRes.you_not_in_group);
                break;
            }
            Group group = getInstance().getGroupBySimpleName(groupId);
            if (group == null) {
                result = StringUtils.getStrByResId(StringRes.not_in_this_chat);
                break;
            }
            // With owner-only speech on, plain members are refused outright, and owners and
            // managers are still bound by the audio-only rule. Example: with owner-only speech and
            // audio-only both on, a manager sending "text" gets the audio-mode reason, while
            // sending "audio" passes.
            if (group.isOnlyOwnerVoice()) {
                //群主禁言
                if (!group.isOwnerOrManager(AccountManager.getInstance().getUsername())) {
                    //只有群主或者群的管理员才可以发言
                    result = StringUtils.getStrByResId(StringRes.group_banned_select_mode);
                    break;
                } else {
                    //是群主或管理员
                    //检查语音
                    if (group.isOnlyAudio() && (!"audio".equals(messageType))) {
                        result = StringUtils.getStrByResId(StringRes.group_audio_select_mode);
                        break;
                    }
                }
            } else {
                //检查语音
                if (group.isOnlyAudio()) {
                    if (!"audio".equals(messageType)) {
                        result = StringUtils.getStrByResId(StringRes.group_audio_select_mode);
                        break;
                    }
                } else {
                    //群员禁言
                    if (!group.isOwner(AccountManager.getInstance().getUsername()) && group.isMemberBanSpeak(AccountManager.getInstance().getUsername())) {
                        result = StringUtils.getStrByResId(StringRes.you_had_ban);
                        break;
                    }
                }
            }
            result = "C-S-M-P";
        } while (false);
        return result;
    }

    private ObservableSource<String> getAutoJoinRequest(String gid) throws Exception {
        // Hands the join Observable stored by requestAutoJoinMUC to the flatMap in
        // checkRequestJoinMUC, so the join is subscribed only once the account is online.
        return autoJoinRequest;
    }

    /**
     * 自动进群等待指定群存在
     */
    private String waitForGroupExist(String gname, String iq) throws Exception {
        // Polls every 100 ms, with no upper bound, until the group is in the in-memory map, then
        // passes the upstream value through unchanged. An interrupt restores the thread's flag and
        // rethrows, which ends the chain with an error.
        boolean isgexist;
        do {
            isgexist = isGroupExist(gname);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                throw e;
            }
            Log.i("GroupManager", "check auto join group,is group exist?" + isgexist);
        } while (!isgexist);
        return iq;
    }

    private static int compareNames(String s1, String s2) {
        // Plain, case-sensitive String order, used to sort manager names in getGroupInfoList.
        return s1.compareTo(s2);
    }


    /**
     * Sends a vote-delete IQ and reports through the emitter: OFFLINE when there is no connection,
     * SERVER_INTERNAL_ERR when the reply is not the expected IQ type, TIMEOUT when nothing
     * arrives, and otherwise the server's response followed by completion. A failed send is only
     * logged, so it shows up as TIMEOUT once the reply timeout has passed.
     */
    private static void deleteMucVote(String mucRoomName, long voteId, ObservableEmitter fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send delete muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }
        MucVoteDeleteIQ delIq = null;
        MucVoteDeleteIQ req = new MucVoteDeleteIQ(mucRoomName, voteId);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when delete muc vote  ");
        }
        try {
            delIq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // The collector is cancelled on both the normal and the exception path, so it never
            // outlives the request.
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            // An error reply is a plain IQ, not a MucVoteDeleteIQ, so the typed nextResult cast
            // fails. That is how a server-side error is told apart from silence, which leaves
            // delIq null.
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send delete muc vote result");
        }

        if (delIq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(delIq.getmResponse());
            fse.onComplete();
        }
    }

    /**
     * Same request/reply pattern as deleteMucVote, using a MucReviewDeleteIQ for the given id.
     * Outcomes map to OFFLINE, SERVER_INTERNAL_ERR (a reply of the wrong type), TIMEOUT, or the
     * delete response.
     */
    private static void deleteMucReview(String mucRoomName, long mucReviewId, ObservableEmitter fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send delete muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        MucReviewDeleteIQ delIq = null;
        MucReviewDeleteIQ req = new MucReviewDeleteIQ(mucRoomName, mucReviewId);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when delete muc vote  ");
        }
        try {
            delIq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send delete muc vote result");
        }

        if (delIq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(delIq.getmResponse());
            fse.onComplete();
        }
    }

    /**
     * Fetches one MucReview entry's details by id. A missing connection gives OFFLINE, an error
     * reply gives SERVER_INTERNAL_ERR and silence gives TIMEOUT; a successful reply emits its
     * response and completes.
     */
    private static void queryMucReviewInfo(String mucRoomName, long mucReviewId, ObservableEmitter fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send muc vote info failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        MucReviewInfoQueryIQ miiq = null;
        MucReviewInfoQueryIQ req = new MucReviewInfoQueryIQ(mucRoomName, mucReviewId);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send muc vote info");
        }
        try {
            miiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send muc vote info result");
        }

        if (miiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(miiq.getmResponse());
            fse.onComplete();
        }
    }

    /**
     * Fetches every MucReview entry of the room. Unlike the single-entry query, it emits
     * getResponse() from the list IQ; the failure mapping is the same.
     */
    private static void queryMucReviewInfoList(String mucRoomName, ObservableEmitter fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send muc vote list failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        MucReviewInfoListIQ milistiq = null;
        MucReviewInfoListIQ req = new MucReviewInfoListIQ(mucRoomName);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send muc vote list ");
        }
        try {
            milistiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send muc vote list result");
        }

        if (milistiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(milistiq.getResponse());
            fse.onComplete();
        }
    }

    /**
     * Casts the current account's vote: voteItems go into the IQ as option indexes, and
     * myCoinsAmount is passed through as given. Unlike the delete calls, a reply that arrives
     * without a response payload becomes an AKStrException with the generic unknown-error text, so
     * subscribers never receive a null value from this path.
     */
    private static void doVoteRemote(String mucRoomName, long mucVoteId, List<Integer> voteItems, String myCoinsAmount, ObservableEmitter fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send do vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        MucVoteIq dvrmiq = null;

        String user = AccountManager.getInstance().getUsername();
        MucVoteIq req = new MucVoteIq(mucRoomName, user, mucVoteId, voteItems, myCoinsAmount);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send do vote  detail ");
        }
        try {
            dvrmiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send do vote result");
        }
        if (dvrmiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
            return;
        }
        if (dvrmiq.getmResponse() == null) {
            fse.onError(new AKStrException(StringUtils.getStrByResId(StringRes.unknow_error)));

        } else {
            fse.onNext(dvrmiq.getmResponse());
            fse.onComplete();
        }
    }

    /**
     * Submits the current account's scores for one MucReview entry; remark and reviewList go into
     * the IQ as given. Outcomes follow the same OFFLINE / SERVER_INTERNAL_ERR / TIMEOUT / response
     * mapping as the other vote calls.
     */
    private static void doReviewRemote(String mucRoomName, long mucReviewId, String remark, List<Akeychat.MucReviewItem> reviewList, ObservableEmitter fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send do vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        MucReviewIQ dvrmiq = null;

        String user = AccountManager.getInstance().getUsername();
        MucReviewIQ req = new MucReviewIQ(mucRoomName, user, mucReviewId, remark, reviewList);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send do vote  detail ");
        }
        try {
            dvrmiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send do vote result");
        }
        if (dvrmiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(dvrmiq.getmResponse());
            fse.onComplete();
        }
    }

    /**
     * Closes a vote so that no more votes are accepted. It emits the server's close response, or
     * the same three error kinds.
     */
    private static void closeMucVote(String mucRoomName, long mucVoteId, ObservableEmitter fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send close muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }
        MucVoteCloseIq rmiq = null;
        MucVoteCloseIq req = new MucVoteCloseIq(mucRoomName, mucVoteId);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send close muc vote  ");
        }
        try {
            rmiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send close muc vote result");
        }

        if (rmiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(rmiq.getmResponse());
            fse.onComplete();
        }
    }

    /**
     * MucReview counterpart of closeMucVote; the parameter named mucVoteId carries the MucReview
     * id.
     */
    private static void closeMucReview(String mucRoomName, long mucVoteId, ObservableEmitter fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send close muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }
        MucReviewCloseIq rmiq = null;
        MucReviewCloseIq req = new MucReviewCloseIq(mucRoomName, mucVoteId);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send close muc vote  ");
        }
        try {
            rmiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send close muc vote result");
        }

        if (rmiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else {
            fse.onNext(rmiq.getmResponse());
            fse.onComplete();
        }
    }

    /**
     * 创建群投票
     *
     * @param mucRoomName 群名
     * @param v_name      投票名
     * @param items       选项列表
     * @param accounts        投票人
     */
    private static void createMucVoteRequest(String mucRoomName, String v_name, List<String> items, int only_once, List<Akeychat.AttachmentInfo> accounts, Akeychat.VisiblePersonnel visiblePersonnel, ObservableEmitter fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send create muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        // Speech-frequency gate: CheckGroupSpeakBeans receives the group's full name and the
        // current year-month, and a positive return means the limit is hit. That number travels to
        // the subscriber as SpeakException.time. The group must be in RAM here, because
        // getGroupBySimpleName(...).getName() is called on it directly.
        int speak = AccountManager.getInstance().CheckGroupSpeakBeans(new GroupSpeakBean(GroupManager.getInstance().getGroupBySimpleName(mucRoomName).getName(), "", DateUtils.long2ymFormat(DateUtils.getCurDateLong())));
        if (speak > 0) {
            Log.d("GroupManager", "speak times is out,groupName is " + mucRoomName);
            SpeakException ex = new SpeakException();
            ex.setTime(speak);
            fse.onError(ex);
            return;
        }

        MucVoteCreateIq createmiiq = null;
        MucVoteCreateIq req = new MucVoteCreateIq(mucRoomName, v_name, items, only_once, accounts,visiblePersonnel);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send create muc vote ready ");
        }
        try {
            createmiiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send create muc vote result");
        }
        if (createmiiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else if (createmiiq.getType() == IQ.Type.error || createmiiq.getmResponse() == null) {
            fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
        } else {
            fse.onNext(createmiiq.getmResponse());
            fse.onComplete();
        }
    }
    /**
     * 创建群评分
     *
     * @param mucRoomName 群名
     * @param reviewList     选项列表
     * @param v_name      评分名
     * @param accounts        投票人
     */
    private static void createMucReviewRequest(String mucRoomName, List<ReviewIndex> reviewList, String v_name, List<Akeychat.AttachmentInfo> accounts,Akeychat.VisiblePersonnel visiblePersonnel,ObservableEmitter fse) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send create muc vote failed");
            fse.onError(new IQException(IQException.OFFLINE));
            return;
        }

        // Same speech-frequency gate as createMucVoteRequest: the group must be in RAM, and a
        // positive count ends the request before any stanza is sent.
        int speak = AccountManager.getInstance().CheckGroupSpeakBeans(new GroupSpeakBean(GroupManager.getInstance().getGroupBySimpleName(mucRoomName).getName(), "", DateUtils.long2ymFormat(DateUtils.getCurDateLong())));
        if (speak > 0) {
            Log.d("GroupManager", "speak times is out,groupName is " + mucRoomName);
            SpeakException ex = new SpeakException();
            ex.setTime(speak);
            fse.onError(ex);
            return;
        }

        MucReviewCreateIQ createmiiq = null;

        // Only rows whose index, min and max are all filled become items, and each item's range is
        // written as "min-max". Example: rows (A,1,10), (B,1,""), (C,0,5) give item A with id 0
        // and "1-10", and item C with id 1 and "0-5". itemList stays null when no row qualifies.
        ArrayList<Akeychat.MucReviewItem> itemList = null;
        if (reviewList != null) {
            // item ids count only the complete entries
            int itemId = 0;
            for (int i = 0; i < reviewList.size(); i++) {
                String index = reviewList.get(i).getIndex();
                String min = reviewList.get(i).getMin();
                String max = reviewList.get(i).getMax();
                if (!TextUtils.isEmpty(index) && !TextUtils.isEmpty(min) && !TextUtils.isEmpty(max)) {
                    Akeychat.MucReviewItem.Builder item = Akeychat.MucReviewItem.newBuilder();
                    item.setName(reviewList.get(i).getIndex());
                    item.setItemId(itemId++);
                    item.setMaxScore(min + "-" + max);
                    if (itemList == null) {
                        itemList = new ArrayList<>();
                    }
                    itemList.add(item.build());
                }
            }
        }
        MucReviewCreateIQ req = new MucReviewCreateIQ(mucRoomName, v_name, accounts, visiblePersonnel, itemList);
        StanzaFilter idfilter = new StanzaIdFilter(req.getStanzaId());
        StanzaCollector collector = connection.createStanzaCollector(idfilter);
        try {
            connection.sendStanza(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send create muc vote ready ");
        }
        try {
            createmiiq = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send create muc vote result");
        }
        if (createmiiq == null) {
            fse.onError(new IQException(IQException.TIMEOUT));
        } else if (createmiiq.getType() == IQ.Type.error || createmiiq.getmResponse() == null) {
            fse.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
        } else {
            fse.onNext(createmiiq.getmResponse());
            fse.onComplete();
        }
    }


    /**
     * Fetches full info for rooms that a sync named but RAM lacked, and imports them. When any
     * arrive, it cleans up the matching sessions and posts the report and sync-check events.
     * Returns the number of rooms added, 0 included, or the server's non-zero return code when the
     * query fails.
     */
    private Object syncAddedMucRooms(ArrayList<String> mucs, Long MaxGroupSyncID) throws Exception {
        Akeychat.AddMucRoomSyncResponse response = getGroupInfoResponse(mucs).getResponse();
        Akeychat.OpBaseResult result = response.getResult();
        if (result.getReturnCode() == 0) {
            ArrayList<Group> al = importAddedMucRooms(response);
            if (al != null && al.size() > 0) {
                SessionManager.getInstance().removeSessionByGroupAndSync(al);
                EventBusUtils.sendEvent(new ReportBeanEvent());
                EventBusUtils.sendEvent(new SyncCheckEvent());
            }
            return response.getAddMucRoomsCount();
        } else {
            return result.getReturnCode();
        }
    }


    private static Integer getAttentionManagementResult(Stanza pk) throws Exception {
        // Turns the reply to an attention set or cancel into a value. A reply of another type
        // becomes the unknown-error AKStrException, a non-zero return code becomes an
        // AKStrException with the server's description, and success yields 0.
        if (!(pk instanceof AttentionMessageManagementIq)) {
            throw new AKStrException(StringUtils.getStrByResId(StringRes.unknow_error));
        }
        AttentionMessageManagementIq sci = (AttentionMessageManagementIq) pk;
        Akeychat.OpBaseResult result = sci.getmResponse().getResult();
        int returncode = result.getReturnCode();
        if (returncode != 0) {
            throw new AKStrException(result.getDescription());
        }
        return returncode;
    }

    private static Akeychat.OpBaseResult extractClearScreenResult(Stanza pk) throws Exception {
        // Returns the result block as it is, even when its return code is non-zero; only a reply
        // of the wrong type becomes an exception, so callers must check the code themselves.
        if (!(pk instanceof ClearScreenIQ)) {
            throw new AKStrException(StringUtils.getStrByResId(StringRes.unknow_error));
        }
        ClearScreenIQ sci = (ClearScreenIQ) pk;
        return sci.getMResponse().getResult();
    }

    /**
     * Emits gname once when the server search returns a group with exactly that simple name. A
     * null entry, no match, or the "empty"/"error" strings from queryStrangeGroupFromServer all
     * end the stream with an error.
     */
    private void checkStrangeGroup(String gname, ObservableEmitter emitter) throws Exception {
        Object group = queryStrangeGroupFromServer(gname);
        if (group instanceof SparseArray) {
            SparseArray<Group> groups = (SparseArray<Group>) group;
            for (int i = 0; i < groups.size(); i++) {
                Group g = groups.get(groups.keyAt(i));
                if (g == null) {
                    emitter.onError(new RuntimeException("g is null"));
                    return;
                } else if (gname.equals(g.getSimpleName())) {
                    emitter.onNext(gname);
                    emitter.onComplete();
                    return;
                }
            }
            emitter.onError(new RuntimeException("query group failed"));
        } else
            emitter.onError(new RuntimeException("query group failed"));
    }

    private void copyGroupAndEmit(String gid, String is_top, ObservableEmitter emitter) throws Exception {
        // RxJava 2 emitters refuse null values, so when copyOneGroup returns null on any failure,
        // the subscriber receives a NullPointerException error instead of a value.
        emitter.onNext(copyOneGroup(gid, is_top));
        emitter.onComplete();
    }

    /**
     * Blocks the calling thread, polling every 100 ms until the account is online, then emits "ok"
     * once. An interrupt ends the loop without emitting.
     */
    private static void waitForOnline(ObservableEmitter fse) throws Exception {
        Log.i("GroupManager", "check auto join mcu,-1," + Thread.currentThread().getName());
        // checkRequestJoinMUC subscribes on Schedulers.io(), so this loop blocks an io worker, not
        // the main thread, while it waits.
        boolean alreadyOnline;
        do {
            alreadyOnline = AccountManager.getInstance().isOnline();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
            Log.i("GroupManager", "check auto join group,is group exist?" + alreadyOnline);
        } while (!alreadyOnline);
        Log.i("GroupManager", "check auto join group,-2");
        fse.onNext("ok");
        fse.onComplete();
    }
    /**
     * The pending auto-join: requestAutoJoinMUC sets it, checkRequestJoinMUC consumes it, and
     * clearAutoJoinMUCRequest clears it. It is a cold Observable, so no stanza goes out until
     * checkRequestJoinMUC subscribes.
     */
    Observable<String> autoJoinRequest;

    /**
     * Queries one vote's details. Here the cast to MucVoteInfoQueryIQ is written out, so an error
     * reply throws ClassCastException inside the try and becomes SERVER_INTERNAL_ERR, and silence
     * becomes TIMEOUT.
     */
    private static void sendMucVoteInfo(String roomname, long voteId, ObservableEmitter ob)
            throws Exception {
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send muc vote info failed");
            ob.onError(new IQException(IQException.OFFLINE));
            return;
        }
        Stanza msg = new MucVoteInfoQueryIQ(roomname, voteId);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(msg.getStanzaId()));
        try {
            connection.sendStanza(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send muc vote info");
        }
        MucVoteInfoQueryIQ response = null;
        try {
            response = (MucVoteInfoQueryIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                ob.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send muc vote info result");
        }
        if (response == null) {
            ob.onError(new IQException(IQException.TIMEOUT));
            return;
        }
        ob.onNext(response.getmResponse());
        ob.onComplete();
    }

    /**
     * Queries all votes of the room, with the same explicit cast and the same error mapping as
     * sendMucVoteInfo.
     */
    private static void queryMucVoteList2(String roomname, ObservableEmitter ob) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send muc vote list failed");
            ob.onError(new IQException(IQException.OFFLINE));
            return;
        }
        Stanza msg = new MucVoteListIq(roomname);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(msg.getStanzaId()));
        try {
            connection.sendStanza(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send muc vote list ");
        }
        MucVoteListIq response = null;
        try {
            response = (MucVoteListIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                ob.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send muc vote list result");
        }
        if (response == null) {
            ob.onError(new IQException(IQException.TIMEOUT));
            return;
        }
        ob.onNext(response.getmResponse());
        ob.onComplete();
    }

    /**
     * Asks who chose one option of a vote. The first argument goes into the IQ as given, and the
     * public wrapper queryMucVoteOptionDetail passes the room's simple name in that slot.
     */
    private static void queryMucVoteOpDetail(String voterId, long voteId, int option,
            ObservableEmitter ob) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send query vote op detail failed");
            ob.onError(new IQException(IQException.OFFLINE));
            return;
        }
        Stanza msg = new MucVoteOptionResultIQ(voterId, voteId, option);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(msg.getStanzaId()));
        try {
            connection.sendStanza(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send query vote op detail ");
        }
        MucVoteOptionResultIQ response = null;
        try {
            response = (MucVoteOptionResultIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                ob.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            }
            Log.w("GroupManager", "encounter excp(fail) when send query vote op detail result");
        }
        if (response == null) {
            ob.onError(new IQException(IQException.TIMEOUT));
            return;
        }

        ob.onNext(response.getmResponse());
        ob.onComplete();
    }

    /**
     * Re-derives department info and pinyin sort keys for every member of every joined group. It
     * runs on the DB worker through refreshSortLettersAmongGroups after each sync. Iteration over
     * the ConcurrentHashMap is weakly consistent, so groups added meanwhile may or may not be
     * visited.
     */
    private void refreshGroupMembersInfo() {
        ConcurrentMap<String, Group> tempMap = groupsBySimpleName;
        for (String key : tempMap.keySet()) {
            Group g = tempMap.get(key);
            if (g == null) continue;
            for (String memName : g.getMemberMap().keySet()) {
                GroupUser gu = g.getMemberMap().get(memName);
                if (gu != null) {
                    UserManager.getInstance().inflateUserDepartmentInfoAfterSetDepartmentId(gu.getUser(), false);
                    gu.refreshPY();
                }
            }
        }
    }

    /**
     * Looks the group up on the server, which also places it in the temp cache, then sends a join
     * request. On "success" the stream emits and completes only when the temp cache holds the
     * group; otherwise the method returns without signalling anything. Any other result, including
     * null, ends the stream with an error carrying that result.
     */
    private void joinStrangeGroup(String simpleJddGroup, ObservableEmitter<String> ob) throws Exception {
        Object searchResult = queryStrangeGroupFromServer(simpleJddGroup);
        Group g = null;
        if (searchResult instanceof SparseArray<?>) {
            SparseArray<Group> groups = (SparseArray<Group>) searchResult;
            for (int i = 0; i < groups.size(); i++) {
                g = groups.get(groups.keyAt(i));
                if (simpleJddGroup.equals(g.getSimpleName())) {
                    break;
                }
            }
        }
        if (g == null) {
            ob.onError(new RuntimeException("g is null"));
            return;
        }
        String createResult = sendJoinGroupRequest(simpleJddGroup, "");
        if ("success".equals(createResult)) {
            if (getOneGroupFromTempGroup(simpleJddGroup) == null) {
                Log.w("GroupManager", "g is null not generate notice");
                return;
            }
            ob.onNext(createResult);
            ob.onComplete();
        } else {
            ob.onError(new RuntimeException(createResult));
        }
    }

    private void stickGroup(String groupName, long time) {
        // Plain wrapper used by stickGroupSessionAsync on the DB worker; the result code is
        // dropped.
        setGroupStick(groupName, time);
    }

    private void stickGroupAsync(String groupName, long time, ObservableEmitter<Integer> ob) throws Exception {
        // Emits setGroupStick's result: the number of rows updated, or -1 when the group is
        // unknown or the database is missing.
        ob.onNext(setGroupStick(groupName, time));
        ob.onComplete();
    }

    private void updateGroupInfoAsync(Group g, String[] types, String[] values,
            ObservableEmitter ob) throws Exception{
        // no answer (null) is a failure the screens show, as "failed"
        String result = updateGroupInfoToServer(g, types, values);
        // The string emitted is whatever updateGroupInfoToServer returned, such as "success",
        // "failed", a server description or a network-error text.
        ob.onNext(result == null ? "failed" : result);
        ob.onComplete();
    }

    /**
     * Drops the group from the joined map and also drops its unsent draft. TempSaveMessage keys
     * drafts by full group name, so the simple name is converted back first.
     */
    private void removeGroupFromRam(String simplename) {
        if (simplename == null || groupsBySimpleName == null) {
            Log.w("GroupManager", " some var is null remove failed:" + simplename);
            return;
        }
        groupsBySimpleName.remove(simplename);
        Map<String, CharSequence> tsMap = TempSaveMessage.getInstance().getTempSaveMapList();
        if (tsMap == null) return;
        String groupName = StringUtils.getGroupNameBySimpleName(simplename);
        tsMap.remove(groupName);
    }

    /**
     * Accepts a full or a simple name for the in-memory lookup, but the database row is matched on
     * group_name equal to the argument as given. The in-memory change and the stick event come
     * before the write, so the list reorders even if the write then fails.
     */
    private int setGroupStick(String groupName, long time) {
        String name = groupName.split("@")[0];
        Group oldG = getGroupBySimpleName(name);

        if (oldG == null) {
            Log.w("GroupManager", "the group is not friend:" + groupName);
            return -1;
        }
        oldG.setStick(time);
        EventBusUtils.sendEvent(new GroupChangeEvent("stick-group-event"));
        int ret = updateGroupStickInDb(groupName, time);
        Log.i("GroupManager","check update group stick time ret:"+ret
                +",time:"+ time+",name:"+groupName);
        return ret;
    }

    private int updateGroupStickInDb(String groupName, long time) {
        // Returns -1 without a helper, otherwise the number of rows the update touched.
        if (dbHelper == null) {
            Log.w("GroupManager", "db helper is null");
            return -1;
        }

        ContentValues stickValue = new ContentValues();
        stickValue.put("stick", time);
        return dbHelper.update("groups", stickValue, "group_name=?", new String[] { groupName });
    }

    /**
     * Upserts: rows for groups already stored are updated one by one by simple name, and the rest
     * are inserted in a single batch. Example: for three groups where only the second is stored,
     * this gives one update and one insert of two rows.
     */
    protected void saveGroups(ArrayList<Group> groups) {
        if (groups == null) {
            Log.w("GroupManager", "group list is null");
            return;
        }
        Log.i("GroupManager", "save group count: " + groups.size());
        ArrayList<ContentValues> groupsValue = new ArrayList<>();

        for (Group g : groups) {
            ContentValues values = groupToContentValues(g);
            // A group the database already holds (a sync that lists it again) is updated in place.
            if (isGroupExitsInDbBySimpleName(g.getSimpleName())) {
                update("groups", values, "group_simplename=?", new String[]{g.getSimpleName()});
            } else {
                groupsValue.add(values);
            }
        }
        try {
            insert("groups", groupsValue);
            Log.i("GroupManager", "batch save success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void saveGroupsAsync(ArrayList<Group> groups, ArrayList<ContentValues> groupsValues) {
        // Queues updateGroupsInDb on the DB worker, which only updates rows that already exist,
        // matched by full name, and inserts nothing. The value list must match groups index by
        // index.
        addGroupManagerWork(() -> updateGroupsInDb(groups, groupsValues));
    }

    protected void updateGroups(ArrayList<Group> groups) {
        // Writes each group's full row in one batched update keyed by simple name, with name i
        // paired to row i. Groups with no row are not created.
        ArrayList<ContentValues> groupsValue = new ArrayList<>();
        ArrayList<String[]> groupsNames = new ArrayList<>();

        for (Group g : groups) {
            ContentValues values = groupToContentValues(g);
            groupsValue.add(values);
            groupsNames.add(new String[]{g.getSimpleName()});
        }
        update("groups", groupsValue, "group_simplename=?", groupsNames);
    }

    public void addGroupIntoRamAndDB(Group g) {
        // Refuses a group with no simple name or no member JID list, since the map key and the
        // saved member column depend on them. Otherwise it adds the group to RAM right away and
        // saves it on the DB worker.
        if (g.getSimpleName() == null || g.getJidsStrList() == null) {
            Log.w("GroupManager", "group name is home or member list is null");
            return;
        }
        if (groupsBySimpleName == null) {
            Log.w("GroupManager", "groups is null");
            return;
        }
        addGroupToRam(g);
        sendGroupManagerWork(g);
    }

    public void addGroupManagerWork(Action w) {
        // All background database work of this class goes through MessageManager's DB handler
        // queue.
        MessageManager.getInstance().addDBHandler(w);
    }

    public void addGroupMemebrIntoSpecialAttentionList(final Group g, final String name, final String tag) {
      // Adds name to the group's attention list and sends the whole list to the server as the
      // "focusList" extended property under the group's simple name; only after the server agrees
      // is it persisted. The in-memory list changes first. A failure reply removes the name again,
      // and a null reply leaves it added with no event posted. tag comes back in the result event
      // so the caller can match it.
      addGroupManagerWork(new Action() {
          @Override
          public void execute() {
              if (g == null || name == null) {
                  Log.w("GroupManager", "g or name is null,add atten failed,name:" + name);
                  return;
              }
              JSONArray attentionList = g.getmAttentionList();

              if (attentionList == null) {
                  attentionList = new JSONArray();
                  attentionList.add(name);
                  g.setmAttentionList(attentionList);
              } else {
                  if (!attentionList.contains(name)) attentionList.add(name);
              }
              com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
              jsonObject.put("name",g.getSimpleName());
              jsonObject.put("focusList",g.getmAttentionList().toString());
              String result = UserManager.getInstance().setUserExtendProperties(jsonObject);
              if ("success".equals(result)) {
                  ContentValues focusCV = new ContentValues();
                  focusCV.put("attention_list", attentionList.toString());
                  if (dbHelper != null) {
                      update("groups", focusCV, "group_simplename=?", new String[] { g.getSimpleName() });
                  } else {
                      Log.w("GroupManager", "dbhelper is null,update atten list failed");
                  }
                  String str;
                  // A name that resolves to a member gets a message naming that member, using the
                  // group's display rules; otherwise a generic success text is used.
                  if (g.getUserByName(name) != null) {
                      str = StringUtils.getStrByResId(StringRes.had_do_x) + DisplayNameHelper.getUserDisplayNameWithGroupProhibit(g.getMemberByName(name), g) + StringUtils
                              .getStrByResId(StringRes.add_attention_list_success);
                  } else {
                      str = StringUtils.getStrByResId(StringRes.add_attention_success);
                  }
                  EventBus.getDefault().post(new AttentionResultEvent("success",str ,g.getSimpleName(), name, tag));
              } else if (result != null) {
                  // Undoes the in-memory add, because the server refused the new list.
                  attentionList.remove(name);
                  // A reply containing internal-server-error is shown as the localized generic
                  // text instead of the raw reply.
                  if (result.contains("internal-server-error")) {
                      EventBus.getDefault().post(new AttentionResultEvent("failed",StringUtils.
                              getStrByResId(StringRes.internal_server_error),g.getSimpleName(), name, tag));
                      return;
                  }
                  EventBus.getDefault().post(new AttentionResultEvent("failed",result,g.getSimpleName(), name, tag));
                }
          }
      });
    }

    public void addGroupToRam(Group g) {
        // Keyed by simple name, so an existing entry with the same simple name is replaced; this
        // is how a reloaded or re-synced group overwrites the old object.
        if (g == null || groupsBySimpleName == null) {
            Log.w("GroupManager", "add group :" + g + " failed");
            return;
        }
        groupsBySimpleName.put(g.getSimpleName(), g);
    }

    public void addOneIntoTempGroup(Group g) {
        // Keyed by simpleName.hashCode(), the same key that getOneGroupFromTempGroup and
        // isGroupInTempCache compute.
        if (g == null || g.getSimpleName() == null) {
            Log.w("GroupManager", "g or simple name is null,add failed");
            return;
        }
        getmTempGroups().put(g.getSimpleName().hashCode(), g);
    }

    public void cancelGroupMemebrIntoSpecialAttentionList(final Group g, final String name,final String tag) {
        // Mirror of the attention add: the name is removed first and put back if the server
        // refuses. Success posts CancelAttentionEvent, while failures post AttentionResultEvent,
        // so anything waiting for a cancellation failure must listen for the latter.
        addGroupManagerWork(new Action() {
            @Override
            public void execute() {

                    if (g == null || name == null) {
                        Log.w("GroupManager", "g or name is null,add atten failed,name:" + name);
                        return;
                    }
                    JSONArray attentionList = g.getmAttentionList();
                    if (attentionList == null) {
                        Log.w("GroupManager", "atten list is null,return");
                        return;
                    }
                    attentionList.remove(name);
                    com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                    jsonObject.put("name", g.getSimpleName());
                    jsonObject.put("focusList", g.getmAttentionList().toString());
                    String result = UserManager.getInstance().setUserExtendProperties(jsonObject);
                    if ("success".equals(result)) {
                        ContentValues focusCV = new ContentValues();
                        focusCV.put("attention_list", attentionList.toString());
                        if (dbHelper != null) {
                            update("groups", focusCV, "group_simplename=?", new String[]{g.getSimpleName()});
                        } else {
                            Log.w("GroupManager", "dbhelper is null,update atten list failed");
                        }
                        String str;
                        if (g.getUserByName(name) != null) {
                            str = StringUtils.getStrByResId(StringRes.cancel_x) +
                                    DisplayNameHelper.getUserDisplayNameWithGroupProhibit(g.getMemberByName(name), g) +
                                    StringUtils.getStrByResId(StringRes.x_special_attention);
                        } else {
                            str = StringUtils.getStrByResId(StringRes.cancel_success);
                        }
                        EventBus.getDefault().post(new CancelAttentionEvent("success", str, g.getSimpleName(), name, tag));
                    } else if (result != null) {
                        attentionList.add(name);
                        if (result.contains("internal-server-error")) {
                            EventBus.getDefault().post(new AttentionResultEvent("failed",
                                    StringUtils.
                                            getStrByResId(StringRes.internal_server_error), g.getSimpleName(), name, tag));
                        } else {
                            EventBus.getDefault().post(new AttentionResultEvent("failed",result, g.getSimpleName(), name, tag));
                        }
                    }

            }
        });
    }

    public boolean checkIsVoteExsitInLocal(long voteId) {
        // True only when the vote cache exists and holds this id; before any vote is stored it
        // reports false.
        if (voteInfoMap != null) return voteInfoMap.containsKey(voteId);
        return false;
    }

    //check auto join mucs
    public void checkRequestJoinMUC(String jid) {
        // Both the request stored by requestAutoJoinMUC and the shared observer must be present,
        // otherwise nothing happens. The chain blocks on an io thread until the account is online,
        // runs the stored join request, blocks until the group named by jid (full or simple) is in
        // RAM, and hands the join result to the observer on the main thread.
        if (autoJoinRequest == null || AkeyChatUtils.autoJoinMucObserver ==null) return;

        Observable.<String>create(ob -> waitForOnline(ob)).flatMap(GroupManager.this::getAutoJoinRequest).
            map(groupid -> waitForGroupExist(jid, groupid)).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(AkeyChatUtils.autoJoinMucObserver);
    }

    public void clearAutoJoinMUCRequest() {
        // Disposes a running auto-join chain if one is active, then forgets both the observer and
        // the stored request, so a later checkRequestJoinMUC does nothing.
        if (AkeyChatUtils.autoJoinMucObserver != null && AkeyChatUtils.autoJoinMucObserver.disposable != null) {
            if (!AkeyChatUtils.autoJoinMucObserver.disposable.isDisposed()) {
                AkeyChatUtils.autoJoinMucObserver.disposable.dispose();
            }
            AkeyChatUtils.autoJoinMucObserver = null;
        }
        autoJoinRequest = null;
    }

    public Observable<Akeychat.OpBaseResult> clearScreenWithRx(String roomName) {
         // UserManager.getIQFromTo() supplies the IQ's addressing; the reply is reduced to its
         // result block by extractClearScreenResult.
         ClearScreenIQ clearScreenIQ = new ClearScreenIQ(UserManager.getIQFromTo(), roomName);
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(clearScreenIQ).map(s -> extractClearScreenResult(s));
    }
    public Observable<Akeychat.MucReviewCloseResponse> closeMucReview(String roomName, long taskId) {
        // Cold Observable: the close IQ is sent, and a thread blocked, each time it is subscribed.
        return Observable.create(e -> GroupManager.closeMucReview(roomName, taskId, e));
    }

    public Observable<Akeychat.MucVoteCloseResponse> closeMucVote(String roomName, long voteId) {

        return Observable.create(e -> GroupManager.closeMucVote(roomName, voteId, e));
    }

    public Akeychat.OpBaseResult copyOneGroup(String fromRoomName, String toRoomName) {
        // Asks the server to copy the group named by fromRoomName's simple name into toRoomName
        // and returns the server's result. It returns null when sending fails, no reply comes, the
        // reply has the wrong type, or it carries an error. It blocks for up to the default reply
        // timeout and needs a live connection.
        String jid = fromRoomName.split("@")[0];

        Stanza msg = new CopyGroupIq(jid, toRoomName);
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(msg.getStanzaId()));

        try {
            connection.sendStanza(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when copy group .");
            return null;
        }
        CopyGroupIq response;
        try {
            response = (CopyGroupIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
            e.printStackTrace();
            return null;
        }

        if (response == null) {
            Log.w("GroupManager", "encounter excp (no resp) when send copy group  message");
            return null;
        }
        if (response.getError() != null) {
            Log.w("GroupManager", "encounter excp (err code) when send copy group ." + response.getError().toString());
            return null;
        }
        return response.getmResponse();
    }

    public Observable<Akeychat.OpBaseResult> copyOneGroupWithRx(String fromRoomName, String toRoomName) {
        return Observable.create(ob-> copyGroupAndEmit(fromRoomName, toRoomName,ob));
    }

    public Observable<Akeychat.MucReviewCreateResponse> createMucReview(String roomName, String review,
            List<Akeychat.AttachmentInfo> attViews, Akeychat.VisiblePersonnel visibleRange, List<ReviewIndex> selectedIds) {
        // Attachments are rejected up front, as an error Observable, when the account may not send
        // files; otherwise the request runs on subscribe.
        if (!AccountManager.getInstance().isSupportFileSend() && attViews != null && attViews.size() > 0) {
            return Observable.error(new AKStrException(StringUtils.getStrByResId(StringRes.forbidden_send_file)));
        }

        return Observable.create(ob -> GroupManager.createMucReviewRequest(roomName, selectedIds, review,attViews,
                        visibleRange, ob));
    }

    public Observable<Akeychat.MucVoteCreateResponse> createMucVote(String roomName, String title,
            List<String> options, int type, List<Akeychat.AttachmentInfo> attViews, Akeychat.VisiblePersonnel visibleRange) {
        if (!AccountManager.getInstance().isSupportFileSend() && attViews != null && attViews.size() > 0) {
            return Observable.error(new AKStrException(StringUtils.getStrByResId(StringRes.forbidden_send_file)));
        }
        return Observable.create(ob -> createMucVoteRequest(roomName, title, options, type, attViews,
                visibleRange, ob));
    }

    public String createOneGroup(ArrayList<String> members, String newGroupName) {
        // Builds a new group locally, puts it in RAM and hands it to createGroup. The JID is the
        // account name, "_", the current time in milliseconds, then "@conference." and the XMPP
        // domain: account u1 at time T gives u1_T@conference.<domain>. Returns the name,
        // "group_create_fail", the server's error description, or null when the current user
        // cannot be found.
        String groupJid;
        String account = AccountManager.getInstance().getUsername();
        try {
            groupJid = account + "_" + DateUtils.getCurDateLong();
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.i("GroupManager", "create failed for room excp");
            return "group_create_fail";
        }
        groupJid = groupJid + "@conference." + AccountManager.getInstance().getServer().getXmppDomain();
        Log.i("GroupManager", "roomName :" + groupJid);
        User user = UserManager.getInstance().getUserMe();
        if (user == null) {
            Log.w("GroupManager", "user me is null");
            return "group_create_fail";
        }
        Group g = new Group(groupJid);
        g.setAvatarUrl("");
        g.setNews("");
        g.setOnlyAudio(false);
        g.setOnlyOwnerVoice(false);
        String bindingID = user.getBindingID();
        // Security mode follows whether the account has a binding id; an empty string and the text
        // "null" count as none.
        if (bindingID == null || "".equals(bindingID) || "null".equals(bindingID)) {
            g.setSecurity(false);
        } else {
            g.setSecurity(true);
        }
        // A group with this simple name already in RAM is returned as it is, without contacting
        // the server.
        if (groupExistsInGroupmanagerBySimplename(getSimpleNameByGroupname(groupJid))) return groupJid;
        g.setSimpleName(getSimpleNameByGroupname(groupJid));
        g.setName(groupJid);

        g.setNickName(initGroupNameByMember(members));
        g.setPubilcGroup(false);
        ConcurrentHashMap<String, GroupUser> memberMap = new ConcurrentHashMap<>();
        // Three lookups in turn (cached, local database, then by name) before giving up with null.
        User me = UserManager.getInstance().getUserMe();
        if (me == null) {
            me = UserManager.getInstance().getLocalUserMe(AccountManager.getInstance().getUsername());
            if (me == null) {
                me = UserManager.getInstance().getUserByName(AccountManager.getInstance().getUsername(), false);
                if (me == null) {
                    Log.w("GroupManager", "can't get user-me so return null.");
                    return null;
                }
            }
        }

        g.setOwner(me.getName());
        // The creator is added here only when their JID is not among the selected ones; otherwise
        // the loop below adds them.
        if(!members.contains(me.getJID())) {
            GroupUser groupUser = new GroupUser(me);
            groupUser.refreshPY();
            memberMap.put(me.getName(), groupUser);
        }
        if (members.size() > 0) {
            User selectedUser;
            for (String jid : members) {
                if (jid.equals(UserManager.getInstance().getUserMe().getJID())) {
                    selectedUser = UserManager.getInstance().getUserMe();
                } else {
                    selectedUser = UserManager.getInstance().getUserIncontacters(jid);

                    if (selectedUser == null) {
                        Log.w("GroupManager", "can't get user-me so some error happened null,jid:"+jid);
                        continue;
                    }
                }
                // The assistant account is skipped. JIDs that are not contacts have already been
                // skipped above, so they never reach this check.
                if (AkeyChatUtils.isAKeyAssistant(jid)) {
                    Log.w("GroupManager","shouldn't select ak-assistant");
                    continue;
                }

                Log.i("GroupManager", "add one member into group,jid:" + jid);
                GroupUser groupUser = new GroupUser(selectedUser);
                groupUser.refreshPY();
                memberMap.put(selectedUser.getName(), groupUser);
            }

        }
        // Only an empty member map fails; a group whose only member is the creator is allowed.
        if (memberMap.size() < 1) {
            Log.w("GroupManager", "group member list is err ,so create failed.");
            return "group_create_fail";
        }
        g.setMemberList(memberMap);
        addGroupToRam(g);
        return createGroup(g, newGroupName);

    }

    public String createOneGroupByUserObj(List<User> apparr, String reason) {
        // Same flow as createOneGroup, but members come as User objects, so strangers need not be
        // contacts. Null entries are skipped, and the default name is built from these objects'
        // names.
        String name = AccountManager.getInstance().getUsername();
        String groupname = null;
        try {
            long currentTime = DateUtils.getCurDateLong();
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
                memberList.put(u1.getName(), memberUser);
            }
        }
        if (memberList.size() < 1) {
            Log.w("GroupManager", "group memebr list is err ,so create failed.");
            return "group_create_fail";
        }
        newGroup.setMemberList(memberList);
        addGroupToRam(newGroup);
        return createGroup(newGroup, reason);
    }



    public void delGroupBySimplenameLocal(String simplename) {
        // Deletes the row whose group_simplename equals simplename and logs how many rows went.
        if (dbHelper == null) {
            Log.d("GroupManager", "mDBHelper id null");
            return;
        }
        Log.i("GroupManager", "delete group by simplelocal name:" + simplename + ",result:" + deleteByField("groups", "group_simplename", simplename));
    }

    public void delGroupsInDB(List<String> names) {
        // Deletes every row whose group_name is in names, in one call.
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
        // The second argument is the column and the third the value it must equal, as
        // delGroupBySimplenameLocal passes ("groups", "group_simplename", name). Returns the
        // helper's result, or 0 without a helper.
        if (dbHelper == null) {
            Log.w("GroupManager", "delete by filed is failed for null db helper");
            return 0;
        }
        return dbHelper.deleteByField(typeName, value, key);
    }

    public void deleteGroupInRamByGroupName(String name) {
        // Takes a full group name and forwards its simple name.
        deleteGroupInRamByGroupSimepleName(getSimpleNameByGroupname(name));
    }

    public void deleteGroupInRamByGroupSimepleName(String simplename) {
        if (groupsBySimpleName == null || simplename == null) {
            new Exception("remove group excp").printStackTrace();
            Log.w("GroupManager", "some var is null delete group form ram failed,simple name:" + simplename);
            return;
        }

        // The null check above means a bad call prints a stack trace for tracing but does not
        // throw.
        removeGroupFromRam(simplename);
    }

    public void deleteGroups(List<String> groupNames) {
        // Expects full group names. Each group's session messages, IM notifications, notices and
        // RAM entry are cleared one at a time; then all rows are deleted in one statement by
        // group_name.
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

    public Observable<Akeychat.MucReviewDeleteResponse> deleteMucReview(String groupName, long reviewID) {
        return Observable.create(emitter -> deleteMucReview(groupName, reviewID, emitter));
    }

    public Observable<Akeychat.MucVoteDeleteResponse> deleteMucVote(String mucRoomName, long mucVoteId) {
        return Observable.create(emitter -> deleteMucVote(mucRoomName, mucVoteId, emitter));
    }

    public void deleteStrangersInGroupFromDB(String groupname) {
        // Deletes the stored records of this group's members who appear in no other joined group.
        // Example: members a, b and c, where b is also in another group, leads to a and c being
        // passed for deletion. The group must still be in RAM. When no groups are loaded,
        // getMultipleGroupsMembersNameList returns null and nothing is deleted.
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

    public void destroy() {
        // Closes the database and drops both the static helper and the joined map. Afterwards
        // getters log and return null, false or empty results; nothing in this class recreates the
        // map.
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

    public boolean destroyOneGroup(String name, boolean clearHistory) {
        // Asks the server to destroy the group, passing clearHistory along, and on success removes
        // it locally and moves the groups-list version. Returns true on success, and also when the
        // server says the group no longer exists, which triggers the same local cleanup plus a
        // list sync; otherwise false.
        Stanza iq = new DestroyGroupIq(name.split("@")[0], clearHistory);
        XMPPConnection c = XMPPConnectionManager.Companion.getInstance().getConnection();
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
            result = (DestroyGroupIq) response;
            s.cancel();
        } catch (Exception e) {
            s.cancel();
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when parse quit group  result");
            try {
                // response was assigned before the cast failed, so the error reply can still be
                // read here. If no reply arrived, this throws and the catch below returns false.
                String errorString = ErrorTextParser.parseErrorText(((IQ) response).getChildElementXML().toString());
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
        // The server-side destroy has already succeeded by now, yet a missing map or a group
        // absent from RAM still returns false.
        if (groupsBySimpleName == null) {
            return false;
        }
        long versionCode = result.getmListVersionCode();
        if (!groupExistsInGroupmanagerBySimplename(getSimpleNameByGroupname(name))) {
            return false;
        }
        try {
            NoticeManager.getInstance().clearIMMessageNotify(name);
            deleteGroupInRamByGroupName(name);
            AppContextHolder.sendRefreshGroupInfoBrocast(null);
            AppContextHolder.sendRefreshMsgBroadcast();
            AppContextHolder.sendRefreshGroupListBrocast();
            delGroupBySimplenameLocal(getSimpleNameByGroupname(name));
            // dontNeedSyncAllGroup compares the stored list version with the reply's. When it
            // allows it, only the new number is recorded; otherwise a sync toward versionCode
            // runs.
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

    public Observable<Akeychat.MucReviewResponse> doReview(String mucRommName, long reviewID, String lastBundleVersion, List<Akeychat.MucReviewItem> mucReviewItemList) {
        // lastBundleVersion is passed where doReviewRemote takes its remark.
        return Observable.create(emitter -> doReviewRemote(mucRommName, reviewID, lastBundleVersion, mucReviewItemList, emitter));
    }

    public Observable<Akeychat.MucVoteResponse> doVote(String mucRoomName, long mucVoteId, List<Integer> result, String bundleVersion) {
        // bundleVersion is passed where doVoteRemote takes myCoinsAmount.
        return Observable.create(emitter -> doVoteRemote(mucRoomName, mucVoteId, result, bundleVersion, emitter));
    }

    public Group generateAGroup(Akeychat.MucRoomInfo info) {
        // Builds a Group from server room info. Optional fields are copied only when present, and
        // Group's own defaults stand otherwise. A few absent fields get defaults chosen here:
        // remote destroy allowed, sign-in auto and sign-in public become true, card sending false,
        // and speak frequency 0.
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
                    // Other members come from user lookups. Unknown ones get a minimal User with
                    // only name and JID, so they still appear in the member map.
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
                    // A member's group nickname is only set when the server sent one.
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
            // The server field says members may post to the blackboard, while the local flag says
            // they may not, hence the negation.
            g.setForbiddenBlackBoard(!info.getMemberSendTopMessage());
        }

        // Managers are taken from the member map, so this must run after the member list above; a
        // listed manager who is not a member is logged and left out.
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
        // The explicit empty flag wins over any list read above.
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
        // Same rule for banned speakers: the empty flag clears whatever the list set.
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

    public void generateReview(Akeychat.MucReviewInfo info) {
        // Stores or replaces the entry under its id, creating the cache on first use.
        if (mucReviewInfoMap == null) {
            mucReviewInfoMap = new ConcurrentHashMap<>();
        }
        mucReviewInfoMap.put(info.getMucReviewId(), info);
    }

    public void generateTransferGroupOnwerTipsMessage(String transuser, Group group) {
        // Writes the tip about an ownership change into the group's chat. The group's recorded
        // owner is treated as the recipient and transuser as the member handing the group over, so
        // the owner field must already hold the new owner. The wording depends on whether the
        // account is the recipient, the giver or neither. A fallback text replaces the giver's
        // name when transuser is no longer a member.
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
        // The tip appears as received from the owner's JID and is stamped with
        // DateUtils.getRightTime().
        MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(), "group", "recv_message", DateUtils.getRightTime(), msg, false);
    }

    public void generateVoteData(List<Akeychat.MucVoteInfo> voteInfoList) {
        // Caches each vote through the single-vote overload; a null list is only logged.
        if (voteInfoList == null) {
            Log.w("GroupManager", "list is null");
            return;
        }
        for (Akeychat.MucVoteInfo info : voteInfoList) {
            generateVoteData(info);
        }
    }

    public ArrayList<Group> getAllGroup() {
        // Returns a new list of the current groups; changing the list leaves the map alone, but
        // the Group objects are shared.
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
        // Falls back in turn: the member's group display name, then the user's display name, then
        // the logged-out text.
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

    public EntityBareJid getEntityBareJid(String name) {
        // Returns null when the name is not a valid bare entity JID; getMUC depends on that.
        try {
            return JidCreate.entityBareFrom(name);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<Akeychat.UserPrivateWithString> getFocusList() {
        // One entry per group with a non-empty attention list: the id is the JID built from the
        // simple name, and the value is the list as a JSON string.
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
            // A single builder is reused; clear() keeps one group's fields from leaking into the
            // next.
            builder.clear();
            builder.setWithId(StringUtils.getJidByName(name));
            builder.setValue(attentionList.toJSONString());
            userList.add(builder.build());
        }
        return userList;
    }

    public Group getGroupByAkeyId(String akeyId) {

        // Linear scan comparing each group's akey id; the first match wins.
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
        return groupsBySimpleName.get(simpleName);
    }
    private static final String TAG = "GroupManager";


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
			// The same builder is reused for every group, so clear() must come first.
			mucRoomInfoBuilder.clear();
			mucRoomInfoBuilder.setMucroommname(group.getSimpleName());
			mucRoomInfoBuilder.setVersioncode(group.getmVersionCode());
			mucRoomInfoBuilder.setSubject(group.getNickName());
			mucRoomInfoBuilder.setOwner(group.getOwner());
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
					// Members are sorted by username so that two calls on the same group give the
					// same order, whatever order the member map iterates in.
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
			// The negation turns the local "forbidden" flag back into the server's "may post"
			// field.
			mucRoomInfoBuilder.setMemberSendTopMessage(!group.isForbiddenBlackBoard());
			List<String> mucManagerInfolist = group.getMucManagerInfoList();
			// An empty manager list is sent as the explicit empty flag, which is how
			// generateAGroup and updateGroupByMucRoomUpdateInfo read it.
			if(mucManagerInfolist == null || mucManagerInfolist.size() == 0){
				mucRoomInfoBuilder.setEmptyMucroomManagers(true);
			}else{
				mucRoomInfoBuilder.setEmptyMucroomManagers(false);
				// Managers are sorted with compareNames for the same reason.
				Collections.sort(mucManagerInfolist,(o1, o2) ->  compareNames(o1, o2));
				mucRoomInfoBuilder.addAllMucroomManagers(mucManagerInfolist);
			}
			mucRoomInfoBuilder.setAutoRequestAgree(group.isAllowJoinDirect());
			mucRoomInfoBuilder.setRemoteDestroyAllowed(group.isAllowRemoteDestroy());
			groupInfos.add(mucRoomInfoBuilder.build());
		}
		return groupInfos;
	}

	public MucRoomQueryIQ getGroupInfoResponse(ArrayList<String> remoteNamesList) {
		// Queries full info for the named rooms and waits up to 90000 ms (90 s) for the reply, not
		// the default timeout. Returns null without a connection, on send failure, on timeout, on
		// a reply of another type (its error text is only logged), or on an error reply.
		MucRoomQueryIQ mucRoomQueryIQ = new MucRoomQueryIQ(remoteNamesList);
		XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		if(connection == null){
			Log.w(TAG,"connection is null sync all failed");
			return null;
		}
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
			packet = collector.nextResult(90000L);
			response = (MucRoomQueryIQ) packet;
			collector.cancel();
		} catch (Exception e) {
			collector.cancel();
			e.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when sync all result");
			if(packet == null){
				Log.w(TAG, "packet is null");
				return null;
			}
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
		// The stored groups-list version from the sync-info table, which the list-sync decisions
		// compare against.
		return UserManager.getInstance().getSyncInfoVersionCode("groups_list");
	}

	public ConcurrentMap<String, Group> getGroups(){
		// Returns the live map itself, so callers see, and can cause, later changes; it is null
		// after destroy.
		return groupsBySimpleName;
	}

	public QueryStrangerMucroomsIq getGroupsInfoFromServer(XMPPConnection connection, String filter) throws XMPPException {
		// Searches for groups the account is not in, by filter. Failures throw RuntimeException: a
		// send failure, a reply of the wrong type (its error generator becomes the message), or no
		// reply. queryStrangeGroupFromServer looks for "the room is not exist" in that message.
		QueryStrangerMucroomsIq queryMucs = new QueryStrangerMucroomsIq(filter);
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
			collector.cancel();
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


    public List<String> getGroupsNameList() {
    	// Collects full group names, not simple names; an empty list comes back when the map is
    	// gone.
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
        // Returns Smack's MultiUserChat for the full group JID from the connection's
        // MultiUserChatManager, or null when the name is not a valid JID.
        AbstractXMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		EntityBareJid entityBareJid = getEntityBareJid(groupId);
		if(entityBareJid == null){
			Log.w(TAG, "jid is null");
			return null;
		}
		return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(entityBareJid);
	}


	public Akeychat.MucReviewInfo getMucReviewResultByVoteId(long voteId){
		// Null when nothing is cached or the cache was never created.
		return  mucReviewInfoMap == null ? null : mucReviewInfoMap.get(voteId);
	}

	public Akeychat.MucVoteInfo getMucVoteResultByVoteId(long voteId){
		return (voteInfoMap == null) ? null : voteInfoMap.get(voteId);
	}

	public HashMap<String, String> getMultipleGroupsMembersNameList(String groupName) {
		// Union of member names over all joined groups except groupName, which is compared as a
		// full name. The HashMap serves as a set, with each name as both key and value. Returns
		// null when no groups are loaded.
		if (groupsBySimpleName == null || groupsBySimpleName.size() == 0) {
			return null;
		}
		
		HashMap<String, String> multiMemsName = new HashMap<>();
		List<String> multiGroupNames = getGroupsNameList();
		
		for (String iterGroupName : multiGroupNames) {
			if (iterGroupName.equals(groupName)) {
				continue;
			}
			String simpleGroupName = iterGroupName.split("@")[0];
			Group ig = groupsBySimpleName.get(simpleGroupName);
			ArrayList<String> list_son = ig.getMemberListName();
			if (list_son == null || list_son.size() == 0) {
				continue;
			}
			
			for (String memberName : list_son) {
				if (multiMemsName.containsKey(memberName)) {
					continue;
				}
				multiMemsName.put(memberName, memberName);
			}
		}
		return multiMemsName;
	}

	public Group getOneGroupFromTempGroup(String groupId){
		// Keyed by groupId.hashCode(), so groupId must be the simple name used when the group was
		// cached.
		if(groupsByIndex == null || groupId == null){
			Log.w(TAG,"mtemp groups or simple name is null,"+groupId);
			return null;
		}
		return getmTempGroups().get(groupId.hashCode());
	}

	public List<Akeychat.UserPrivateWithBoolean> getPushSwitchList() {
		// One entry per group, holding the full name and the negated push status, so true marks a
		// group whose pushes are switched off.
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
			bkbuilder.setValue(!group.getPushStatus());
			blackList.add(bkbuilder.build());
		}
		return blackList;
	}

	public String getSimpleNameByGroupname(String groupName) {
		String simpleName = null;
		if (groupName != null) {
			simpleName = groupName.split("@")[0];
			return simpleName;
		}
		return simpleName;
	}


	public ArrayList<Object> getTmepList1(){
		return  tempList1;
	}

	public ArrayList<Object> getTmepList2(){
		return  tempList2;
	}

	public SparseArray<Group> getmTempGroups() {
		// Created on first use with room for 16 groups, so callers never receive null.
		if(groupsByIndex == null)
			groupsByIndex = new SparseArray<>(16);
		return groupsByIndex;
	}


	public boolean groupExists(String groupName) {
		// Accepts a full or a simple name; groupName must not be null.
		String simpleName = groupName.split("@")[0];
		return groupExistsInGroupmanagerBySimplename(simpleName);
	}

	public boolean groupExistsInGroupmanagerBySimplename(String simpleName){
		if ( groupsBySimpleName == null )
			return false;
		return groupsBySimpleName.containsKey(simpleName);
	}

	public void handleExitGroupResult(Group group, String ret) {
		// Acts on quitFromExistGroup's result. "quit_success" needs nothing here, because the list
		// sync handles it. "not_in" means the server no longer counts the account as a member, so
		// messages are hidden and the group is removed locally. Anything else broadcasts the
		// quit-failed toast.
		if("quit_success".equals(ret))
			return;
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
		Intent intent = new Intent(ActionRes.SHOW_TOAST_ACTION);
		intent.putExtra("toast_content_string_key", StringUtils.getStrByResId(StringRes.quit_group_failed));
		AppContextHolder.get().sendBroadcast(intent);
	}

	public void handleGroupMemberAliasUpdate(MUCMemberAliasUpdate mucMemberUpdate,String groupName){

		if(mucMemberUpdate !=  null){
			// The group and the member must both be in RAM, because both are used without checks.
			Log.i(TAG, "get muc member info:" + mucMemberUpdate.getMemberInfo().toString());
			Group igroup = getInstance().getGroupBySimpleName(groupName);
			Akeychat.MucRoomUpdatePresenceMessage updateMessage = mucMemberUpdate.getMemberInfo().getUpdateMessage();
			long newgroupversion = updateMessage.getVersioncode();
			long newListVersionCode = updateMessage.getListversioncode();
			String username = updateMessage.getUsername();
			String nickname = updateMessage.getNickname();
			Log.i(TAG,"r-g-v-code:" + newgroupversion + ",l-g-v:" + igroup.getmVersionCode() + ",list-v-c:" + newListVersionCode);
			igroup.getMemberByName(username).setmNickname(nickname);
			// Example with local version 7: remote 8 is applied and stored here; remote 10 means
			// other changes were missed, so a list sync runs; remote 7 or lower is ignored. In
			// every case the nickname has already changed in memory and MemberAliasEvent is
			// posted.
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
			EventBusUtils.sendEvent(new MemberAliasEvent(username, groupName));
		}else{
			Log.w(TAG,"muc member info update alisa is null");
		}
	}

	public GroupUser handleGroupMemberForVoteReviewDetails(GroupUser groupMemberInfo , String name , Context context){
		// Returns the given member when present; otherwise builds a stand-alone entry marked as
		// not in the group, flagged as signed out when no user record is found for name.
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
		// Appends a display entry for member while groupUsers holds fewer than totalCount items;
		// with totalCount 3 and three entries already present, nothing is added. A known member
		// goes in as given. Otherwise a non-member entry is built, marked signed out when no user
		// record exists.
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
		// Parses a vote or MucReview message from the group, saves it as delivered, refreshes the
		// chat and raises a notification. A message that does not parse is only logged.
		if(message ==  null){
			Log.w(TAG,"muc vote msg is null");
			return;
		}
		Log.i(TAG,"handle vote msg");
		ChatMessage chatMessage = MessageManager.parseGroupVoteReviewMessage(message);
		if (chatMessage != null) {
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
		// On success the group must be in the temp cache, otherwise the method only logs. A
		// failure shows its own text as a toast, or the generic request-failed text when that text
		// is null.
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
			AkeyChatUtils.showToast(error);
		}else{
			AkeyChatUtils.showToast(StringUtils.getStrByResId(StringRes.request_failed));
		}
	}

	public int handleStranger(Akeychat.MucRoomSyncResponse mucRoomSyncResponse) {
		// Turns the sync's stranger list into User records and saves them in one batch without the
		// worker queue, so they exist before generateAGroup looks the members up. Returns -1 only
		// when the count says strangers exist but the list is null, which makes syncGroupsListInfo
		// stop before any group changes.
		if (mucRoomSyncResponse.getSyncMucStrangersCount() > 0) {
			List<Akeychat.StrangerInfo> syncMucStrangersList = mucRoomSyncResponse.getSyncMucStrangersList();
			if(syncMucStrangersList == null){
				Log.w(TAG,"null strangers-info");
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
			UserManager.getInstance().batchSaveStrangerWithoutWorker(strangers);
		}
		return 0;
	}


	public void initDbHelper(DbHelper helper){
		// Must be called before initGroupLocal and any other database work; it sets the static
		// helper shared by every instance.
		dbHelper = helper;
	}

	public void initGroupLocal() {
		// Fills RAM from the database at startup. Without initDbHelper, loadAllGroups returns null
		// and nothing loads. Rows replace any group with the same simple name already in RAM.
		long t1 = System.currentTimeMillis();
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

	/**
	 * Default group name: the account's own nickname, then each selected contact's nickname,
	 * joined by the localized separator. A JID not in contacts adds nothing but still gets its
	 * separator. Results longer than 15 characters are cut to the first 12 plus "...", so a
	 * 20-character name becomes 15 characters.
	 */
	@NonNull
	public String initGroupNameByMember(List<String> sgList) {
		String origName = null;
		if (sgList.size() == 0) {
			origName = UserManager.getInstance().getUserMe().getNickName();
		} else {
			origName = UserManager.getInstance().getUserMe().getNickName() + StringUtils.getStrByResId(StringRes.splitflag);
			int totle = sgList.size() ,count = 0;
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

		if (origName.length() > 15) {
			origName = origName.substring(0, 12);
			origName += "...";
		}
		return origName;
	}

	public String initGroupNameByMemberObj(List<User> sgList) {
		// Same rules as initGroupNameByMember, but the account's display name starts the text and
		// null entries add only a separator.
		String origName = null;
		if (sgList.size() == 0) {
			origName = UserManager.getInstance().getUserMe().getDisplayName();
		} else {
			origName = UserManager.getInstance().getUserMe().getDisplayName() + StringUtils.getStrByResId(StringRes.splitflag);
			int totle = sgList.size() ,count = 0;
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

	public void insert(String tableName,List<ContentValues> list){
		// Batch insert; logs and does nothing without a helper.
		if(dbHelper != null)
			dbHelper.insert(tableName,list);
		else{
			Log.w(TAG,"db helper is null,insert failed");
		}
	}

	public Stanza inviteMember(String meName,org.json.JSONArray allList) {
		// Sends one invite IQ for the group with simple name meName and the invitees' simple
		// names. It returns the ErrorIQ itself on a server error, so the caller can read its JSON
		// description. Otherwise it returns the typed reply, or null on send failure, on a parse
		// failure, or when the typed reply carries an error.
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
			if(result instanceof ErrorIQ){
				collector.cancel();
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

    /**
     * 邀请人到已经存在的群组中
     *
     * @param group       群名称
     * @param invitedJids 被邀请的人
     * @return 是否成功
     */
    public String inviteMemberIntoExistGroup(String group, ArrayList<String> invitedJids) {
        // Only JIDs that are not already members are sent, as simple names; the group must be in
        // RAM. On success every invitee who is not yet a member is added locally, with strangers
        // fetched and then batch-saved. Their pending join notifications are marked allowed, and
        // the version is handled. Returns "success", the server's description, null when the group
        // has no member map, or null when the invite gets no usable reply.
        org.json.JSONArray members = new org.json.JSONArray();
        Group g = getGroupBySimpleName(group.split("@")[0]);
        List<String> allMembers = new ArrayList<>();
        Map<String, GroupUser> memberMap = g.getMemberMap();
        if (memberMap == null) return null;
        for (String name : memberMap.keySet()) {
            allMembers.add(memberMap.get(name).getUser().getJID());
        }
        for (String m : invitedJids) {
            if (!allMembers.contains(m)) {
                allMembers.add(m);
                members.put(m.split("@")[0]);
            }
        }
        Stanza invite = inviteMember(g.getSimpleName(), members);
        if (invite == null) return null;
        if (invite instanceof ErrorIQ) {
            String desc = ((ErrorIQ) invite).getError().getDescriptiveText();
            // The error's descriptive text is JSON that is parsed into ApiResponse to get its
            // description.
            ApiResponse apiResponse = GsonUtil.akGson().fromJson(desc, ApiResponse.class);
            return apiResponse.getDescription();
        } else {
            //添加到内存以及持久化到数据库
            List<User> strangers = null;
            for (String m : invitedJids) {
                if (g.getMemberByJID(m) == null) {
                    User u = UserManager.getInstance().getUserIncontacters(m);
                    if (u == null) {
                        u = UserManager.getInstance().getOneStrangerByJid(m);
                        if (strangers == null) strangers = new ArrayList<>();
                        strangers.add(u);
                    }
                    GroupUser gu = new GroupUser(u);
                    gu.refreshPY();
                    g.addOneMemberIntoMap(gu);
                }
                NotifyManager.getInstance().updateStatusByWithAndSrc(group, m.split("@")[0], "group_request_notify_2", "allow_join_group_2");
            }
            if (strangers != null && strangers.size() > 0) {
                UserManager.getInstance().batchSaveStranger(new ArrayList<>(strangers));
            }

            InviteGroupMemberIq iq = (InviteGroupMemberIq) invite;
            long gv = iq.getmGroupVersionCode();
            long lv = iq.getmListVersionCode();
            // Example with local version 7: gv 9 means another change was missed, so the list is
            // synced; gv 8 is stored together with the new members and the list version lv.
            if (gv - 1 > g.getmVersionCode()) {
                syncGroupsListInfo(lv);
            } else {
                g.setmVersionCode(gv);
                updateGroupMembersInfoInDB(g);
                updateGroupsListSyncInfo(lv);
            }
            EventBus.getDefault().post(new GroupMembersChangedEvent(g.getSimpleName()));
            return "success";
        }
    }

    public boolean isAllowRemoteDestroy(String group, String me) {
        // Owners and managers may always destroy remotely; others follow the group flag. An
        // unknown group gives false.
        if (group == null || me == null) return false;
        String simpleName;
        if (group.contains("@")) {
            simpleName = group.split("@")[0];
        } else {
            simpleName = group;
        }
        Group g = getGroupBySimpleName(simpleName);
        if (g == null) return false;
        if (g.isOwnerOrManager(me)) {
            return true;
        }
        return g.isAllowRemoteDestroy();
    }

    public boolean isAllowSendBlackboard(String group, String me) {
        // Owners and managers may always post to the blackboard; others may unless the group
        // forbids it.
        if (group == null || me == null) return false;
        String simpleName;
        if (group.contains("@")) {
            simpleName = group.split("@")[0];
        } else {
            simpleName = group;
        }
        Group g = getGroupBySimpleName(simpleName);
        if (g == null) return false;
        if (g.isOwnerOrManager(me)) {
            return true;
        }
        return !g.isForbiddenBlackBoard();
    }

    public boolean isGroupExist(String group) {
        // Accepts a full name or a simple name; only the part before "@" is used as the key.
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

        // Without a helper the NullPointerException is caught, and the method answers false.
        try {
            return dbHelper.isExistsByField("groups", "group_simplename", simpleName);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.d("GroupManager", "GroupExitsInDbBySimpleName mDBHelper id null");
        }
        return false;
    }

    public boolean isGroupInTempCache(String group) {
        // Keyed by group.hashCode(), matching addOneIntoTempGroup; empty input and a cache never
        // created both give false.
        if (TextUtils.isEmpty(group)) {
            return false;
        } else {
            if (groupsByIndex == null) return false;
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
        // An unknown group is not limited, while an unknown current user is, so hidden members
        // stay hidden when identity is unclear. Owners and managers always see members.
        Group g = getGroupBySimpleName(group);
        if (g == null) {
            Log.w("GroupManager", "group is null:" + group);
            return false;
        }
        User me = UserManager.getInstance().getUserMe();
        if (me == null) {
            Log.w("GroupManager", "user me is null:" + group);
            return true;
        }
        if (g.isOwnerOrManager(me.getJID())) {
            return false;
        }
        return g.isMemberHide();
    }

    public boolean isLimitedInBanMode(String groupName) {
        String simpleName;
        // A name containing "conference." is treated as a full name and cut at "@"; anything else
        // is taken as a simple name.
        if (groupName.contains("conference.")) {
            simpleName = getSimpleNameByGroupname(groupName);
        } else {
            simpleName = groupName;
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
        // name is compared against member user names, not JIDs.
        Group g = groupsBySimpleName.get(getSimpleNameByGroupname(group));
        if (g == null) {
            Log.w("GroupManager", "g is null judge failed");
            return false;
        }
        ArrayList<String> memberList = g.getMemberListName();
        for (int i = 0; i < memberList.size(); i++) {
            if (memberList.get(i).equals(name))
                return true;
        }
        return false;
    }

    public boolean isOneMemberInOtherGroup(String group, String memberJid) {
        // Looks memberJid up among the names collected from the other groups; false when no groups
        // are loaded.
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
        // Stops at the first group that holds uname.
        boolean result = false;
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
        // One IQ asks the server to join every room of the account. Returns "success" for a result
        // reply, the error text for an error reply, and null otherwise.
        final String TAG_LOG = "join-all-mucroom";
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null," + TAG_LOG + " failed");
            return null;
        }
        JoinAllMucRoomIQ jamrs = new JoinAllMucRoomIQ();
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
            resp = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            collector.cancel();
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
            return resp.getError().toString();
        }
        if ("result".equals(resp.getType().toString())) {
            Log.i("GroupManager", TAG_LOG + " successful");
            return "success";
        } else {
            Log.i("GroupManager", TAG_LOG + " failed");
            return null;
        }
    }

    public void joinWithHistory(MultiUserChat muc, int days) throws Exception {
        // Nothing is sent to the room here: a non-null MUC only queues ReJoinAllGroupHandler on
        // the message sender, which does the joining.
        if (muc == null) {
            Log.w("GroupManager", "muc is null");
            return;
        }
        MessageManager.addHandlerIntoSender(new ReJoinAllGroupHandler());
    }

    public void joinWithSince(MultiUserChat muc, Date lastDate) throws Exception {
        // Same as joinWithHistory: a non-null MUC queues ReJoinAllGroupHandler.
        if (muc == null) {
            Log.w("GroupManager", "muc is null join failed");
            return;
        }
        MessageManager.addHandlerIntoSender(new ReJoinAllGroupHandler());
    }

    public void joinWithoutHistory(MultiUserChat muc) throws Exception {
        // Same queuing as the two methods above; createGroup calls this right after the server
        // confirms the new group.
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
        // Kicks members given as JIDs, sending their simple names. Returns "kick_success",
        // "kick_failed", or the localized already-removed text. A malformed JSON entry stops the
        // conversion at that point, and the members collected so far are still sent.
        String simpleName = getSimpleNameByGroupname(group);
        org.json.JSONArray jids = new org.json.JSONArray();
        try {
            for (int i = 0; i < members.length(); i++) {
                String jid = members.getString(i);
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
            // resp is assigned before the cast, so the error reply is still available here. The
            // server saying a member is "not in the room" means they are already gone. The
            // descriptive-text case removes them locally and returns the already-removed text; the
            // error-generator case also writes a removal tip per member and returns
            // "kick_success". Both rewrite the member column and run a list sync.
            if (resp != null) {
                Log.i("GroupManager", "encounter excp(fail) when parse kick group mem result," + resp.toXML(null).toString());
                //检测是否是成员不在本组中
                if (resp.getError() != null) {
                    String text = resp.getError().getDescriptiveText();
                    if (!TextUtils.isEmpty(text) && text.contains("not in the room")) {
                        //成员已不在本组中,从本地移除
                        Group g = getGroupBySimpleName(simpleName);
                        String me = UserManager.getJidByName(AccountManager.getInstance().getUsername());
                        for (int j = 0; j < members.length(); j++) {
                            try {
                                String memberJid = members.getString(j);
                                g.removeOneMemberFromMap(memberJid.split("@")[0]);
                                MessageManager.getInstance().hideAllMessagesByGroupAndMember(group, memberJid);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        String resultStr = AppContextHolder.get().getString(StringRes.had_removed);
                        updateGroupMembersInfoInDB(g);
                        syncGroupsListInfo();
                        AppContextHolder.sendRefreshGroupInfoBrocast(group);
                        return resultStr;
                    }
                    if (resp.getError().getErrorGenerator().contains("not in the room")) {
                        Group g = getGroupBySimpleName(simpleName);
                        String me = UserManager.getJidByName(AccountManager.getInstance().getUsername());
                        for (int j = 0; j < members.length(); j++) {
                            try {
                                String memberJid = members.getString(j);
                                String tipsContent = StringUtils.generateGroupTipsContent(StringRes.x_removed_group,
                                    group, memberJid, me);
                                MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(g.getOwner())
                                        , group, "group", "recv_message", DateUtils.getRightTime(), tipsContent, false);
                                g.removeOneMemberFromMap(memberJid.split("@")[0]);
                                MessageManager.getInstance().hideAllMessagesByGroupAndMember(group, memberJid);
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
        // Returns an empty list for null, empty or malformed text, so the group always gets a
        // list.
        List<String> result = new ArrayList<>();
        try {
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
        // Parses the member column, a JSON array of objects with "username" and "nickname".
        // Entries without a name are skipped, as are users with no local record, which a later
        // sync fills in. A malformed array stops the parse, and the members read so far are kept.
        ConcurrentHashMap<String, GroupUser> members = new ConcurrentHashMap<>();
        if (membersStr == null || membersStr.length() == 0) return members;
        try {
            com.alibaba.fastjson.JSONArray array = JSON.parseArray(membersStr);
            for (int i = 0; i < array.size(); i++) {
                JSONObject j = array.getJSONObject(i);
                String name = j.getString("username");
                String nickInGroup = j.getString("nickname");
                if (StringUtils.isEmptyString(name)) {
                    Log.w("GroupManager", "user name is null,"+name+",nick:"+nickInGroup+",in group:"+simplename);
                    continue;
                }
                User user;
                if (!AccountManager.getInstance().getUsername().equals(name)) {
                    user = UserManager.getInstance().getUserInfoByName(name, true, false);
                } else {
                    user = UserManager.getInstance().getUserMe();
                }
                if (user == null) {
                    Log.w("GroupManager", "load null member:" + simplename + ",name:" + name+",this member will get from server");
                    continue;
                }
                GroupUser gu = new GroupUser(user);
                gu.loadNickname(nickInGroup);
                members.put(name, gu);
            }
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
            Log.w("GroupManager", "load group :" + simplename + "'s members error");
        }
        return members;
    }

    public JSONArray loadSpecialAttentionList(String jsonBlackList) {
        // Returns null when the stored text is not a JSON array, leaving the group without an
        // attention list.
        try {
            return JSON.parseArray(jsonBlackList);
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 设置特别关注
     */
    public Observable<Integer> modifyAttentionMsg(ChatMessage msg, boolean hasAttentioned) {
        // Marks or unmarks a message for special attention on the server. It returns null, not an
        // Observable, when the message or current user is missing, when the group forbids the
        // blackboard for a non-manager (a toast event is posted), or when the message has no
        // sequence number yet (seq < 1). Callers must check for null before subscribing.
        if (msg == null) {
            Log.w("GroupManager", "msg is null add attention failed");
            return null;
        }
        User me = UserManager.getInstance().getUserMe();
        if (me == null) {
            Log.w("GroupManager", "use me is null");
            return null;
        }
        if ("group".equals(msg.getChatType()) && !TextUtils.isEmpty(msg.getWith())) {
            Group group = getInstance().getGroupBySimpleName(msg.getWith().split("@")[0]);
            if (group != null && group.isForbiddenBlackBoard() && !group.isOwnerOrManager(me.getJID())) {
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.group_no_black_board));
                return null;
            }
        }

        String sid = StringUtils.getSessionIdByName(msg.getWith(), me.getName());
        long seqNO = msg.getmSeqNO();
        if (seqNO < 1) {
            Log.w("GroupManager", "illegal seq do not continue");
            return null;
        }
        List<Long> seqs = new ArrayList<>();
        seqs.add(seqNO);
        AttentionMessageManagementIq iq = new AttentionMessageManagementIq(sid, seqs, hasAttentioned);
        // hasAttentioned goes into the IQ as given, and the event carries its negation, the
        // message's new state.
        return XMPPConnectionManager.ConnectionHolder.getInstance().sendIQWithRx(iq).map(stanza->{
            Integer result = getAttentionManagementResult(stanza);
            // taken: the chat shows the mark, or takes it back
            EventBus.getDefault().post(new AttentionMessageEvent(msg.getWith(), seqNO, !hasAttentioned));
            return result;
        });
    }

    /**
     * 接受/拒绝其它人的加群申请
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(HandleJoinGroupRequestEvent event) {
        // Runs on an EventBus background thread because replyJoinGroupRequest blocks. The room and
        // requester go out as one-element arrays, with the action in the third array. Every path
        // except an allow for a group missing from RAM ends by posting a DigestDirective with the
        // request id; its remark is null when the server gave no reply.
        NotificationBean notifyBean = event.notification;
        String group = notifyBean.getMucroom();
        String reqSrc = notifyBean.getRequester();
        String[] groups = {group};
        String[] reqSrcs = {reqSrc};
        String[] actions = {event.action};
        MucRoomReplyIQ r = replyJoinGroupRequest(groups, reqSrcs, actions);
        if (r == null) {
            //服务器无响应或没有结果
            DigestDirective de = new DigestDirective(event.requestId, reqSrc, event.action, null);
            EventBus.getDefault().post(de);
            return;
        }
        String remark = r.remark;//处理操作结果
        NotifyManager.getInstance();
        if (!"success".equals(remark)) {//处理的请求已经不存在了(处理过/process before)
            StringUtils.getStrByResId(StringRes.join_group_request_not_exist);
        } else if ("allow".equals(event.action)) {
            // Example with local version 7: gv 9 forces a sync. gv 8 adds the requester locally
            // only when dontNeedSyncAllGroup agrees that list version lv can be taken without a
            // full sync; otherwise a sync runs. A requester who is already a member changes
            // nothing.
            long gv = r.getmGroupVersionCode(group);
            long lv = r.getmListVersionCode();
            Group g = getGroupBySimpleName(group);
            if (g == null) {
                Log.i("GroupManager", "group is null");
                return;
            }
            Log.i("GroupManager", "handle join group event,r-g-v-c:" + gv + ",l-g-v-c:" + g.getmVersionCode() + ",list-g-v-c:" + lv);
            Map<String, GroupUser> memberMap = g.getMemberMap();
            if (memberMap == null) {
                Log.w("GroupManager", "group is null,simple name:" + group);
            } else {
                User u = UserManager.getInstance().getUserInfoByName(reqSrc, true, false);
                GroupUser requesterMember = g.getMemberByJID(StringUtils.getJidByName(reqSrc));
                if (requesterMember == null) {
                    if (gv - 1 > g.getmVersionCode()) {
                        syncGroupsListInfo(lv);
                    } else {
                        if (!StringUtils.dontNeedSyncAllGroup(getGroupListVersionCode(), lv, 1)) {//和本地version-code比较,看看能否不进行同步操作
                            syncGroupsListInfo(lv);
                        } else {
                            g.setmVersionCode(gv);
                            GroupUser newMember = new GroupUser(u);
                            newMember.refreshPY();
                            g.addOneMemberIntoMap(newMember);
                            updateGroupMembersInfoInDB(g);
                            updateGroupsListSyncInfo(lv);
                        }
                    }
                }
            }
        } else if ("reject".equals(event.action)) {//拒绝
        } else if ("ignore".equals(event.action)) {//忽略
        }
        DigestDirective de = new DigestDirective(event.requestId, reqSrc, event.action, remark);
        EventBus.getDefault().post(de);
    }

    public <T> List<T> queryForList(DbHelper.RowMapper<T> m, String sql, String[] args) {
        // Returns null without a helper, otherwise the rows mapped through m.
        if (dbHelper == null) {
            Log.w("GroupManager", "query for list failed for null db helper,sql:" + sql + ",args:" + args);
            return null;
        }
        return dbHelper.queryForList(m, sql, args);
    }

    public <T> T queryForObject(DbHelper.RowMapper<T> m, String sql, String[] args) {
        // Returns null without a helper, otherwise the helper's single mapped result.
        if (dbHelper == null) {
            Log.w("GroupManager", "query for obj failed for null db helper,sql:" + sql + ",args:" + args);
            return null;
        }
        return dbHelper.queryForObject(m, sql, args);
    }


    /**
     * 查询群信息
     */
    public Observable<String> queryGroupInfoRx(String groupName) {
        // Cold Observable around checkStrangeGroup: the server search runs, blocking, on each
        // subscription.
        return Observable.create(e -> checkStrangeGroup(groupName,e));
    }

    /**
     * 获取秘钥key
     *
     * @param simpleName
     * @return
     */
    public Akeychat.E2EKeysPrivateBundle queryGroupPrivateKeyBundle(String simpleName) {
        //获取群密钥
        Stanza replyStanza;
        // sendIQDirectly blocks for the reply; any exception it throws gives null.
        try {
            replyStanza = XMPPConnectionManager.Companion.getInstance().sendIQDirectly(new MucroomKeyBundleQuery(simpleName));
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "query key bundle failed");
            return null;
        }
        // A reply of the expected type updates the in-memory group and rewrites its whole row. A
        // group not in RAM still gets the bundle returned, but nothing is stored.
        if (replyStanza instanceof MucroomKeyBundleQuery) {
            MucroomKeyBundleQuery keyBundleQuery = (MucroomKeyBundleQuery) replyStanza;
            Akeychat.E2EKeysPrivateBundle keysBundle = keyBundleQuery.getProtoResponse().getKeybundle();
            Group g = getGroupBySimpleName(simpleName);
            if (g != null) {
                g.setmKeyBundle(keysBundle);
                try {
                    //update group info in db
                    updateWholeGroupInfoInDB(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return keysBundle;
        } else {
            Log.w(TAG, "can't get group : " + simpleName + "'s key bundle");
            return null;
        }
    }

    public Observable<Akeychat.MucReviewInfoQueryResponse> queryMucReviewInfo(String simpleName, long inner_id) {
        return Observable.create(emitter -> queryMucReviewInfo(simpleName, inner_id, emitter));
    }

    public Observable<Akeychat.MucReviewInfoListResponse> queryMucReviewList(String simpleName) {
        return Observable.create(emitter -> queryMucReviewInfoList(simpleName, emitter));
    }

    /**
     * Each of these query wrappers is cold: the IQ is sent, and a thread blocked, on every
     * subscription, on whichever scheduler the subscriber chooses.
     */
    public Observable<Akeychat.MucVoteInfoQueryResponse> queryMucVoteInfo(String simpleName, long inner_id) {
        return Observable.create(emitter -> sendMucVoteInfo(simpleName, inner_id, emitter));

    }

    public Observable<Akeychat.MucVoteInfoListResponse> queryMucVoteList(String simpleName) {
        return Observable.create(emitter -> queryMucVoteList2(simpleName, emitter));

    }

    public Observable<Akeychat.MucVoteOptionResultResponse> queryMucVoteOptionDetail(String simpleName, long voteId, int optionId) {
        return Observable.create(emitter -> queryMucVoteOpDetail(simpleName, voteId, optionId, emitter));
    }

    public PublicGroupInfo queryPublicGroup(String searchKey, int start, int end, boolean forward) {
        // Pages through public groups matching searchKey; start, end and forward go into the IQ as
        // given. Returns null without a connection, with no reply, or with an error reply; a
        // failed send is logged and then shows as no reply.
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null,query public-group failed.");
            return null;
        }
        PublicGroupQueryIQ queryIQ = new PublicGroupQueryIQ(searchKey, start, end, forward);
        StanzaCollector sc = conn.createStanzaCollector(new StanzaIdFilter(queryIQ.getStanzaId()));
        try {
            conn.sendStanza(queryIQ);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query public-group.");
        }
        PublicGroupQueryIQ queryResult = null;
        try {
            queryResult = sc.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            sc.cancel();
        } catch (Exception e) {
            sc.cancel();
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query public-group result.");
        }
        if (queryResult == null) {
            Log.w(TAG, "encounter excp (no resp) when query public-group info.");
            return null;
        } else if (queryResult.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when query public-group info." + queryResult.getError().toString());
            return null;
        } else {
            PublicGroupInfo groupInfo = new PublicGroupInfo();
            groupInfo.mTotalCount = queryResult.getTotalCount();
            groupInfo.mGroups = queryResult.getmPublicGroups();
            return groupInfo;
        }
    }

    /**
     * query group info from server if can't get descriptor from local db
     *
     * @param filter
     * @return
     */
    public Object queryStrangeGroupFromServer(String filter) {
        // Returns one of three kinds, which callers tell apart with instanceof: the string "empty"
        // when the server says the room does not exist, "error" for any other failure, or a
        // SparseArray of the groups found, keyed by simpleName.hashCode(). Each group found also
        // goes into the temp cache, with its owner replaced by a stranger record built from the
        // search result.
        QueryStrangerMucroomsIq iq = null;
        try {
            iq = getGroupsInfoFromServer(XMPPConnectionManager.Companion.getInstance().getConnection(), filter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "query group encounter excp,err-info:" + e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains("the room is not exist")) {
                Log.i(TAG, "query group encounter excp,empty br.");
                return "empty";
            }
            return "error";
        }
        if (iq == null) {
            return "error";
        }
        List<Akeychat.MucroomBasicSearchInfo> mucrooms = iq.getStrangerMucroomsResponse().getMucroomsList();
        SparseArray<Group> strangeGroups = new SparseArray<>();
        for (Akeychat.MucroomBasicSearchInfo g : mucrooms) {
            Group group = null;
            try {
                // A room whose info cannot be converted is skipped instead of failing the whole
                // search.
                group = generateAGroup(g.getMucroom());
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            //modify owner as a stranger not a user
            group.setmOwner(UserManager.getInstance().generateAStranger(g.getOwner(), null));
            strangeGroups.put(group.getSimpleName().hashCode(), group);
            addOneIntoTempGroup(group);
        }
        return strangeGroups;
    }

    /**
     * 将群聊信息 从本地和服务器删除
     *
     * @param simpleName
     * @return
     */
    public String quitFromExistGroup(String simpleName) {
        // Asks the server to take the account out of the group. Returns "quit_success" and moves
        // the list version on success. Returns "not_in" when the error text says the group is gone
        // or the account is not in the room, and "quit_failed" otherwise; handleExitGroupResult
        // acts on these values. Local removal is left to the list sync or to quitGroup.
        QuitGroupIq qri = new QuitGroupIq(simpleName.split("@")[0]);
        Object requestRst = null;
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        StanzaCollector sc = conn.createStanzaCollector(new StanzaIdFilter(qri.getStanzaId()));
        String errText = null;
        try {
            conn.sendStanza(qri);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when quit group .");
            return "quit_failed";
        }
        try {
            requestRst = sc.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            qri = (QuitGroupIq) requestRst;
            sc.cancel();
        } catch (Exception e) {
            sc.cancel();
            e.printStackTrace();
            // an error reply is not a QuitGroupIq, so the cast fails
            if (e instanceof ClassCastException) {
                //gen error text
                try {
                    // requestRst still holds the error reply, because the assignment happened
                    // before the cast failed.
                    errText = ErrorTextParser.parseErrorText(((IQ) requestRst).getChildElementXML().toString());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (errText == null || (!errText.contains("is not exists") && !errText.contains("not in the room"))) {
                    Log.w(TAG, "encounter excp(fail) when parse quit group  result");
                    return "quit_failed";
                } else {
                    Log.w(TAG, errText);
                    return "not_in";
                }
            }
            Log.w(TAG, "encounter excp(fail) when parse quit group  result");
            return "quit_failed";
        }
        if (qri == null) {
            Log.w(TAG, "encounter excp (no resp) when send quit group  message");
            return "quit_failed";
        } else if (qri.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when send quit group ." + qri.getError().toString());
            return "quit_failed";
        } else if (qri.isQuitGroupSuccess()) {
            long version_code = qri.getmListVersionCode();
            // When the stored list version allows it, only the new number is recorded; otherwise a
            // sync toward version_code brings the list, including this group's removal, up to
            // date.
            if (StringUtils.dontNeedSyncAllGroup(getInstance().getGroupListVersionCode(),
                    version_code, 1)) {
                updateGroupsListSyncInfo(version_code);
            } else {
                getInstance().syncGroupsListInfo(version_code);
            }
            return "quit_success";
        } else {
            Log.w(TAG, "quit failed for result is not success");
            return "quit_failed";
        }
    }

    /**
     * remove a group that has been quit, with its notifications, locally
     *
     * @param simpleName
     * @return
     */
    public boolean quitGroup(String simpleName) {
        //local delete ,notify
        if (groupsBySimpleName != null) {
            //delete all strangers in group first
            deleteStrangersInGroupFromDB(simpleName);
            // The stranger cleanup above needs the group still in RAM, which is why RAM removal
            // comes after it. The argument may be full or simple; the RAM and row removal use the
            // part before "@". Always returns true, even when the map is gone and nothing happens.
            NotifyManager.getInstance().clearAllGroupAtMessagesNotify(simpleName);
            String group_name = getSimpleNameByGroupname(simpleName);
            removeGroupFromRam(group_name);
            NotifyManager.getInstance().clearRosterMessageNotify();
            NotifyManager.getInstance().clearIMMessageNotify(simpleName);
            delGroupBySimplenameLocal(group_name);
        }
        return true;
    }

    /**
     * 对群成员首字母 排序
     */
    public void refreshSortLettersAmongGroups() {
        // Re-sorting runs on the DB worker, so the caller, often a sync, does not wait for it.
        addGroupManagerWork(this::refreshGroupMembersInfo);
    }

    /**
     * 删除本地投票信息
     *
     * @param id
     */
    public void removeLocalVoteInfo(long id) {
        // Removing an id that is absent, or doing so before any vote is cached, is harmless.
        if (voteInfoMap != null)
            voteInfoMap.remove(id);
    }

    /**
     * server reply join group .
     * u can add all request in one iq packet for now.
     * compatible
     *
     * @param simpleNames members simplename
     * @param akeyIds     members akey-ids.
     * @return
     */
    public MucRoomReplyIQ replyJoinGroupRequest(String[] simpleNames, String[] akeyIds, String[] nicks) {
        // Answers pending join requests; the three arrays line up, entry i of each describing one
        // request. Returns null when nothing usable came back; otherwise an IQ whose remark field
        // holds the outcome: the server result, the error text, "had_deal", or the localized
        // request-not-exist text.
        MucRoomReplyIQ riq = null;
        if (simpleNames == null || simpleNames.length < 1) {
            Log.w(TAG, "invalid simgple name send reply failed");
            return null;
        }
        riq = new MucRoomReplyIQ(simpleNames, akeyIds, nicks);
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null send reply failed");
            return null;
        }
        StanzaCollector sc = conn.createStanzaCollector(new StanzaIdFilter(riq.getStanzaId()));
        Stanza replyRst = null;
        try {
            conn.sendStanza(riq);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when  reply");
            return null;
        }
        try {
            replyRst = sc.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            riq = (MucRoomReplyIQ) replyRst;
            sc.cancel();
        } catch (Exception e) {
            sc.cancel();
            e.printStackTrace();
            // replyRst holds the error reply. internal_server_error posts a toast with the error
            // generator and returns null. jid_malformed naming MucRoomRequestNotFoundException
            // means the request is gone. Other conditions whose JSON description has return code
            // 10020, 10022 or 10008 are shown as a toast and reported as "had_deal". Anything else
            // falls through to null.
            if (e instanceof ClassCastException) {
                IQ iq = (IQ) replyRst;
                if (iq.getError().getCondition() == StanzaError.Condition.internal_server_error) {
                    String errorText = iq.getError().getErrorGenerator();
                    Log.w(TAG, "set akeyid error text:" + errorText);
                    EventBus.getDefault().post(new ToastEventFactory(errorText));
                    return null;
                } else if (iq.getError().getCondition() == StanzaError.Condition.jid_malformed) {
                    String errorText = iq.getError().getErrorGenerator();
                    if (errorText != null) {
                        if (errorText.contains("MucRoomRequestNotFoundException")) {
                            MucRoomReplyIQ mreply = new MucRoomReplyIQ();
                            mreply.remark = StringUtils.getStrByResId(StringRes.join_group_request_not_exist);
                            return mreply;
                        }
                    }
                } else {
                    try {
                        String org = iq.getError().getDescriptiveText();
                        if (!TextUtils.isEmpty(org)) {
                            JSONObject obj = JSON.parseObject(org);
                            if (obj.containsKey("description") && obj.containsKey("return_code")) {
                                Long code = obj.getLong("return_code");
                                if (10020 == code || 10022 == code || 10008 == code) {
                                    String description = obj.getString("description");
                                    if (!TextUtils.isEmpty(description)) {
                                        MucRoomReplyIQ mreply = new MucRoomReplyIQ();
                                        mreply.remark = "had_deal";
                                        EventBus.getDefault().post(new ToastEventFactory(description));
                                        return mreply;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            Log.w(TAG, "encounter excp(fail) when reply result");
            return null;
        }
        if (riq == null) {
            Log.w(TAG, "response is null when  reply result");
            return null;
        } else if (riq.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when  reply  :" + riq.getError().toString());
            riq.remark = riq.getError().toString();
            return riq;
        }
        riq.remark = riq.getmResult();
        return riq;
    }

    /**
     * 自动加入公开群
     *
     * @param simpleName
     */
    public void requestAutoJoinMUC(String simpleName) {
        // Only stores a cold Observable; nothing is sent until checkRequestJoinMUC subscribes once
        // the account is online.
        Log.i(TAG, "check auto join muc:" + simpleName);
        autoJoinRequest = Observable.create(emitter -> joinStrangeGroup(simpleName, emitter));
    }

    /**
     * 保存群信息
     *
     * @param group
     */
    public void saveGroupIntoDB(final Group group) {
        Log.i(TAG, "save group, groupname: " + group.getName());
        // A plain insert with no existence check; saveGroups is the insert-or-update path. The log
        // shows the new row id, or -1 without a helper.
        ContentValues cv = groupToContentValues(group);
        try {
            Log.i(TAG, "save group result:" + insert("groups", cv));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * find group by akey id
     *
     * @param akeyId
     * @param isCheckDB
     * @return
     */
    public SparseArray<Group> searchGroupByAkeyId(String akeyId, boolean isCheckDB) {
        // A search key shorter than four characters is refused with null. Found groups come back
        // keyed by simple-name hash; "empty" and "error" results both give null.
        if (akeyId == null || akeyId.length() < 4) {
            Log.w(TAG, "invalid akeyid search failed");
            return null;
        }
        Object searchResult = queryStrangeGroupFromServer(akeyId);
        if (searchResult != null && searchResult instanceof SparseArray) {
            return (SparseArray<Group>) searchResult;
        }
        return null;
    }

    /**
     * 申请加入群聊
     *
     * @param akeyId
     * @param remark
     * @return
     */
    public String sendJoinGroupRequest(String akeyId, String remark) {
        // Sends a join request with remark. Returns "success" when accepted, the server's
        // description from an error reply, the error string from a typed reply, or null. The null
        // cases are a key shorter than four characters, no connection, send failure, no reply or
        // an unclear result. joinStrangeGroup compares against "success".
        if (akeyId == null || akeyId.length() < 4) {
            Log.w(TAG, "invalid simgple name send failed");
            return null;
        }
        MucRoomSubscribeIq mri = new MucRoomSubscribeIq(akeyId, remark);
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null send failed");
            return null;
        }
        StanzaCollector sc = conn.createStanzaCollector(new StanzaIdFilter(mri.getStanzaId()));
        Stanza replyStanza = null;
        try {
            conn.sendStanza(mri);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when  join group ");
            return null;
        }
        try {
            replyStanza = sc.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            mri = (MucRoomSubscribeIq) replyStanza;
            sc.cancel();
        } catch (Exception e) {
            sc.cancel();
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when join group  result");
            if (e instanceof ClassCastException) {
                try {
                    String errorText = ErrorTextParser.parseErrorText(((IQ) replyStanza).getChildElementXML().toString());
                    Log.w(TAG, "send join group text:" + errorText);
                    return JSON.parseObject(errorText).getString("description");
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return null;
                }
            }
            return null;
        }
        if (mri == null) {
            Log.w(TAG, "response is null when  join group  result");
            return null;
        } else if (mri.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when  join group  :" + mri.getError().toString());
            return mri.getError().toString();
        } else if (mri.isSuccess()) {
            return "success";
        }
        return null;
    }

    /**
     * set local group alias
     *
     * @param akeyId
     * @param nickName
     * @return
     */
    public MucRoomNicknameIq setGroupAlias(String akeyId, String nickName) {
        // The reply's note field carries the text to show: the server result, an error text, the
        // network-error text or the feature-not-implemented text. Null comes back for a short key,
        // for no reply, or for an unrecognised error.
        MucRoomNicknameIq mri = null;
        if (akeyId == null || akeyId.length() < 4) {
            Log.w(TAG, "invalid simgple name send akyid failed");
            return null;
        }
        mri = new MucRoomNicknameIq(akeyId, nickName);
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null send ak id failed");
            mri.note = StringUtils.getStrByResId(StringRes.net_err_op_failed);
            return mri;
        }
        StanzaCollector sc = conn.createStanzaCollector(new StanzaIdFilter(mri.getStanzaId()));
        Stanza replyRst = null;
        try {
            conn.sendStanza(mri);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when  set akeyid");
            mri.note = StringUtils.getStrByResId(StringRes.net_err_op_failed);
            return mri;
        }
        try {
            replyRst = sc.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            mri = (MucRoomNicknameIq) replyRst;
            sc.cancel();
        } catch (Exception e) {
            sc.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                IQ iq = (IQ) replyRst;
                if (iq.getError().getCondition() == StanzaError.Condition.internal_server_error) {
                    String errorText = iq.getError().getErrorGenerator();
                    Log.w(TAG, "set akeyid error text:" + errorText);
                    // The error generator holds JSON whose "description" becomes the note.
                    mri.note = JSON.parseObject(errorText).getString("description");
                    return mri;
                } else if (iq.getError().getCondition() == StanzaError.Condition.feature_not_implemented) {
                    Log.w(TAG, "feature-not-implement");
                    mri.note = StringUtils.getStrByResId(StringRes.feature_not_implement);
                    return mri;
                }
                return null;
            }
            Log.w(TAG, "encounter excp(fail) when set akeyid result");
            return null;
        }
        if (mri == null) {
            Log.w(TAG, "response is null when  set akeyid result");
            return null;
        } else if (mri.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when  set ak id  :" + mri.getError().toString());
            mri.note = mri.getError().toString();
            return mri;
        }
        mri.note = mri.getmResult();
        return mri;
    }

    public void setTmepList1(ArrayList<Object> smartCollections) {
        this.tempList1 = smartCollections;
    }

    public void setTmepList2(ArrayList<Object> smartCollections) {
        this.tempList2 = smartCollections;
    }

    public void setmTempGroups(SparseArray<Group> tempStrangeGroups) {
        // Replaces the whole temp cache; later lookups use the new array.
        this.groupsByIndex = tempStrangeGroups;
    }

    public int startSyncGroupList() {
        // A missing or negative stored version is sent as 0 before the sync request goes out.
        long version_code = UserManager.getInstance().getSyncInfoVersionCode("groups_list");
        if (version_code <= 0) {
            version_code = 0;
        }
        return startSyncGroupList(version_code);
    }

    public void stickGroupSessionAsync(String simpleName, long top) {
        // Runs the stick change on the DB worker and ignores its result code.
        addGroupManagerWork(() -> stickGroup(simpleName, top));
    }

    /**
     * 置顶群会话
     *
     * @param simpleName
     * @param timeout
     * @return
     */
    public Observable<Integer> stickGroupSessionWithRx(String simpleName, long timeout) {
        // Cold Observable: the stick change runs, and emits its row count or -1, on each
        // subscription.
        return Observable.create(emitter -> stickGroupAsync(simpleName, timeout, emitter));
    }

    /**
     * 获取群列表信息
     *
     * @return
     */
    public int syncGroupsListInfo() {
        // Reads the stored groups-list version through SyncManager, which returns it under key 5,
        // and passes it to syncGroupsListInfo(long). That method compares it with the stored
        // version again before requesting anything.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("groups_list");
        long versionCode = SyncManager.getSingleton().getSyncInfoVersionCode(arrayList).get(5);
        return syncGroupsListInfo(versionCode);
    }

    /**
     * set new owner for group
     */
    public String transferGroupOwner(String simpleName, String newUserName) {
        // Asks the server to make newUserName the owner. On success the local owner changes, the
        // current account leaves the manager map, and only the owner column is rewritten. Returns
        // "success", the server's description for an internal error, the error text, the
        // network-error text on send failure, the server's result string, or null.
        MucRoomOwnerChangeIq mri = null;
        if (simpleName == null || simpleName.length() < 4) {
            Log.w(TAG, "invalid simgple name send akyid failed");
            return null;
        }
        mri = new MucRoomOwnerChangeIq(simpleName, newUserName);
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null send ak id failed");
            return null;
        }
        StanzaCollector sc = conn.createStanzaCollector(new StanzaIdFilter(mri.getStanzaId()));
        Stanza replyStanza = null;
        try {
            conn.sendStanza(mri);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when  set akeyid");
            return AppContextHolder.get().getString(StringRes.net_err_op_failed);
        }
        try {
            replyStanza = sc.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            mri = (MucRoomOwnerChangeIq) replyStanza;
            sc.cancel();
        } catch (Exception e) {
            sc.cancel();
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                IQ iq = (IQ) replyStanza;
                if (iq.getError().getCondition() == StanzaError.Condition.internal_server_error) {
                    String errorText = iq.getError().getErrorGenerator();
                    Log.w(TAG, "set akeyid error text:" + errorText);
                    return JSON.parseObject(errorText).getString("description");
                }
                return null;
            }
            Log.w(TAG, "encounter excp(fail) when set akeyid result");
            return null;
        }
        if (mri == null) {
            Log.w(TAG, "response is null when  set akeyid result");
            return null;
        } else if (mri.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when  set ak id  :" + mri.getError().toString());
            return mri.getError().toString();
        } else if (mri.isSuccess()) {
            //update owner
            Group g = getGroupBySimpleName(simpleName);
            // The group must be in RAM here, because it is used without a null check.
            g.setOwner(newUserName);
            //remove self from group managers
            g.getmGroupManagerMap().remove(AccountManager.getInstance().getUsername());
            ContentValues cv = new ContentValues();
            cv.put("group_owner", g.getOwner());
            if (dbHelper != null)
                update("groups", cv, "group_simplename=?",
                        new String[]{g.getSimpleName()});
            else
                Log.w(TAG, "dbhelper is null,remote success,but local fialed,terrible,and nothing to do for now");
            return "success";
        }
        return mri.getmResult();
    }

    /**
     * update table
     *
     * @param table
     * @param cv
     * @param whereFormat
     * @param values
     * @return
     */
    public int update(String table, ContentValues cv, String whereFormat, String[] values) {
        // Returns the number of rows changed, or -1 without a helper.
        if (dbHelper != null)
            return dbHelper.update(table, cv, whereFormat, values);
        else
            Log.w(TAG, "db helper is null,update failed");
        return -1;
    }

    public void updateGroupAttentionListInDB(Group g) {
        // Writes only the attention column, matched by simple name.
        ContentValues cv = new ContentValues();
        cv.put("attention_list", new JSONArray(g.getmAttentionList()).toString());
        if (dbHelper != null)
            update("groups", cv, "group_simplename=?",
                    new String[]{g.getSimpleName()});
        else
            Log.w(TAG, "dbhelper is null,update attention list failed");
    }

    /**
     * update group basic info in db from the modified fields
     *
     * @param g
     * @param modifys
     * @return
     */
    public String updateGroupBasicInfoToDB(Group g, org.json.JSONArray modifys) {
        // Writes only the columns for the changed keys plus the version. Returns "success" only
        // when exactly one row changed and "failed" for any other count; a missing helper or a
        // null argument gives null.
        if (dbHelper == null) {
            Log.d(TAG, "updateGroup mDBHelper id null");
            return null;
        }
        if (g != null && modifys != null) {
            ContentValues cv = groupToChangedContentValues(g, modifys);
            if (cv.size() == 0) {
                Log.w(TAG, "content values is 0,do not save");
                return "not_save";
            }
            int effects = update("groups", cv, "group_simplename=?",
                    new String[]{g.getSimpleName()});
            if (effects == 1) {
                return "success";
            } else {
                return "failed";
            }
        } else {
            Log.w(TAG, "group is null, " + g + "or modifys is null," + modifys);
        }
        return null;

    }

    /**
     * 根据GroupUpdateInfo更新群组信息
     *
     * @param group      群组信息对象
     * @param updateInfo 群组更新信息
     * @return 是否更新DB
     */
    public boolean updateGroupByMucRoomUpdateInfo(Group group, Akeychat.MucRoomUpdateInfo updateInfo) {
        // Applies the fields present in a server update to group and reports whether its row
        // should be rewritten. The version code alone does not set the flag, and neither do
        // changes to banned speakers or forbidden-burn. An owner equal to the current one does not
        // count as a change.
        boolean needToUpdateStorage = false;
        if (updateInfo == null || group == null) {
            Log.w("GroupManager", "some var is null:" + group);
            return false;
        }

        if (updateInfo.hasVersioncode()) {
            group.setmVersionCode(updateInfo.getVersioncode());
        }
        if (updateInfo.hasSubject()) {
            needToUpdateStorage = true;
            group.setNickName(updateInfo.getSubject());
        }
        if (updateInfo.hasOwner()) {
            String oldOwner = group.getOwner();
            String newOwner = updateInfo.getOwner();
            if (!newOwner.equals(oldOwner)) {
                //owner changed
                needToUpdateStorage = true;
                group.setOwner(newOwner);
            }
        }
        if (updateInfo.hasNews()) {
            group.setNews(updateInfo.getNews());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSecurity()) {
            group.setSecurity(updateInfo.getSecurity());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAvatarUrl()) {
            group.setAvatarUrl(updateInfo.getAvatarUrl());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasOnlyOwnerVoice()) {
            group.setOnlyOwnerVoice(updateInfo.getOnlyOwnerVoice());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasOnlyAudio()) {
            group.setOnlyAudio(updateInfo.getOnlyAudio());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAkeyid()) {
            group.setAkeyId(updateInfo.getAkeyid());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAkeyidsearch()) {
            group.setAllowSearchByAkeyId(updateInfo.getAkeyidsearch());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasScreenshotPunish()) {
            group.setScreenShotPunish(updateInfo.getScreenshotPunish());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasReadonlyScreenshotPunish()) {
            group.setReadScreenShotPunish(updateInfo.getReadonlyScreenshotPunish());
            needToUpdateStorage = true;
        }

        // Protobuf repeated getters return a list, never null, so every member-update entry, even
        // an empty one, marks storage dirty. Within an entry, additions run first, then deletions,
        // then nickname changes, so a name both added and deleted in one entry ends up removed.
        List<Akeychat.MucMemberUpdateInfo> memberUpdateInfos = updateInfo.getMemberinfolistList();
        if (memberUpdateInfos != null) {
            for (Akeychat.MucMemberUpdateInfo memberUpdate : memberUpdateInfos) {
                ConcurrentHashMap<String, GroupUser> gMemberMap = group.getMemberMap();
                //handle add nes
                List<Akeychat.MucMemberInfo> addMucMemberInfos = memberUpdate.getAddMucMembersList();
                if (addMucMemberInfos != null && addMucMemberInfos.size() > 0) {
                    String memberName;
                    for (Akeychat.MucMemberInfo addedMember : addMucMemberInfos) {
                        memberName = addedMember.getUsername();
                        // An unknown added member gets a stub user registered in RAM as a
                        // stranger, so later lookups find it.
                        User strangerInfo = UserManager.getInstance().getUserInfoByName(memberName);
                        if (strangerInfo == null) {
                            Log.w("GroupManager", "user is null,update group member excp:" + memberName);
                            strangerInfo = new User();
                            strangerInfo.setName(memberName);
                            strangerInfo.setJID(StringUtils.getJidByName(memberName));
                            UserManager.getInstance().addOneStrangerIntoRam(strangerInfo);
                        }
                        GroupUser guser = new GroupUser(strangerInfo);
                        String nickname = addedMember.getNickname();
                        if (addedMember.hasNickname()) guser.setmNickname(nickname);
                        gMemberMap.put(memberName, guser);
                    }
                }
                //handle deletes
                List<String> deleteMucMembersList = memberUpdate.getDeleteMucMembersList();
                if (deleteMucMembersList != null && deleteMucMembersList.size() > 0) {
                    for (String deletedName : deleteMucMembersList) {
                        gMemberMap.remove(deletedName);
                    }
                }
                //handle update nickname
                List<Akeychat.MucMemberInfo> updateMucMemberInfos = memberUpdate.getUpdateMucMembersList();
                if (updateMucMemberInfos != null && updateMucMemberInfos.size() > 0) {
                    String memberName;
                    for (Akeychat.MucMemberInfo updatedMember : updateMucMemberInfos) {
                        memberName = updatedMember.getUsername();
                        GroupUser guser = gMemberMap.get(memberName);
                        if (updatedMember.hasNickname()) {
                            if (guser != null) {
                                guser.setmNickname(updatedMember.getNickname());
                            } else {
                                Log.w("GroupManager", "some err happen,g user is null,update nickname failed:" + guser);
                            }
                        }
                    }
                }
                needToUpdateStorage = true;
            }
        }
        if (updateInfo.hasIsPublic()) {
            group.setPubilcGroup(updateInfo.getIsPublic());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasMemberSendTopMessage()) {
            group.setForbiddenBlackBoard(!updateInfo.getMemberSendTopMessage());//注意取反
            needToUpdateStorage = true;
        }
        // The managers field is honoured only when the empty flag is present: the map is cleared,
        // then refilled from the list when the flag is false. Only existing members can become
        // managers, so member changes above must run first.
        if (updateInfo.hasEmptyMucroomManagers()) {
            group.getmGroupManagerMap().clear();
            if (updateInfo.getEmptyMucroomManagers()) {
                //empty manager
            } else {
                List<String> mucroomManagersList = updateInfo.getMucroomManagersList();
                GroupUser guser;
                for (String proposer : mucroomManagersList) {
                    guser = group.getMemberByName(proposer);
                    if (guser != null) {
                        group.getmGroupManagerMap().put(proposer, guser);
                    } else {
                        Log.e("GroupManager", "the manager " + proposer + " is not the member of the group");
                    }
                }
            }
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAutoRequestAgree()) {
            group.setAllowJoinDirect(updateInfo.getAutoRequestAgree());
            needToUpdateStorage = true;
        }

        if (updateInfo.hasRemoteDestroyAllowed()) {
            group.setAllowRemoteDestroy(updateInfo.getRemoteDestroyAllowed());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasMemberHide()) {
            group.setMemberHide(updateInfo.getMemberHide());
            needToUpdateStorage = true;
        }
        // A non-empty list replaces the banned set; the empty flag further down clears it.
        if (updateInfo.getBanSpeakMembersCount() > 0) {
            group.setBanSpeakMembers(updateInfo.getBanSpeakMembersList());
        }
        if (updateInfo.hasBanViewMemberInfo()) {
            group.setForbiddenCheckMemInfo(updateInfo.getBanViewMemberInfo());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasEmptyBanSpeakMembers() && updateInfo.getEmptyBanSpeakMembers()) {
            group.setBanSpeakMembers(new ArrayList<>());
        }
        if (updateInfo.hasForbiddenBurn()) {
            group.setForbiddenBurn(updateInfo.getForbiddenBurn());
        }
        if (updateInfo.hasGroupInfoProhibited()) {
            group.setProhibitedGroupInfo(updateInfo.getGroupInfoProhibited());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAllowMembersVote()) {
            group.setAllowMembersVote(updateInfo.getAllowMembersVote());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasForbidModGroupNickname()) {
            group.setProhibitedNickname(updateInfo.getForbidModGroupNickname());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSignInAuto()) {
            group.setAutoOfSign(updateInfo.getSignInAuto());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSignInPublic()) {
            group.setPublicOfSign(updateInfo.getSignInPublic());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSignInSwitch()) {
            group.setOpenOfSign(updateInfo.getSignInSwitch());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSignInMessage()) {
            group.setPasswordOfSign(updateInfo.getSignInMessage());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasLeaveGroupRemind()) {
            group.setLeaveGroupRemind(updateInfo.getLeaveGroupRemind());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAllowMembersSendCards()) {
            group.setAllowSendCard(updateInfo.getAllowMembersSendCards());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasSendMessageLimit()) {
            group.setSpeakFrenquency(updateInfo.getSendMessageLimit().getNumber());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasGroupMessageStoreDay()) {
            group.setGroupMessageStoreDay(updateInfo.getGroupMessageStoreDay());
            needToUpdateStorage = true;
        }
        if (updateInfo.hasAllowMembersVoip()) {
            group.setGroupMuc(updateInfo.getAllowMembersVoip());
            needToUpdateStorage = true;
        }
        return needToUpdateStorage;
    }

    /**
     * Sends the changed group properties to the server and applies them locally on success.
     */
    public String updateGroupInfoToServer(Group group, String[] keys, String[] values) {
        // keys and values line up index by index. "group_manager" and "ban_speak_mems" also read
        // values[i + 1], so for those keys callers put the member name at i and "true"/"false"
        // right after it.
        int k_len = keys.length;
        UpdateGroupInfoIQ request = new UpdateGroupInfoIQ(group.getSimpleName(), keys, values);
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        StanzaFilter responseFilter = new StanzaIdFilter(request.getStanzaId());
        StanzaCollector packetCollector = connection.createStanzaCollector(responseFilter);
        IQ response = null;
        UpdateGroupInfoIQ getGroupInfoResp = null;

        try {
            connection.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when update group info .");
            return "failed";
        }
        // On an error reply the cast fails after response has been assigned. The JSON error
        // description is then returned, or the raw text when it is not JSON, or null.
        try {
            response = packetCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            getGroupInfoResp = (UpdateGroupInfoIQ) response;
            packetCollector.cancel();
        } catch (Exception e) {
            packetCollector.cancel();
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when parse update group info result");
            StanzaError error = null;
            if (response != null) {
                error = response.getError();
            }
            if (e instanceof ClassCastException) {
                if (error != null) {
                    String result = null;
                    try {
                        result = ErrorTextParser.parseErrorText(response.getChildElementXML().toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject resultObj = JSON.parseObject(result);
                            if (resultObj != null) {
                                return resultObj.getString("description");
                            } else {
                                return null;
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            return result;
                        }
                    } else {
                        return null;
                    }
                } else {
                    Log.w("GroupManager", "unknown error happened-update-group");
                }
            }
            return null;
        }

        // A missing reply returns the localized network-error text rather than null.
        if (getGroupInfoResp == null) {
            Log.w("GroupManager", "encounter excp (no resp) when send update group info  message");
            return StringUtils.getStrByResId(StringRes.net_err_op_failed);
        } else {
            if (getGroupInfoResp.getError() == null) {
                org.json.JSONArray keyArr = new org.json.JSONArray();
                for (int i = 0; i < keys.length; i++) {
                    keyArr.put(keys[i]);
                }
                Akeychat.MucRoomSetPropertiesResponse result = getGroupInfoResp.getmUpdateResult();
                if (result.getResult().getReturnCode() == 0) {
                    long sertVersionCode = result.getVersioncode();
                    long mucGroupVersionCode = result.getListversioncode();
                    Log.i("GroupManager", "update group info,local ver-code:" + group.getmVersionCode() + ",remote-ver-code:" + sertVersionCode);
                    // Version handling with local version 5: server 7 means a change from
                    // elsewhere was missed, so the list is synced instead of patched. Server 6
                    // applies the values locally, writes the changed columns, records the list
                    // version and posts refresh events. Server 5 or lower changes nothing but
                    // still returns "success".
                    if (group.getmVersionCode() < sertVersionCode - 1) {
                        //have modify in other platform,sync groups list
                        sertVersionCode = syncGroupsListInfo(mucGroupVersionCode);
                        Log.i("GroupManager", "sync all ret:" + sertVersionCode);
                    } else {
                        if (sertVersionCode > group.getmVersionCode()) {
                            //first update local memory
                            group.setmVersionCode(sertVersionCode);
                            for (int i = 0; i < k_len; i++) {
                                String key = keys[i];
                                if ("subject".equals(key)) {
                                    group.setNickName(values[i]);
                                } else if ("news".equals(key)) {
                                    group.setNews(values[i]);
                                } else if ("security".equals(key)) {
                                    group.setSecurity(Boolean.parseBoolean(values[i]));
                                } else if ("avatarUrl".equals(key)) {
                                    group.setAvatarUrl(values[i]);
                                } else if ("only_owner_voice".equals(key)) {
                                    group.setOnlyOwnerVoice(Boolean.parseBoolean(values[i]));
                                } else if ("only_audio".equals(key)) {
                                    group.setOnlyAudio(Boolean.parseBoolean(values[i]));
                                } else if ("akeyid".equals(key)) {
                                    group.setAkeyId(values[i]);
                                } else if ("akeyidsearchswitch".equals(key)) {
                                    group.setAllowSearchByAkeyId(Boolean.parseBoolean(values[i]));
                                } else if ("screenshot_punish".equals(key)) {
                                    group.setScreenShotPunish(Boolean.parseBoolean(values[i]));
                                } else if ("read_screenshot_punish".equals(key)) {
                                    group.setReadScreenShotPunish(Boolean.parseBoolean(values[i]));
                                } else if ("public_group".equals(key)) {
                                    group.setPubilcGroup(Boolean.parseBoolean(values[i]));
                                } else if ("black_board".equals(key)) {
                                    group.setForbiddenBlackBoard(!Boolean.parseBoolean(values[i]));
                                } else if ("group_manager".equals(key)) {
                                    // The flag for a manager change is the value after the member
                                    // name.
                                    boolean isManager = Boolean.parseBoolean(values[i + 1]);
                                    if (isManager) {
                                        group.getmGroupManagerMap().put(values[i], group.getMemberByName(values[i]));
                                    } else {
                                        group.getmGroupManagerMap().remove(values[i]);
                                    }
                                } else if ("join_direct".equals(key)) {
                                    group.setAllowJoinDirect(Boolean.parseBoolean(values[i]));
                                } else if ("remoteDestroyAllowed".equals(key)) {
                                    group.setAllowRemoteDestroy(Boolean.parseBoolean(values[i]));
                                } else if ("memberHide".equals(key)) {
                                    group.setMemberHide(Boolean.parseBoolean(values[i]));
                                } else if ("allow_group_muc".equals(key)) {
                                    group.setGroupMuc(Boolean.parseBoolean(values[i]));
                                } else if ("forbidden_check_mem_info".equals(key)) {
                                    group.setForbiddenCheckMemInfo(Boolean.parseBoolean(values[i]));
                                } else if ("forbidden_burn".equals(key)) {
                                    group.setForbiddenBurn(Boolean.parseBoolean(values[i]));
                                } else if ("ban_speak_mems".equals(key)) {
                                    // Same pairing here: the ban flag follows the member name.
                                    boolean isBanSpeak = Boolean.parseBoolean(values[i + 1]);
                                    if (isBanSpeak) {
                                        group.getBanSpeakMembers().add(values[i]);
                                    } else {
                                        group.getBanSpeakMembers().remove(values[i]);
                                    }
                                } else if ("group_info_prohibited".equals(key)) {
                                    group.setProhibitedGroupInfo(Boolean.parseBoolean(values[i]));
                                } else if ("group_info_allow_members_vote".equals(key)) {
                                    group.setAllowMembersVote(Boolean.parseBoolean(values[i]));
                                } else if ("group_nickname_prohibited".equals(key)) {
                                    group.setProhibitedNickname(Boolean.parseBoolean(values[i]));
                                } else if ("sign_in_message".equals(key)) {
                                    group.setPasswordOfSign(values[i]);
                                } else if ("sign_in_switch".equals(key)) {
                                    group.setOpenOfSign(Boolean.parseBoolean(values[i]));
                                } else if ("sign_in_auto".equals(key)) {
                                    group.setAutoOfSign(Boolean.parseBoolean(values[i]));
                                } else if ("sign_in_public".equals(key)) {
                                    group.setPublicOfSign(Boolean.parseBoolean(values[i]));
                                } else if ("leave_group_remind".equals(key)) {
                                    group.setLeaveGroupRemind(Boolean.parseBoolean(values[i]));
                                } else if ("group_speak_frequency".equals(key)) {
                                    group.setSpeakFrenquency(Integer.valueOf(values[i]));
                                } else if ("group_message_store_day".equals(key)) {
                                    group.setGroupMessageStoreDay(Integer.valueOf(values[i]));
                                }
                            }
                            //update to db
                            updateGroupBasicInfoToDB(group, keyArr);
                            //update group list sync info
                            updateGroupsListSyncInfo(mucGroupVersionCode);
                            // the lists and the open chat refresh as on the server's group-update message, which this change makes a repeat
                            EventBusUtils.sendEvent(new GroupInfoChangedEvent(group));
                            AppContextHolder.sendRefreshGroupInfoBrocast(group.getName());
                        }
                        return "success";
                    }
                    return "success";
                } else {
                    Log.i("GroupManager", "update group-failed-check " + keys[0] + " failed");
                }
                return "failed";
            } else {
                Log.w("GroupManager", "encounter excp (err code) when send update group info ." + getGroupInfoResp.getError().toString());
            }
            return null;
        }
    }

    /**
     * 更新群组信息
     */
    public Observable<String> updateGroupInfoToServerWithRx(final Group group, final String[] keys, final String[] values) {
        // The work happens in updateGroupInfoAsync, which is handed the emitter that Observable.create
        // supplies.
        return Observable.create(emitter -> GroupManager.this.updateGroupInfoAsync(group, keys, values, emitter));
    }
    /**
     * 更新群组成员、管理员信息和版本号到数据库
     */
    public void updateGroupMembersInfoInDB(Group group) {
        ContentValues values = new ContentValues();
        // Rewrites the member and manager JSON columns together with the version code, so the
        // stored version always matches the stored member list.
        JSONArray ids = new JSONArray(group.getMemberInfoList());
        String idStr = ids.toString();
        values.put("members_info", idStr);
        JSONArray managerList = new JSONArray(group.getManagerInfoList());
        String managers = managerList.toString();
        values.put("manager_info", managers);
        long mVersionCode = group.getmVersionCode();
        values.put("ver_code", mVersionCode);
        update("groups", values, "group_simplename=?", new String[]{group.getSimpleName()});
    }

    public void updateGroupPushStatus(boolean status, Group group) {
        ContentValues values = new ContentValues();
        values.put("push_status", "" + status);
        if (dbHelper == null) {
            Log.w("GroupManager", "updateGroup mDBHelper id null");
            return;
        }
        // This matches on group_name, not group_simplename. A group with no row gets a full row
        // carrying this push_status.
        if (dbHelper.isExistsByField("groups", "group_name", group.getName()))
            dbHelper.update("groups", values, "group_name=?", new String[]{group.getName()});
        else {
            ContentValues full = groupToContentValues(group);
            full.putAll(values);
            dbHelper.insert("groups", full);
        }
    }
    public void updateGroupSignInfoInDB(Group group) {
        ContentValues values = new ContentValues();
        if(group.isHasAutoChanged()){
            values.put("sign_in_auto",group.isAutoOfSign());
        }
        if(group.isHasOpenChanged()){
            values.put("sign_in_switch",group.isOpenOfSign());
        }
        if(group.isHasPublicChanged()){
            values.put("sign_in_public",group.isPublicOfSign());
        }
        if(group.isHasPassWordChanged()){
            values.put("sign_in_message",group.getPasswordOfSign());
        }
    }
    /**
     * 更新群组列表的同步信息
     *
     * @param version 版本号
     */
    public void updateGroupsListSyncInfo(long version) {
        // Stores the groups-list version that later syncs compare against.
        SyncManager.getSingleton().updateSyncInfo("groups_list", version);
    }
    /**
     * 更新群组的全部有效信息
     */
    public void updateWholeGroupInfoInDB(Group group) {
        // Rewrites the full row, matched by simple name; no row is created when none exists.
        if (dbHelper == null) {
            Log.w("GroupManager", "updateGroup mDBHelper is null-update-whole-g-info");
            return;
        }
        ContentValues values = groupToContentValues(group);
        update("groups", values, "group_simplename=?", new String[]{group.getSimpleName()});
    }
    /**
     * check user is in group or not
     *
     * @param groupName     群组name
     * @param senderUserJID 用户jid
     * @return 用户是否在群组
     */
    public boolean userIsInGroup(String groupName, String senderUserJID) {
        // Membership is checked by the user-name part of senderUserJID; an unknown group gives
        // false.
        User user = new User();
        user.setJID(senderUserJID);
        Group group = getGroupBySimpleName(getSimpleNameByGroupname(groupName));
        if (group == null) {
            Log.i("GroupManager", "groupname ：" + groupName + ",group is not exits");
            //group is not exist
            return false;
        }
        String senderUserName = senderUserJID.split("@")[0];
        return group.isMemberInGroup(senderUserName);
    }

    public int startSyncGroupList(long localVersionCode) {
        // Key 5 is the slot syncGroupsListInfo() reads the groups-list version from. Returns 0
        // once the response has been applied, whatever the apply itself returned, and -1 when the
        // request or its response is missing.
        SparseArray<Long> sparseArray = new SparseArray<>();
        sparseArray.put(5,localVersionCode);
        AllInfoSyncIq toBeSend = SyncManager.getSingleton().getSyncInfoResponse(sparseArray);
        Akeychat.AllSyncResponse allSyncResponse;
        if (toBeSend != null) {
            allSyncResponse = toBeSend.getmAllSyncResponse();
            if (allSyncResponse != null) {
                syncGroupsListInfo(allSyncResponse.getMucRoomSyncResponse());
                return 0;
            } else {
                Log.w("GroupManager", "response is null sync failed");
                return -1;
            }
        } else {
            Log.w("GroupManager", "group sync is null sync failed");
            return -1;
        }
    }


    /**
     * delete data by field in specified table
     *
     * @param tableName   table name in db
     * @param whereClause where clause ,等于 "field=?"
     * @param whereArgs   where arguments, value of field
     */
    public void deleteByField(String tableName, String whereClause, List<String> whereArgs) {
        // Deletes every row whose column, given as a "field=?" clause, matches any of whereArgs.
        if (dbHelper == null) {
            Log.w("GroupManager", "delete by filed is failed for null db helper");
            return;
        }
        dbHelper.deleteByField(tableName, whereClause, whereArgs);
    }
    /**
     * 初始化投票的数据结构
     */
    public void generateVoteData(Akeychat.MucVoteInfo voteInfo) {
        // Stores or replaces the vote under its id, creating the cache on first use.
        if (voteInfoMap == null) {
            voteInfoMap = new ConcurrentHashMap<>();
        }
        voteInfoMap.put(voteInfo.getMucVoteId(), voteInfo);
    }
    public long insert(String tableName, ContentValues values) {
        // Returns the new row id, or -1 without a helper.
        if (dbHelper != null)
            return dbHelper.insert(tableName, values);
        Log.w("GroupManager", "db helper is null,insert failed");
        return -1;
    }
    public void update(String tableName, ArrayList<ContentValues> contentValues, String whereClause, ArrayList<String[]> whereArgs) {
        // Batched update; whereArgs entry i belongs to row i.
        if (dbHelper != null)
            dbHelper.update(tableName, contentValues, whereClause, whereArgs);
        else
            Log.w("GroupManager", "db helper is null,update failed");
    }

    public int syncGroupsListInfo(SparseArray<Long> localSyncMap) {
        // Takes the caller's version map, logging its first entry, then requests a sync and
        // applies the reply; -1 when the request or response is missing.
        Log.w("GroupManager", "local ver code:" + localSyncMap.get(localSyncMap.keyAt(0)).longValue());
        AllInfoSyncIq allGroupsListInfoIQ = SyncManager.getSingleton().getSyncInfoResponse(localSyncMap);

        if (allGroupsListInfoIQ == null)
            return -1;
        Akeychat.AllSyncResponse response = allGroupsListInfoIQ.getmAllSyncResponse();
        if (response == null)
            return -1;
        return syncGroupsListInfo(response.getMucRoomSyncResponse());
    }
    /**
     * sync groups list info by mucRoomSync compare local info(version)
     *
     * @param listVersionCode remote version code of the groups list
     * @return 0 sync succeed or already up to date，-1 sync failed
     */
    public int syncGroupsListInfo(long listVersionCode) {
        // Skips the request when the remote version is not newer: remote 12 with local 12 returns
        // 0 at once, while remote 13 sends the local versions and applies the reply.
        ArrayList<String> toCompare = new ArrayList<String>();
        toCompare.add("groups_list");
        SparseArray<Long> array = SyncManager.getSingleton().getSyncInfoVersionCode(toCompare);
        long localGroupListCode = array.get(array.keyAt(0));
        Log.w("GroupManager", "remote ver code:" + listVersionCode + ",local ver code:" + localGroupListCode);
        if (listVersionCode <= localGroupListCode) {
            return 0;
        }
        AllInfoSyncIq syncResult = SyncManager.getSingleton().getSyncInfoResponse(array);
        if (syncResult == null)
            return -1;
        Akeychat.AllSyncResponse response = syncResult.getmAllSyncResponse();
        return syncGroupsListInfo(response.getMucRoomSyncResponse());
    }

    /**
     * Applies a groups list sync response to the local groups.
     *
     * @return 0 on success, otherwise the error from handling strangers
     */
    public int syncGroupsListInfo(Akeychat.MucRoomSyncResponse response) {
        // Order matters: strangers are saved first so new groups find their members, additions and
        // deletions come before updates, and the list version is stored only after all three. A
        // stranger-handling failure returns before any group is touched.
        int stRet = handleStranger(response);
        if (stRet != 0)
            return stRet;
        // handle strangerinfolist before handleMucRoomAdditions
        handleMucRoomAdditions(response);
        handleDeletedMucRooms(response);
        //update local info
        handleMucRoomUpdates(response);
        updateGroupsListSyncInfo(response.getVersioncode());
        //refresh sort letter
        refreshSortLettersAmongGroups();
        EventBusUtils.sendEvent(new GroupSyncEvent());
        return 0;
    }


    /**
     * Runs on a background EventBus thread because transferGroupOwner blocks. On success the new
     * owner also leaves the manager map, and any pending join-request handling for the group is
     * dropped. The result event is posted either way with the raw result.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(TransferGroupOwnerEvent e) {
        //transfer group owner
        String result = transferGroupOwner(e.groupSimpleName, e.newOwner);
        if ("success".equals(result)) {
            Group g = getGroupBySimpleName(e.groupSimpleName);
            if (g != null) {
                g.getmGroupManagerMap().remove(e.newOwner);
            }
            //过程都成功
            String groupName = StringUtils.getGroupNameBySimpleName(e.groupSimpleName);
            NotifyManager.getInstance().deleteHandlingGroupRequest(groupName);
        } else {
            //失败
            Log.w("GroupManager", "other failed br");
        }
        EventBus.getDefault().post(new TransferGroupOwnerResultEvent(result, e.newOwner));
    }

    /** An avatar upload's end (UploadGroupAvatarHandler), either way, is told to the group's screens. */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(GroupAvatarUpdateEvent e) {
        EventBus.getDefault().post(new GroupAvatarChangedEvent());
    }
    static class SingletonHolder {
        static final GroupManager instance = new GroupManager();
    }
}
