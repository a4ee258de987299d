package ak.im.sdk.manager;

import ak.db.DatabaseHelper;
import ak.im.module.AKStrException;
import ak.im.module.ChatMessage;
import ak.im.module.GroupUser;
import ak.im.module.IQException;
import ak.im.module.OrgNode;
import ak.im.module.Server;
import ak.im.module.User;
import im.utils.AkeyChatUtils;
import im.utils.HttpURLTools;
import im.utils.Log;
import im.utils.StringUtils;
import android.content.ContentValues;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import display.UserDisplayUtils;

import fc.b0_2;
import fc.e0_2;
import fc.z;

import res.StringRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import mf.g_2;

import okhttp3.OkHttpClient;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.PresenceEventListener;
import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import retrofit2.Retrofit;

import api.UserNameApi;
import app.xmpp.iq.UserPropertiesSetIQ;
import app.xmpp.iq.AddFriendIQ;
import app.xmpp.iq.UserPublicInfoIq;
import app.xmpp.iq.AkeyIqCallback;
import app.xmpp.iq.ErrorTextParser;
import ak.im.callback.Action;

public class UserManager {
    private static final String TAG = "UserManager";
    private static final String[] PHONE_PROJECTION = {"display_name", "data1"};
    /**
     * Static, so it is shared by every instance of this class.
     */
    private static DatabaseHelper dbHelper = null;
    //只能是本地联系人的namemap
    private ConcurrentHashMap<String, User> contacters = null;
    private List<User> selectedUsers = null;
    //ramUsers中只能是陌生人的map，key为user name 的hash code
    private SparseArray<User> ramUsers = null;
    //临时对像的map，key为user name 的hash code
    private SparseArray<User> tempUsers = new SparseArray<>();

    private Map<String, String> jidToName = null;
    private PresenceEventListener presenceEventListener = null;
    private User meUser = null;
    /*检测是否为陌生人的唯一map*/
    private Map<String, User> userMap;
    /*根据组织构架生成的导航数据*/
    ArrayList<OrgNode> letterNodes;
    ArrayList<OrgNode> departmentNodes;
    ArrayList<OrgNode> hashNodes;
    private ConcurrentMap<String, OrgNode> orgNodeMap;
    private ArrayList<Object> selectedUsers2;
    z<Akeychat.OpBaseResult> addFriendRequest;

    private static e0_2 createStanzaResultSource(List list, Stanza stanza) throws Exception {
        return z.create(emitter -> emitStanzaResult(stanza, list, emitter));
    }

    public static z<UserNameApi.Result> queryUserName(String keyword, String passwd, String getType,
                                                      String path, Server serverConfig) {
        // Wrapping the server in just/flatMap builds the Retrofit client only when the result is
        // subscribed to.
        return z.just(serverConfig).flatMap(server -> requestUserName(path, getType, keyword, passwd, server));
    }

    /**
     * The cached username is returned without any request only when it is marked new and the path
     * is "normal_auto_login". Code 0 with success=true mimics a server success.
     */
    private static e0_2<UserNameApi.Result> requestUserName(String path, String getType, String keyword,
                                                            String passwd, Server serverConfig) throws Exception {
        if (AccountManager.getInstance().checkUsernameIsNew() &&
                "normal_auto_login".equals(path)) {
            //满足条件时直接返回本地缓存的用户名，不请求服务器
            UserNameApi.Result result = new UserNameApi.Result();
            result.code = 0;
            result.message = "this info come from local cache";
            result.success = true;
            result.username = AccountManager.getInstance().getUsername();
            Log.w(TAG, "we get user info from local cache");
            return z.just(result);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("https://")
                    .append(serverConfig.getAppSrvHost()).append(":")
                    .append(serverConfig.getAppSrvPort())
            ;
            OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(builder.toString(), null, false).build();
            UserNameApi userNameApi = new Retrofit.Builder()
                    .baseUrl(builder.toString())
                    .client(client)
                    .addCallAdapterFactory(g_2.create())
                    .addConverterFactory(nf.a_2.create())
                    .build()
                    .create(UserNameApi.class);
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("type", getType);
            paramsMap.put("key", keyword);
            paramsMap.put("passwd", passwd);
            // login_type is sent only for the "AnyOffice" path.
            if ("AnyOffice".equals(path)) {
                paramsMap.put("login_type", path);
            }

            return userNameApi.getUserName(paramsMap).map(result -> attachServer(serverConfig, result));
        }
    }

    private static UserNameApi.Result attachServer(Server curServer, UserNameApi.Result result) throws Exception {
        result.server = curServer;
        return result;
    }

    private void saveOrUpdateUser(User user) {
        saveOrUpdateUserInDBWithoutWorker(user);
    }

    private void saveStrangerAndLog(User user) {
        Log.i(TAG, "save or update stranger user result:" + addOneStrangerOrUpdateInDB(user) + ",uname:" + user.getName());
    }

    private void queryLocalUser(String name, long ver) {
        updateStick(name, ver);
    }

    private void emitStickResult(String name, long ver, b0_2 emitter) throws Exception {
        emitter.onNext(updateStick(name, ver));
        emitter.onComplete();
    }

    /**
     * Any reply that is not a UserPublicInfoIq is treated as an error. Its "description" field
     * becomes the exception message.
     */
    private static Akeychat.UserPublicSetResponse parseUserPublicSetResponse(Stanza stanza) throws Exception {
        if (!(stanza instanceof UserPublicInfoIq)) {
            JSONObject object = JSON.parseObject(ErrorTextParser.parseErrorText(((IQ) stanza).getChildElementXML().toString()));
            throw new AKStrException(object.getString("description"));
        }
        return ((UserPublicInfoIq) stanza).getUserPublicSetResponse();
    }

    /**
     * The version code and sync info change only when the server returns a response.
     */
    private void updateMyPublicInfo(ArrayList diffProperties) {
        Akeychat.UserPublicSetResponse response = updateUserPublicInfo(meUser, diffProperties, null);
        if (response != null) {
            long versioncode = response.getVersioncode();
            meUser.setVersionCode(versioncode);
            SyncManager.getSingleton().updateSyncInfo("my_public_info", versioncode);
            setUserMe(meUser);
        }
    }

    /**
     * Returns null when the database helper is unavailable.
     */
    private User getCustomerServiceUser() {
        if (getDbHelper() == null) {
            Log.w(TAG, "db helper is null");
            return null;

        }
        String sql = "select * from akey_assistant where akey_assistant_name=?";
        String[] args = {"customerservice"};
        return queryForObjectSafe((cursor, rowNum) -> buildAssistantUser(cursor, rowNum), sql, args);
    }

    private <T> List<T> queryForListSafe(DatabaseHelper.RowMapper<T> rowMapper, String s) {
        if (getDbHelper() == null) {
            Log.w(TAG, "query For List is failed for null db helper");
            return null;
        }
        return getDbHelper().queryForList(rowMapper, s, null);
    }

    /**
     * Returns null instead of throwing when the database helper is unavailable.
     */
    private <T> T queryForObjectSafe(DatabaseHelper.RowMapper<T> rowMapper, String s, String[] args) {
        if (getDbHelper() == null) {
            Log.w(TAG, "query for obj failed for null db helper,sql:" + s + ",args:" + args);
            return null;
        }
        return getDbHelper().queryForObject(rowMapper, s, args);
    }

    /**
     * Removes the node, then walks upward. If the parent has no children left, the parent is
     * removed as well, and so on until a node is not found in the map.
     */
    private void removeOrgNode(String parentId) {
        if (orgNodeMap == null) return;
        OrgNode tmpNode = orgNodeMap.get(parentId);
        orgNodeMap.remove(parentId);
        if (tmpNode == null) return;
        List<OrgNode> parentOrg = getChildNodes(tmpNode.mParentId);
        if (parentOrg == null || parentOrg.size() == 0) {
            removeOrgNode(tmpNode.mParentId);
        }
    }

    /**
     * Returns the literal "success" when the update is accepted. Otherwise it returns a message to
     * show the user, or null when no usable reply arrived. The private-info sync version is stored
     * only on success.
     */
    private String sendMyPrivateInfo(JSONObject jsonObject) {

        XMPPConnection conn;
        Stanza iq = new UserPropertiesSetIQ(jsonObject);

        conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null set properties failed");
            return StringUtils.getStrByResId(StringRes.net_err_op_failed);
        }
        // The collector is created before sending so that a fast reply cannot arrive before
        // anything is listening for its stanza id.
        StanzaCollector sc = conn.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        Stanza response = null;

        try {
            conn.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when set properties ");
            return StringUtils.getStrByResId(StringRes.net_err_op_failed);
        }
        UserPropertiesSetIQ response1;
        try {
            response = sc.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            response1 = (UserPropertiesSetIQ) response;
            sc.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when set my properties result");
            // The cast fails when the server answers with a plain error IQ. Its error condition
            // decides the result: the condition text for internal_server_error, "success" for
            // feature_not_implemented, a localized server error for jid_malformed, and null
            // otherwise.
            if (e instanceof ClassCastException) {
                if (((IQ) response).getError().getCondition() == XMPPError.Condition.internal_server_error) {
                    String tmpStr = ((IQ) response).getError().getConditionText();
                    Log.w(TAG, "query my pro text:" + tmpStr);
                    return tmpStr;
                } else if (((IQ) response).getError().getCondition() == XMPPError.Condition.feature_not_implemented) {
                    String tmpStr = ((IQ) response).getError().getConditionText();
                    Log.w(TAG, "query my pro text:" + tmpStr);
                    return "success";
                } else if (((IQ) response).getError().getCondition() == XMPPError.Condition.jid_malformed) {
                    return StringUtils.getStrByResId(StringRes.server_error_try_later);
                } else {
                    return null;
                }
            }
            return null;
        }
        if (response1 == null) {
            Log.w(TAG, "response is null when  set my properties result");
            return null;
        }
        if (response1.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when  set my properties:" + response1.getError().toString());
            return response1.getError().toString();
        }
        if (!response1.isSuccess()) {
            return StringUtils.getStrByResId(StringRes.unkown_error);
        }
        SyncManager.getSingleton().updateSyncInfo("my_private_info", response1.getVersionCode());
        return "success";
    }

    /**
     * A null message or a message without an attachment counts as savable.
     */
    public boolean JudgeReadMsgCantSave(ChatMessage chatMsg) {
        if (chatMsg != null && chatMsg.getAttachment() != null) {
            return chatMsg.getAttachment().isReadOnly();
        }
        return false;
    }

    /**
     * Nodes with a non-zero sort number go to the department list. Nodes whose sort letter is "#"
     * go to the hash list, and all others go to the letter list. The node's user and sort letters
     * must be non-null.
     */
    private void classifyOrgNode(OrgNode node) {
        if (node.getmUser().getmSortNumber() != 0) {
            departmentNodes.add(node);
        } else if (node.getmUser().getSortLetters().equals("#")) {
            hashNodes.add(node);
        } else {
            letterNodes.add(node);
        }
    }

    /**
     * Keyed by the hash code of the name, so two names with equal hash codes share one slot and
     * the later one replaces the earlier.
     */
    public synchronized void addOneStrangerIntoRam(User user) {
        if (user != null && user.getName() != null) {
            getRamUsers().put(user.getName().hashCode(), user);
            return;
        }
        Log.w(TAG, "u or name is null add failed");
    }

    /**
     * Returns -1 for null input, for the logged-in account, or when the user has no display name.
     * Otherwise it returns the result of the update when a row exists, or the result of the
     * insert.
     */
    public long addOneStrangerOrUpdateInDB(User user) {
        if (user != null && !AccountManager.getInstance().getUsername().equals(user.getName())) {
            boolean saved = isStrangerSaved(user.getName());
            ContentValues values = buildStrangerValues(user);
            if (TextUtils.isEmpty(UserDisplayUtils.getUserDisplayNameWithoutOrgGroup(user))) {
                return -1L;
            }
            if (saved) {
                return update("strangers", values, "stg_name=?", new String[]{user.getName()});
            }
            return insert("strangers", values);
        }
        Log.w(TAG, "user is null or its me so save stranger failed.");
        return -1L;
    }

    /**
     * Keeps only nodes that have a user and drops the rest.
     */
    public void clearOrgNodes() {
        if (orgNodeMap == null) return;
        Iterator<Map.Entry<String, OrgNode>> iterator = orgNodeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            OrgNode node = iterator.next().getValue();
            User user = node.getmUser();
            if (user == null) {
                iterator.remove();
            }
        }
    }

    public void batchDeleteLocalUsers(final List<String> origData) {
        addUserManagerWork(() -> deleteLocalUsers(origData));
    }

    public void batchSaveStranger(ArrayList<Object> chkList) {
        addUserManagerWork(() -> batchSaveStrangers(chkList));
    }

    public void batchSaveStrangerWithoutWorker(ArrayList<Object> chkList) {
        if (dbHelper == null || chkList == null || chkList.size() <= 0) return;
        long tmp = System.currentTimeMillis();
        ArrayList<ContentValues> values = new ArrayList<>();
        // The first element decides how the whole list is cast. Every element must be of that same
        // type, or the loop throws.
        Object tmpO = chkList.get(0);
        if (tmpO instanceof User) {
            for (User user : (ArrayList<User>) (ArrayList<?>) chkList) {
                if (user == null) continue;
                // The logged-in account is skipped so that it never appears among strangers.
                if (AccountManager.getInstance().getUsername().equals(user.getName())) continue;//自己不能存入陌生人
                values.add(buildStrangerValues(user));
            }

        } else if (tmpO instanceof GroupUser) {

            for (GroupUser user : (ArrayList<GroupUser>) (ArrayList<?>) chkList) {
                if (user == null) continue;
                User tmpUser = user.getUser();
                if (AccountManager.getInstance().getUsername().equals(user.getName())) continue;//自己不能存入陌生人
                values.add(buildStrangerValues(tmpUser));
            }
        }

        getDbHelper().insert("strangers", values);
        Log.i(TAG, "batch save-stg consume time:" + (System.currentTimeMillis() - tmp) + ",size:" + chkList.size());
    }

    public void addOneTempUser(User user) {
        if (user != null && user.getName() != null)
            tempUsers.put(user.getName().hashCode(), user);
        else
            Log.w(TAG, "u or user name is null");
    }

    /**
     * An existing cached stranger is updated in place, so the cached object stays the same
     * instance. The incoming user is always written to the database.
     */
    public void addOrUpdateStrangerInRamAndDB(User user) {
        if (user != null && user.getName() != null && !user.getName().equals(AccountManager.getInstance().getUsername())) {
            User oldUser = getOneStrangerByName(user.getName(), false);
            if (oldUser == null) {
                addOneStrangerIntoRam(user);
            } else {
                updateOldUserByNewUser(oldUser, user);
            }
            saveStrangerIntoDB(user);
        }
    }

    public void addPresenceListener() {
        Roster roster = XMPPConnectionManager.Companion.getInstance().getRoster();
        if (roster == null) {
            Log.w(TAG, "roster is null");
            return;
        }
        // Any previous listener is removed before it is added again, so the roster never holds it
        // twice.
        if (presenceEventListener == null)
            presenceEventListener = new PresenceListener();
        else roster.removePresenceEventListener(presenceEventListener);
        roster.addPresenceEventListener(presenceEventListener);
    }

    /**
     * Duplicates are rejected by equals, so the list keeps its insertion order without repeats.
     */
    public void addSelectedUserIntoList(Object n) {
        if (selectedUsers2 == null) {
            selectedUsers2 = new ArrayList<>();
        }
        if (!selectedUsers2.contains(n)) {
            selectedUsers2.add(n);
        }
    }

    public void addStgIntoCheckMap(User stg) {
        if (userMap == null)
            userMap = new ConcurrentHashMap<String, User>();
        if (stg == null) return;
        userMap.put(stg.getName(), stg);
    }

    public void addUserManagerWork(Action actionNotify) {
        MessageManager.getInstance().addDBHandler(actionNotify);
    }

    /**
     * Runs only when a request is pending and an observer is registered. The work runs on an io
     * scheduler, results are delivered on the main thread, and it fails after 30 seconds.
     */
    public void checkRequestAddFriend() {
        if (addFriendRequest != null && AkeyChatUtils.opBaseResultObserver != null) {
            z.create(emitter -> waitForOnline(emitter)).flatMap(s -> getOpResultObservable(s))
                    .map(opBaseResult -> delayResult(opBaseResult)).subscribeOn(gd.b_2.io()).timeout(30, TimeUnit.SECONDS).
                    observeOn(ic.a_2.mainThread())
                    .subscribe(AkeyChatUtils.opBaseResultObserver);
        }
    }

    public void clearAllSelectedUserInList() {
        if (selectedUsers2 != null) {
            selectedUsers2.clear();
        }
    }

    /**
     * The observer is cleared only when it holds a disposable. The pending request is always
     * cleared.
     */
    public void clearAutoAddFriendRequest() {
        if (AkeyChatUtils.opBaseResultObserver != null) {
            if (AkeyChatUtils.opBaseResultObserver.disposable != null) {
                if (!AkeyChatUtils.opBaseResultObserver.disposable.isDisposed()) {
                    AkeyChatUtils.opBaseResultObserver.disposable.dispose();
                }
                AkeyChatUtils.opBaseResultObserver = null;
            }
        }
        addFriendRequest = null;
    }

    public void clearSelectedUsers() {
        selectedUsers = null;
    }

    /**
     * Sets the parent id to "0" rather than removing the node. orgNodeMap must be non-null when
     * the name is non-empty.
     */
    public void clearUserOrgByUser(String name) {
        if (!TextUtils.isEmpty(name)) {
            OrgNode node = orgNodeMap.get(name);
            if (node == null) {
                return;
            }
            node.mParentId = "0";
        }
    }

    /**
     * The user is stored in contacters even when it is a hidden assistant. Only the org tree skips
     * hidden assistants and the "operator" account.
     */
    public void addOneUserIntoContacters(User user) {
        if (contacters == null) {
            Log.w(TAG, "mFriendsMap is null add into mFriendsMap failed:" + user);
            return;
        }
        if (user == null || user.getName() == null) {
            Log.w(TAG, "user is null add into mFriendsMap failed:" + (user != null ? user.getName() : null));
            return;
        }
        contacters.put(user.getName(), user);
        if (AccountManager.isNeedHideCustomServiceUI() && AkeyChatUtils.isAKeyAssistant(user.getJID())) return;

        if (!user.getName().equals("operator"))
            addUserToOrgTree(user);
    }

    /**
     * An unparsable JID returns silently. The subscribe presence is sent only when both the roster
     * and the connection exist, and send failures are only logged.
     */
    public void createSubscriber(String jid, String name, String status) throws XMPPException {
        XMPPConnectionManager.Companion manager = XMPPConnectionManager.Companion;
        AbstractXMPPConnection conn = manager.getInstance().getConnection();
        Roster roster = manager.getInstance().getRoster();
        BareJid bareJid;
        try {
            bareJid = JidCreate.bareFrom(jid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return;
        }
        if (roster != null && conn != null) {
            try {
                Presence presence = new Presence(Presence.Type.subscribe);
                presence.setTo(bareJid);
                presence.setStatus(status);
                manager.getInstance().sendPresence(presence);
                Log.i(TAG, "createSubscriber tips:" + status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "roster is null");
        }
    }

    public void delUserLocal(String name) {
        deleteByField2("contacts", "contact_name", name);
    }

    /**
     * dbHelper is static, so closing it affects every instance. tempUsers, userMap and orgNodeMap
     * are not cleared here.
     */
    public void destroy() {
        if (dbHelper != null) {
            dbHelper.closeDatabase(null);
            dbHelper = null;
        }
        if (contacters != null) {
            contacters.clear();
            contacters = null;
        }
        if (ramUsers != null) {
            ramUsers.clear();
            ramUsers = null;
        }
        if (jidToName != null) {
            jidToName.clear();
            jidToName = null;
        }
    }

    public void clearSelectedUserList() {
        if (selectedUsers2 != null) {
            this.selectedUsers2.clear();
            this.selectedUsers2 = null;
        }
    }

    public void deleteStrangersFromDB(ArrayList<String> strangers) {
        deleteByFieldList("strangers", "stg_name", strangers);
    }

    public int deleteOneStrangerFromDB(String name) {

        return deleteByField2("strangers", "stg_name", name);
    }

    /**
     * A full JID whose domain differs from the current server is resolved through the singleton
     * instance. Any other JID is reduced to a user name first. Names without "@" are looked up as
     * they are.
     */
    public boolean contactersContainsKey(String name) {
        if (name == null || contacters == null) return false;
        if (name.contains("@")) {
            String serverDomain = AccountManager.getInstance().getCurrentServerDomain();
            if (!TextUtils.isEmpty(serverDomain) && !name.contains(serverDomain)) {
                String newKey = getInstance().getUserNameByJid(name);
                return contacters.get(newKey) != null;
            } else {
                name = getUserNameByJid(name);
            }
        }
        return contacters.get(name) != null;
    }

    public void checkUserMe() {
        String currentUserName = AccountManager.getInstance().getUsername();
        // Reloads the local "me" user when it is missing or belongs to a different account than
        // the one currently logged in.
        if (meUser == null || !getJidByName(currentUserName).equals(meUser.getJID())) {
            Log.w(TAG, "userMe is null or should be reinitialize!");
            meUser = getLocalUserMe(AccountManager.getInstance().getUsername());
        }
    }

    private static void sendAddUserRequest(String userName, String remarkName,
                                           String recommendedSrcName, b0_2 emitter) throws Exception {
        Log.i(TAG, "check time:" + System.currentTimeMillis() + "," + Thread.currentThread().getName());
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null send add user failed");
            emitter.onError(new IQException(IQException.OFFLINE));
            return;
        }
        AkeyIqCallback iqFromTo = getIQFromTo();
        Stanza iq = new AddFriendIQ(iqFromTo, userName, remarkName, recommendedSrcName);
        StanzaCollector sc = conn.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        Stanza response = null;
        AddFriendIQ response_NotConn = null;
        // Sends the same stanza up to 3 times through one collector. A null or unsuccessful reply
        // triggers another send; after the third try the last reply is used even if it is not a
        // success.
        short retry = 0;
        //最多发送3次，直到返回成功结果
        while (true) {
            try {
                conn.sendStanza(iq);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "encounter excp(fail) when send add user ");
            }
            try {
                response = sc.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                response_NotConn = (AddFriendIQ) response;
                // The counter is incremented before the check, so the 1st and 2nd replies can
                // cause a resend but the 3rd always ends the loop.
                if (++retry < 3 && (response_NotConn == null || !response_NotConn.isSuccess()))
                    continue;
                sc.cancel();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                // A ClassCastException means the reply was some other IQ type, such as an error
                // IQ. This is reported as a server internal error rather than a timeout.
                if (e instanceof ClassCastException) {
                    emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                    return;
                }
                Log.w(TAG, "encounter excp(fail) when send add user result");
                break;
            }
        }
        // A null reply here means no answer arrived within the reply timeout on any attempt.
        if (response_NotConn == null) {
            emitter.onError(new IQException(IQException.TIMEOUT));
        } else {
            emitter.onNext(response_NotConn.getMResult());
            emitter.onComplete();
        }
    }
}
