package ak.im.sdk.manager;

import ak.db.DbHelper;
import ak.im.module.Group;
import ak.im.module.PublicGroupInfo;
import im.utils.Log;
import im.utils.StringUtils;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import fc.z;
import event.ToastEventFactory;
import app.ids.AppContextHolder;
import app.StringRes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

import app.xmpp.iq.MucRoomReplyIQ;
import app.xmpp.iq.MucRoomSubscribeIq;
import app.xmpp.iq.MucRoomNicknameIq;
import app.xmpp.iq.PublicGroupQueryIQ;
import app.xmpp.iq.QueryStrangerMucroomsIq;
import app.xmpp.iq.MucroomKeyBundleQuery;
import app.xmpp.iq.MucRoomOwnerChangeIq;
import app.xmpp.iq.QuitGroupIq;
import app.xmpp.iq.ErrorTextParser;

public class GroupManager {
    private static final String TAG = "GroupManager";
    private static DbHelper dbHelper;
    private ArrayList<Object> tempList1;
    private ArrayList<Object> tempList2;
    /**
     * Cached vote info keyed by vote id. Entries are removed through removeLocalVoteInfo.
     */
    private ConcurrentHashMap<Long, Akeychat.MucVoteInfo> voteInfoMap;
    /**
     * Stays null until groups are loaded. quitGroup skips local removal while it is null.
     */
    private ConcurrentMap<String, Group> groupsBySimpleName = null;
    private SparseArray<Group> groupsByIndex = null;

    /**
     * 获取秘钥key
     *
     * @param simpleName
     * @return
     */
    public Akeychat.E2EKeysPrivateBundle queryGroupPrivateKeyBundle(String simpleName) {
        //获取群密钥
        Stanza replyStanza;
        try {
            replyStanza = XMPPConnectionManager.Companion.getInstance().sendIQDirectly(new MucroomKeyBundleQuery(simpleName));
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "query key bundle failed");
            return null;
        }
        // Any other reply type, or none, counts as failure and returns null. A matching reply is
        // cached on the local group and written to the database.
        if (replyStanza instanceof MucroomKeyBundleQuery) {
            MucroomKeyBundleQuery keyBundleQuery = (MucroomKeyBundleQuery) replyStanza;
            Akeychat.E2EKeysPrivateBundle keysBundle = keyBundleQuery.getProtoResponse().getKeybundle();
            Group g = getGroupBySimpleName(simpleName);
            if (g != null) {
                g.setmKeyBundle(keysBundle);
                // A database failure is only logged. The fetched bundle is still returned to the
                // caller.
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

    public z<Akeychat.MucReviewInfoQueryResponse> queryMucReviewInfo(String simpleName, long inner_id) {
        return z.create(emitter -> fetchMucReviewInfo(simpleName, inner_id, emitter));
    }

    public z<Akeychat.MucReviewInfoListResponse> queryMucReviewList(String simpleName) {
        return z.create(emitter -> fetchMucReviewList(simpleName, emitter));
    }

    public z<Akeychat.MucVoteInfoQueryResponse> queryMucVoteInfo(String simpleName, long inner_id) {
        return z.create(emitter -> sendMucVoteInfo(simpleName, inner_id, emitter));

    }

    public z<Akeychat.MucVoteInfoListResponse> queryMucVoteList(String simpleName) {
        return z.create(emitter -> fetchMucVoteList(simpleName, emitter));

    }

    public z<Akeychat.MucVoteOptionResultResponse> queryMucVoteOptionDetail(String simpleName, long voteId, int optionId) {
        return z.create(emitter -> queryMucVoteOpDetail(simpleName, voteId, optionId, emitter));
    }

    public PublicGroupInfo queryPublicGroup(String searchKey, int start, int end, boolean forward) {
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null,query public-group failed.");
            return null;
        }
        PublicGroupQueryIQ queryIQ = new PublicGroupQueryIQ(searchKey, start, end, forward);
        // The collector is created before the stanza is sent, so a reply that arrives at once is
        // not missed.
        StanzaCollector sc = conn.createStanzaCollector(new StanzaIdFilter(queryIQ.getStanzaId()));
        try {
            conn.sendStanza(queryIQ);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query public-group.");
        }
        PublicGroupQueryIQ queryResult = null;
        try {
            // The wait is bounded by Smack's default reply timeout. On timeout queryResult stays
            // null, and the method returns null.
            queryResult = sc.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            sc.cancel();
        } catch (Exception e) {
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
     * @param str
     * @return
     */
    public Object queryStrangeGroupFromServer(String str) {
        QueryStrangerMucroomsIq iq = null;
        try {
            iq = getGroupsInfoFromServer(XMPPConnectionManager.Companion.getInstance().getConnection(), str);
        } catch (XMPPException e) {
            e.printStackTrace();
            Log.i(TAG, "query group encounter excp,err-info:" + e.getMessage());
            // Only a "room is not exist" message maps to "empty". Every other failure, including a
            // null reply, returns "error". On success the result is a SparseArray, so callers must
            // check the type.
            if (e.getMessage().contains("the room is not exist")) {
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
                // A room that cannot be turned into a Group is skipped, so the result may hold
                // fewer entries than the server sent.
                group = generateAGroup(g.getMucroom());
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            //modify owner as a stranger not a user
            group.setmOwner(UserManager.getInstance().generateAStranger(g.getOwner(), null));
            // Groups are keyed by the hashCode of their simple name. Two names with the same hash
            // keep only the later group.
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
            // An error reply is not a QuitGroupIq, so the cast throws ClassCastException.
            // requestRst still holds that reply, and the catch block reads its error text from it.
            qri = (QuitGroupIq) requestRst;
            sc.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            // an error reply is not a QuitGroupIq, so the cast fails
            if (e instanceof ClassCastException) {
                //gen error text
                try {
                    errText = ErrorTextParser.parseErrorText(((IQ) requestRst).getChildElementXML().toString());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Only a parsed error text saying the room does not exist or the user is not in it
                // maps to "not_in". Callers can treat that as already quit. Any other or
                // unparsable error is "quit_failed".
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
            // The local group-list version and the one in the reply, with step 1, decide whether
            // saving the new version is enough or the whole group list must be synced again.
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
        // The member refresh is queued as group manager work, not run on the calling thread.
        addGroupManagerWork(this::refreshGroupMembersInfo);
    }

    /**
     * 删除本地投票信息
     *
     * @param id
     */
    public void removeLocalVoteInfo(long id) {
        // voteInfoMap may still be null before any vote info has been cached.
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
        MucRoomReplyIQ riq = null;
        // At least one simple name is required. The three arrays are passed together, so one
        // request can answer several join requests.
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
            // An error reply fails this cast, and the catch block maps its error condition to a
            // result. For internal_server_error it posts a toast and returns null. For
            // jid_malformed with a request-not-found marker it returns a reply whose remark is the
            // "request not exist" string.
            riq = (MucRoomReplyIQ) replyRst;
            sc.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                IQ iq = (IQ) replyRst;
                if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                    String errorText = iq.getError().getErrorGenerator();
                    Log.w(TAG, "set akeyid error text:" + errorText);
                    EventBus.getDefault().post(new ToastEventFactory(errorText));
                    return null;
                } else if (iq.getError().getCondition() == XMPPError.Condition.jid_malformed) {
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
                                // For these three return codes, the description is shown as a
                                // toast and the remark "had_deal" is returned. Other codes,
                                // missing keys or a JSON parse failure fall through to null.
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

    z<String> autoJoinRequest;

    /**
     * 自动加入公开群
     *
     * @param simpleName
     */
    public void requestAutoJoinMUC(String simpleName) {
        Log.i(TAG, "check auto join muc:" + simpleName);
        autoJoinRequest = z.create(emitter -> joinStrangeGroup(simpleName, emitter));
    }

    /**
     * 保存群信息
     *
     * @param group
     */
    public void saveGroupIntoDB(final Group group) {
        Log.i(TAG, "save group, groupname: " + group.getName());
        ContentValues cv = groupToContentValues(group);
        try {
            // An insert failure is only logged, so the caller is not told whether the group was
            // saved.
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
        // Keys shorter than 4 characters are rejected without a server query. Both "empty" and
        // "error" from the server query come back as null.
        if (akeyId == null || akeyId.length() < 4) {
            Log.w(TAG, "invalid akeyid search failed");
            return null;
        }
        Object o = queryStrangeGroupFromServer(akeyId);
        if (o != null && o instanceof SparseArray) {
            return (SparseArray<Group>) o;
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
        // Keys shorter than 4 characters are rejected. A null return means invalid input, no
        // connection, a send failure or an unusable reply.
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
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when join group  result");
            if (e instanceof ClassCastException) {
                try {
                    // For an error reply, the parsed error text is read as JSON, and its
                    // "description" becomes the result. If parsing fails, null is returned.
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
        // Possible results are null, the error text, or "success". A reply that is neither an
        // error nor a success also gives null.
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
        MucRoomNicknameIq mri = null;
        // Keys shorter than 4 characters give null, not a request object with a note.
        if (akeyId == null || akeyId.length() < 4) {
            Log.w(TAG, "invalid simgple name send akyid failed");
            return null;
        }
        mri = new MucRoomNicknameIq(akeyId, nickName);
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        // With no connection, the request object is returned with a network-error note, not null,
        // so callers can show the note.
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
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                IQ iq = (IQ) replyRst;
                // For internal_server_error, the note is the "description" field of the error's
                // JSON. For feature_not_implemented it is a fixed string. Any other error
                // condition gives null.
                if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                    String errorText = iq.getError().getErrorGenerator();
                    Log.w(TAG, "set akeyid error text:" + errorText);
                    mri.note = JSON.parseObject(errorText).getString("description");
                    return mri;
                } else if (iq.getError().getCondition() == XMPPError.Condition.feature_not_implemented) {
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
        }
        // On the normal path, note is set from getmResult. Callers read the outcome from note.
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
        this.groupsByIndex = tempStrangeGroups;
    }

    public int startSyncGroupList() {
        long version_code = UserManager.getInstance().getSyncInfoVersionCode("groups_list");
        // A stored version of zero or below is sent as 0. For example, -1 becomes 0.
        if (version_code <= 0) {
            version_code = 0;
        }
        return startSyncGroupList(version_code);
    }

    public void stickGroupSessionAsync(String simpleName, long top) {
        // Pinning is queued as group manager work, so this method returns before the pin is
        // applied.
        addGroupManagerWork(() -> stickGroup(simpleName, top));
    }

    /**
     * 置顶群会话
     *
     * @param simpleName
     * @param timeout
     * @return
     */
    public z<Integer> stickGroupSessionWithRx(String simpleName, long timeout) {
        return z.create(emitter -> stickGroupAsync(simpleName, timeout, emitter));
    }

    /**
     * 获取群列表信息
     *
     * @return
     */
    public int syncGroupsListInfo() {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("groups_list");
        // The current version is looked up under the "groups_list" key, the same key that
        // startSyncGroupList reads from UserManager.
        long versionCode = SyncManager.getSingleton().getSyncInfoVersionCode(arrayList);
        return syncGroupsListInfo(versionCode);
    }

    /**
     * set new owner for group
     */
    public String transferGroupOwner(String simpleName, String newUserName) {
        MucRoomOwnerChangeIq mri = null;
        // A simpleName shorter than 4 characters is rejected before any network call.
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
            // A send failure returns the localized network-error text rather than null. A missing
            // connection or a bad name returns null.
            return AppContextHolder.get().getString(StringRes.net_err_op_failed);
        }
        try {
            replyStanza = sc.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            mri = (MucRoomOwnerChangeIq) replyStanza;
            sc.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ClassCastException) {
                IQ iq = (IQ) replyStanza;
                if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                    String errorText = iq.getError().getErrorGenerator();
                    Log.w(TAG, "set akeyid error text:" + errorText);
                    // Internal server errors carry JSON in the error generator, and its
                    // "description" is returned. Other error conditions return null.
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
        // Returns -1 when there is no database helper, so callers can tell this apart from 0 rows
        // updated.
        if (dbHelper != null)
            return dbHelper.update(table, cv, whereFormat, values);
        else
            Log.w(TAG, "db helper is null,update failed");
        return -1;
    }

    public void updateGroupAttentionListInDB(Group g) {
        ContentValues cv = new ContentValues();
        // The attention list is stored as a JSON array string in one column.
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
        // Returns null when the database helper is missing or when the group or the modification
        // list is null.
        if (dbHelper == null) {
            Log.d(TAG, "updateGroup mDBHelper id null");
            return null;
        }
        if (g != null && modifys != null) {
            ContentValues cv = buildGroupUpdateValues(g, modifys);
            // If none of the modified fields maps to a column, nothing is written and "not_save"
            // is returned.
            if (cv.size() == 0) {
                Log.w(TAG, "content values is 0,do not save");
                return "not_save";
            }
            int effects = update("groups", cv, "group_simplename=?",
                    new String[]{g.getSimpleName()});
            // "success" needs exactly one row updated. Zero rows, or more than one with the same
            // simple name, gives "failed".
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

}
