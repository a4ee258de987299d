package ak.im.sdk.manager;

import ak.db.DbHelper;
import ak.im.module.AKStrException;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IQException;
import ak.im.module.ReviewIndex;
import ak.im.module.TempSaveMessage;
import ak.im.module.User;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;

import android.content.ContentValues;
import android.util.SparseArray;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import ak.im.callback.Action;

import event.AttentionResultEvent;
import event.CancelAttentionEvent;
import event.GroupChangeEvent;

import res.StringRes;

import reactive.Observable;
import reactive.ObservableEmitter;

import schedulers.Schedulers;
import androidrx.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import helper.DisplayNameHelper;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

import app.xmpp.iq.ClearScreenIQ;
import app.xmpp.iq.CopyGroupIq;
import app.xmpp.iq.MucVoteInfoQueryIQ;
import app.xmpp.iq.MucVoteListIq;
import app.xmpp.iq.MucVoteOptionResultIQ;

/**
 * Keeps the cached groups and vote info and issues the group and vote IQ requests, reporting
 * results through emitters, events and return codes.
 */
public class GroupManager {
    private static DbHelper dbHelper;
    Observable<String> autoJoinRequest;
    /**
     * Vote info keyed by vote id; null until initialized, in which case no vote counts as local.
     */
    private ConcurrentHashMap<Long,Akeychat.MucVoteInfo> voteInfoMap;
    /**
     * Cache keyed by simple name; null until initialized, and the add and remove methods then log
     * and do nothing.
     */
    private ConcurrentMap<String, Group> groupsBySimpleName = null;

    private static void sendMucVoteInfo(String roomname, long voteId, ObservableEmitter ob)
            throws Exception {
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w("GroupManager", "connection is null send muc vote info failed");
            ob.onError(new IQException(IQException.OFFLINE));
            return;
        }
        Stanza msg = new MucVoteInfoQueryIQ(roomname, voteId);
        // The collector is registered before sending so a fast reply cannot arrive before anything
        // is listening for its id.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(msg.getStanzaId()));
        try {
            // A send failure is only logged; the wait below then runs to the default reply timeout
            // and the emitter receives TIMEOUT.
            connection.sendStanza(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when send muc vote info");
        }
        MucVoteInfoQueryIQ response = null;
        try {
            // The reply is matched only by stanza id, so a reply with that id that is not a
            // MucVoteInfoQueryIQ ends in ClassCastException; that case alone is reported as
            // SERVER_INTERNAL_ERR, while other wait failures fall through to the null check and
            // become TIMEOUT.
            response = (MucVoteInfoQueryIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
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
     * Same request and reply pattern as sendMucVoteInfo: OFFLINE without a connection,
     * SERVER_INTERNAL_ERR on a reply of another type, TIMEOUT when no reply arrives.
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
     * Same request and reply pattern as sendMucVoteInfo, for the per-option result of one vote.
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

    private void refreshGroupMembersInfo() {
        ConcurrentMap<String, Group> tempMap = groupsBySimpleName;
        // Iteration over the concurrent map is weakly consistent; an entry removed between keySet
        // and get yields null, which the member loop skips.
        for (String key : tempMap.keySet()) {
            Group g = tempMap.get(key);
            for (String memName : g.getMemberMap().keySet()) {
                GroupUser gu = g.getMemberMap().get(memName);
                if (gu != null) {
                    UserManager.getInstance().inflateUserDepartmentInfoAfterSetDepartmentId(gu.getUser(), false);
                    gu.refreshPY();
                }
            }
        }
    }

    private void joinStrangeGroup(String simpleJddGroup, ObservableEmitter<String> ob) throws Exception {
        Object obj = queryStrangeGroupFromServer(simpleJddGroup);
        Group g = null;
        if (obj instanceof SparseArray<?>) {
            SparseArray<Group> mg = (SparseArray<Group>) obj;
            // If no entry matches, g keeps the last entry visited, so g is null here only when the
            // result is not a SparseArray or is empty.
            for (int i = 0; i < mg.size(); i++) {
                g = mg.get(mg.keyAt(i));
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
            // On this path the emitter receives neither onNext nor onComplete, so subscribers see
            // no terminal event.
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
        setGroupStick(groupName, time);
    }

    private void stickGroupAsync(String groupName, long time, ObservableEmitter<Integer> ob) throws Exception {
        // Emits -1 when the group is not cached or there is no DB helper, otherwise the number of
        // rows updated.
        ob.onNext(setGroupStick(groupName, time));
        ob.onComplete();
    }

    private void updateGroupInfoAsync(Group g, String[] types, String[] values,
            ObservableEmitter ob) throws Exception{
        ob.onNext(updateGroupInfoToServer(g, types, values));
        ob.onComplete();
    }

    private void removeGroupFromRam(String simplename) {
        if (simplename == null || groupsBySimpleName == null) {
            Log.w("GroupManager", " some var is null remove failed:" + simplename);
            return;
        }
        groupsBySimpleName.remove(simplename);
        // Besides the cache entry, the temp-save entry keyed by the full group name is also
        // dropped.
        Map<String, CharSequence> tsMap = TempSaveMessage.getInstance().getTempSaveMapList();
        if (tsMap == null) return;
        String groupName = StringUtils.getGroupNameBySimpleName(simplename);
        tsMap.remove(groupName);
    }

    private int setGroupStick(String groupName, long time) {
        String name = groupName.split("@")[0];
        Group oldG = getGroupBySimpleName(name);

        if (oldG == null) {
            Log.w("GroupManager", "the group is not friend:" + groupName);
            return -1;
        }
        oldG.setStick(time);
        // The change event is posted before the DB write, so listeners see the new stick time even
        // if the update returns -1 or 0.
        EventBusUtils.sendEvent(new GroupChangeEvent("stick-group-event"));
        int ret = updateGroupStickInDb(groupName, time);
        Log.i("GroupManager","check update group stick time ret:"+ret
                +",time:"+ time+",name:"+groupName);
        return ret;
    }

    private int updateGroupStickInDb(String groupName, long time) {
        if (dbHelper == null) {
            Log.w("GroupManager", "db helper is null");
            return -1;
        }

        ContentValues stickValue = new ContentValues();
        stickValue.put("stick", time);
        return dbHelper.update("groups", stickValue, "group_name=?", new String[] { groupName });
    }

    protected void saveGroups(ArrayList<Group> groups) {
        if (groups == null) {
            Log.w("GroupManager", "group list is null");
            return;
        }
        Log.i("GroupManager", "save group count: " + groups.size());
        ArrayList<ContentValues> groupsValue = new ArrayList<>();

        for (Group g : groups) {
            ContentValues values = groupToContentValues(g);
            groupsValue.add(values);
        }
        try {
            // Insert failures are only printed; callers get no signal that the batch was not
            // saved.
            insert("groups", groupsValue);
            Log.i("GroupManager", "batch save success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void saveGroupsAsync(ArrayList<Group> groups, ArrayList<ContentValues> groupsValues) {
        addGroupManagerWork(() -> saveGroupsWithValues(groups, groupsValues));
    }

    protected void updateGroups(ArrayList<Group> groups) {
        ArrayList<ContentValues> groupsValue = new ArrayList<>();
        ArrayList<String[]> groupsNames = new ArrayList<>();

        for (Group g : groups) {
            ContentValues values = groupToContentValues(g);
            groupsValue.add(values);
            groupsNames.add(new String[]{g.getSimpleName()});
        }
        // Rows are matched on group_simplename here, whereas updateGroupsInDb and
        // updateGroupStickInDb match on group_name.
        update("groups", groupsValue, "group_simplename=?", groupsNames);
    }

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
                // groupsValues must be index-aligned with groups and at least as long; a mismatch
                // throws, is caught below, and stops the remaining updates.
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

    public void addGroupIntoRamAndDB(Group g) {
        // Both the simple name and the jid list are required; the group goes into memory first and
        // is then handed to sendGroupManagerWork.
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
        MessageManager.getInstance().addDBHandler(w);
    }

    public void addGroupMemebrIntoSpecialAttentionList(final Group g, final String name, final String tag) {
      addGroupManagerWork(new Action() {
          @Override
          public void execute() {
              if (g == null || name == null) {
                  Log.w("GroupManager", "g or name is null,add atten failed,name:" + name);
                  return;
              }
              // The cached list is changed before the server call, so the Group reflects the new
              // entry while the request is in flight.
              JSONArray faL = g.getmAttentionList();

              if (faL == null) {
                  faL = new JSONArray();
                  faL.add(name);
                  g.setmAttentionList(faL);
              } else {
                  if (!faL.contains(name)) faL.add(name);
              }
              com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
              jsonObject.put("name",g.getSimpleName());
              jsonObject.put("focusList",g.getmAttentionList().toString());
              // The server receives the whole attention list, not just the added name.
              String result = UserManager.getInstance().setUserExtendProperties(jsonObject);
              if ("success".equals(result)) {
                  ContentValues focusCV = new ContentValues();
                  // The DB stores the same list that was sent to the server.
                  focusCV.put("attention_list", faL.toString());
                  if (dbHelper != null) {
                      update("groups", focusCV, "group_simplename=?", new String[] { g.getSimpleName() });
                  } else {
                      Log.w("GroupManager", "dbhelper is null,update atten list failed");
                  }
                  String str;
                  // Members get a message naming them with the group display rules; a name that is
                  // not a member gets the generic success text.
                  if (g.getUserByName(name) != null) {
                      str = StringUtils.getStrByResId(StringRes.had_do_x) + DisplayNameHelper.getUserDisplayNameWithGroupProhibit(g.getMemberByName(name), g) + StringUtils
                              .getStrByResId(StringRes.add_attention_list_success);
                  } else {
                      str = StringUtils.getStrByResId(StringRes.add_attention_success);
                  }
                  EventBus.getDefault().post(new AttentionResultEvent("success",str ,g.getSimpleName(), name, tag));
              } else if (result != null) {
                  // A non-success reply rolls the name back out; a null reply leaves it added in
                  // memory with no DB write and no event.
                  faL.remove(name);
                  // An internal-server-error reply is shown as a localized message rather than the
                  // raw server text.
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
        if (g == null || groupsBySimpleName == null) {
            Log.w("GroupManager", "add group :" + g + " failed");
            return;
        }
        groupsBySimpleName.put(g.getSimpleName(), g);
    }

    public void addOneIntoTempGroup(Group g) {
        if (g == null || g.getSimpleName() == null) {
            Log.w("GroupManager", "g or simple name is null,add failed");
            return;
        }
        // Keyed by the hashCode of the simple name; two names with the same hash replace each
        // other.
        getmTempGroups().put(g.getSimpleName().hashCode(), g);
    }

    public void cancelGroupMemebrIntoSpecialAttentionList(final Group g, final String name,final String tag) {
        addGroupManagerWork(new Action() {
            @Override
            public void execute() {

                    if (g == null || name == null) {
                        Log.w("GroupManager", "g or name is null,add atten failed,name:" + name);
                        return;
                    }
                    JSONArray faL = g.getmAttentionList();
                    if (faL == null) {
                        Log.w("GroupManager", "atten list is null,return");
                        return;
                    }
                    // Removal happens before the server call; it is re-added on a non-null failure
                    // and kept removed when the reply is null.
                    faL.remove(name);
                    com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                    jsonObject.put("name", g.getSimpleName());
                    jsonObject.put("focusList", g.getmAttentionList().toString());
                    String result = UserManager.getInstance().setUserExtendProperties(jsonObject);
                    if ("success".equals(result)) {
                        ContentValues focusCV = new ContentValues();
                        focusCV.put("attention_list", faL.toString());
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
                        // Success is posted as CancelAttentionEvent, but failures below are posted
                        // as AttentionResultEvent, so subscribers must handle both types.
                        EventBus.getDefault().post(new CancelAttentionEvent("success", str, g.getSimpleName(), name, tag));
                    } else if (result != null) {
                        faL.add(name);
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
        // Returns false while the vote map is uninitialized.
        if (voteInfoMap != null) return voteInfoMap.containsKey(voteId);
        return false;
    }

    //check auto join mucs
    public void checkRequestJoinMUC(String jid) {
        if (autoJoinRequest == null || AkeyChatUtils.autoJoinMucObserver ==null) return;

        // Runs only when both the pending request and the observer are set; the join work runs on
        // the io scheduler and results are delivered on the main thread.
        Observable.create(ob -> prepareAutoJoin(ob)).flatMap(GroupManager.this::fetchAutoJoinRequest).
            map(groupid -> joinMucRoom(jid, groupid)).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(AkeyChatUtils.autoJoinMucObserver);
    }

    public void clearAutoJoinMUCRequest() {
        if (AkeyChatUtils.autoJoinMucObserver != null && AkeyChatUtils.autoJoinMucObserver.disposable != null) {
            if (!AkeyChatUtils.autoJoinMucObserver.disposable.isDisposed()) {
                // The subscription is disposed before the observer is dropped, so a pending
                // auto-join cannot deliver to a cleared observer.
                AkeyChatUtils.autoJoinMucObserver.disposable.dispose();
            }
            AkeyChatUtils.autoJoinMucObserver = null;
        }
        autoJoinRequest = null;
    }

    public Observable<Akeychat.OpBaseResult> clearScreenWithRx(String roomName) {
         ClearScreenIQ clearScreenIQ = new ClearScreenIQ(UserManager.getIQFromTo(), roomName);
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(clearScreenIQ).map(s -> parseOpBaseResult(s));
    }
    public Observable<Akeychat.MucReviewCloseResponse> closeMucReview(String roomName, long taskId) {
        return Observable.create(e -> GroupManager.closeMucReviewRequest(roomName, taskId, e));
    }

    public Observable<Akeychat.MucVoteCloseResponse> closeMucVote(String roomName, long voteId) {

        return Observable.create(e -> GroupManager.closeMucVoteRequest(roomName, voteId, e));
    }

    public Akeychat.OpBaseResult copyOneGroup(String fromRoomName, String toRoomName) {
        // Only the local part of the source room is sent; toRoomName is passed as given.
        String jid = fromRoomName.split("@")[0];

        Stanza msg = new CopyGroupIq(jid, toRoomName);
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(msg.getStanzaId()));

        try {
            connection.sendStanza(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("GroupManager", "encounter excp(fail) when copy group .");
            // Every failure path returns null: send failure, wait failure, timeout and an error
            // reply.
            return null;
        }
        CopyGroupIq response;
        try {
            response = (CopyGroupIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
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
        return Observable.create(ob-> copyGroupRequest(fromRoomName, toRoomName,ob));
    }

    public Observable<Akeychat.MucReviewCreateResponse> createMucReview(String roomName, String review,
            List<Akeychat.AttachmentInfo> attViews, Akeychat.VisiblePersonnel visibleRange, List<ReviewIndex> selectedIds) {
        // The file-sending rule is checked before any request is built, so a review with
        // attachments fails at once without touching the network.
        if (!AccountManager.getInstance().isSupportFileSend() && attViews != null && attViews.size() > 0) {
            return Observable.error(new AKStrException(StringUtils.getStrByResId(StringRes.forbidden_send_file)));
        }

        return Observable.create(ob -> GroupManager.createMucReviewRequest(roomName, selectedIds, review,attViews,
                        visibleRange, ob));
    }

    public Observable<Akeychat.MucVoteCreateResponse> createMucVote(String roomName, String title,
            List<String> options, int type, List<Akeychat.AttachmentInfo> attViews, Akeychat.VisiblePersonnel visibleRange) {
        // Same attachment rule as createMucReview, applied before the request is created.
        if (!AccountManager.getInstance().isSupportFileSend() && attViews != null && attViews.size() > 0) {
            return Observable.error(new AKStrException(StringUtils.getStrByResId(StringRes.forbidden_send_file)));
        }
        return Observable.create(ob -> createMucVoteRequest(roomName, title, options, type, attViews,
                visibleRange, ob));
    }

    public String createOneGroup(ArrayList<String> members, String newGroupName) {
        String groupJid;
        String account = AccountManager.getInstance().getUsername();
        try {
            // The room id is "<account>_<current date long>", for example "u1_123" becomes
            // "u1_123@conference.<xmpp domain>".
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
        // Security is off when the binding id is null, empty or the literal text "null", and on
        // otherwise.
        if (bindingID == null || "".equals(bindingID) || "null".equals(bindingID)) {
            g.setSecurity(false);
        } else {
            g.setSecurity(true);
        }
        // If a group with this simple name is already cached, its jid is returned without creating
        // anything.
        if (groupExistsInGroupmanagerBySimplename(getSimpleNameByGroupname(groupJid))) return groupJid;
        g.setSimpleName(getSimpleNameByGroupname(groupJid));
        g.setName(groupJid);

        g.setNickName(initGroupNameByMember(members));
        g.setPubilcGroup(false);
        ConcurrentHashMap<String, GroupUser> gum = new ConcurrentHashMap<>();
        User me = UserManager.getInstance().getUserMe();
        if (me == null) {
            me = UserManager.getInstance().getLocalUserMe(AccountManager.getInstance().getUsername());
            if (me == null) {
                me = UserManager.getInstance().getUserByName(AccountManager.getInstance().getUsername(), false);
                if (me == null) {
                    Log.w("GroupManager", "can't get user-me so return null.");
                    // This path returns null, unlike the other failures, which return
                    // "group_create_fail".
                    return null;
                }
            }
        }

        g.setOwner(me.getName());
        // The current user is added up front only if not among the selected JIDs; otherwise the
        // loop below adds it.
        if(!members.contains(me.getJID())) {
            GroupUser groupUser = new GroupUser(me);
            groupUser.refreshPY();
            gum.put(me.getName(), groupUser);
        }
        if (members.size() > 0) {
            User selectedUser;
            for (String jid : members) {
                if (jid.equals(UserManager.getInstance().getUserMe().getJID())) {
                    selectedUser = UserManager.getInstance().getUserMe();
                } else {
                    // Selected users not found among contacts are skipped rather than failing the
                    // whole creation.
                    selectedUser = UserManager.getInstance().getUserIncontacters(jid);

                    if (selectedUser == null) {
                        Log.w("GroupManager", "can't get user-me so some error happened null,jid:"+jid);
                        continue;
                    }
                }
                // The assistant account is never made a member, even when selected.
                if (AkeyChatUtils.isAKeyAssistant(jid)) {
                    Log.w("GroupManager","shouldn't select ak-assistant");
                    continue;
                }

                Log.i("GroupManager", "add one member into group,jid:" + jid);
                GroupUser groupUser = new GroupUser(selectedUser);
                groupUser.refreshPY();
                // Members are keyed by user name, so a duplicate JID collapses into one entry.
                gum.put(selectedUser.getName(), groupUser);
            }

        }
        if (gum.size() < 1) {
            Log.w("GroupManager", "group member list is err ,so create failed.");
            return "group_create_fail";
        }
        g.setMemberList(gum);
        // The group is put into memory before createGroup runs, so it is visible to lookups even
        // if creation then fails.
        addGroupToRam(g);
        return createGroup(g, newGroupName);

    }

}
