package ak.im.sdk.manager;

import ak.db.DbHelper;
import ak.im.module.IQException;
import ak.im.module.OrgDepBean;
import ak.im.module.OrganizationBean;
import ak.im.module.Server;
import ak.im.module.User;
import ak.im.uitls.GsonUtil;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.StringUtils;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import androidx.annotation.Nullable;
import com.asim.protobuf.Akeychat;
import com.google.gson.reflect.TypeToken;
import common.StringHelper;
import app.xmpp.iq.AkeyIqCallback;
import app.xmpp.iq.GetApprovalListIQ;
import app.xmpp.iq.PublicUserDepartmentIq;
import app.xmpp.iq.PublicUserIq;
import app.xmpp.iq.UserStatusQuery;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import reactive.Observable;
import reactive.ObservableEmitter;
import reactive.ObservableSource;
import res.StringRes;

public class UserManager {
    private static final String TAG = "UserManager";
    Observable<Akeychat.OpBaseResult> addFriendRequest;
    /**
     * 当前登录用户
     */
    private User meUser = null;
    private static final String[] CONTACT_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
    };


    private boolean isContactExists(String name) {
        return getDbHelper().isExistsByField("contacts", "contact_name", name);
    }

    /**
     * A null list, or a dbHelper not yet set, only logs a warning, and nothing is deleted.
     */
    private void deleteLocalUsers(List<String> userNames) {
        if (dbHelper != null && userNames != null) {
            getDbHelper().deleteByField("contacts", "contact_name", userNames);

        } else {
            Log.w(TAG, "some var is null,del-local-usrs-failed");
        }
    }


    private void batchSaveStrangers(final ArrayList<Object> contacts1) {
        batchSaveStrangerWithoutWorker(contacts1);
    }

    // Blocks until the account is online, then emits a single "ok"
    private static void waitForOnline(ObservableEmitter<String> emitter) throws Exception {
        Log.i(TAG, "check auto add friend,-1," + Thread.currentThread().getName());
        boolean online;
        // Polls every 2 s and blocks the subscribing thread. An interrupt is only logged and
        // polling goes on, so only going online ends the loop.
        do {
            online = AccountManager.getInstance().isOnline();
            if (!online) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "check auto add friend,is app online?" + online);
        } while (!online);
        Log.i(TAG, "check auto add friend,-2");
        emitter.onNext("ok");
        emitter.onComplete();
    }

    /**
     * The argument is ignored. Every call returns the same addFriendRequest field, which may be
     * null.
     */
    private ObservableSource<Akeychat.OpBaseResult> getAddFriendRequest(String value) throws Exception {
        return addFriendRequest;
    }

    /**
     * Holds the result back by 1.5 s on the current thread. An interrupt only shortens the wait.
     */
    private static Akeychat.OpBaseResult delayResult(Akeychat.OpBaseResult result) throws Exception {
        try {
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    private User mapContactRow(Cursor cursor, int index) {
        return cursorToContact(cursor);
    }

    private User mapUserRow(Cursor cursor, int index) {
        return cursorToUser(cursor);
    }

    private User getLocalMyUser(String name, Cursor cursor, int whichAccount) {
        // When meUser exists it is filled in place, so every holder of that object sees the new
        // values. A newly built User is returned but is not stored in meUser here.
        User myinfo = meUser;
        if (myinfo == null) {
            myinfo = new User();
            myinfo.setName(name);
            myinfo.setJID(getJidByName(name));
            Log.i(TAG, "new user me obj in get-local-user-me:" + myinfo.hashCode());
        }
        myinfo.setName(name);
        myinfo.setVersionCode(cursor.getLong(cursor.getColumnIndex("my_info_ver_code")));
        myinfo.setJID(getJidByName(name));
        myinfo.loadNicknameAndNamePY(cursor.getString(cursor.getColumnIndex("my_info_nickname")),
                cursor.getString(cursor.getColumnIndex("my_info_namepy")),
                cursor.getString(cursor.getColumnIndex("my_info_sortletters")),
                null,
                cursor.getString(cursor.getColumnIndex("my_info_namefirstchar")), "");
        myinfo.setGender(cursor.getString(cursor.getColumnIndex("my_info_gender")));
        myinfo.setRemark(cursor.getString(cursor.getColumnIndex("my_info_remark")));
        myinfo.setRegion(cursor.getString(cursor.getColumnIndex("my_info_location")));
        // The thumbnail, avatar, phone switch and screenshot flag are overwritten only when their
        // column is non-null, so a reused meUser keeps its earlier values for them.
        if (cursor.getString(cursor.getColumnIndex("my_info_thumbnail_url")) != null) {
            myinfo.setHeadImgThumb(cursor.getString(cursor.getColumnIndex("my_info_thumbnail_url")));
        }
        if (cursor.getString(cursor.getColumnIndex("my_info_avatar_url")) != null) {
            myinfo.setHeadImgOrignal(cursor.getString(cursor.getColumnIndex("my_info_avatar_url")));
        }
        myinfo.setBindingID(cursor.getString(cursor.getColumnIndex("my_info_bindingid")));
        myinfo.setPublicKey(cursor.getString(cursor.getColumnIndex("my_info_publickey")));
        myinfo.setmPlatform(cursor.getString(cursor.getColumnIndex("my_info_platform")));
        myinfo.setAppVer(cursor.getString(cursor.getColumnIndex("my_info_app_ver")));
        if (cursor.getString(cursor.getColumnIndex("my_info_show_phone_switch")) != null) {
            myinfo.setShowPhoneNumber(cursor.getString(cursor.getColumnIndex("my_info_show_phone_switch")));
        }
        myinfo.setAkeyId(cursor.getString(cursor.getColumnIndex("my_info_akey_id")));
        myinfo.setPasscodeSwitch(StringUtils.getDBSwicth(cursor.getString(cursor.getColumnIndex("my_info_passcode"))));
        if (cursor.getString(cursor.getColumnIndex("my_info_screenshot_punish")) != null) {
            myinfo.setScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("my_info_screenshot_punish"))));
        }
        myinfo.setmDepartment(cursor.getLong(cursor.getColumnIndex("my_info_department")));
        myinfo.setmGroup(cursor.getString(cursor.getColumnIndex("my_info_group")));
        myinfo.setmSortNumber(cursor.getFloat(cursor.getColumnIndex("my_info_sort_number")));
        myinfo.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
        myinfo.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        myinfo.formatLabels();
        myinfo.setUser_role_id(cursor.getString(cursor.getColumnIndex("my_info_role")));
        myinfo.setPhone(cursor.getString(cursor.getColumnIndex("phone")));

        String weChat = cursor.getString(cursor.getColumnIndex("mimo_wechat"));
        String email = cursor.getString(cursor.getColumnIndex("mimo_email"));
        String thuraya = cursor.getString(cursor.getColumnIndex("mimo_thuraya"));
        String bds = cursor.getString(cursor.getColumnIndex("mimo_bd"));
        String whatsapp = cursor.getString(cursor.getColumnIndex("mimo_whatsapp"));
        String newGroup = cursor.getString(cursor.getColumnIndex("new_group"));
        myinfo.setWeChatNick(weChat);
        myinfo.setEmailAddress(email);
        myinfo.setThurayaId(thuraya);
        myinfo.setBdsId(bds);
        myinfo.setWhatsAppId(whatsapp);
        // new_group holds a JSON array of OrgDepBean.
        myinfo.setNewGroup(GsonUtil.akGson().fromJson(newGroup, new TypeToken<List<OrgDepBean>>() {
        }.getType()));

        String flist = cursor.getString(cursor.getColumnIndex("my_info_f_friend_list"));
        String noReadList = cursor.getString(cursor.getColumnIndex("my_info_f_no_read_friend_list"));
        // Both list columns must be non-null. "a,b" gives {"a","b"}, and a value without commas
        // gives a one-element set holding the whole string.
        myinfo.setfFriendList(new HashSet<>(Arrays.asList(flist.split(","))));
        myinfo.setfRFriendList(new HashSet<>(Arrays.asList(noReadList.split(","))));
        return myinfo;
    }

    private static String getSyncVerCode(Cursor cursor, int whichAccount) {
        return cursor.getString(cursor.getColumnIndex("sync_ver_code"));
    }

    /**
     * Builds the assistant contact with the fixed JID customerservice@ on the current XMPP domain.
     */
    private static User buildAssistantUser(Cursor cursor, int whichAccount) {
        User user = new User();
        user.setName(cursor.getString(cursor.getColumnIndex("akey_assistant_name")));
        user.setJID("customerservice@" + AccountManager.getInstance().getServer().getXmppDomain());
        user.setGender(cursor.getString(cursor.getColumnIndex("akey_assistant_gender")));
        user.loadNicknameAndNamePY(
                cursor.getString(cursor.getColumnIndex("akey_assistant_nickname")),
                "@", "@", "1", "@", null);
        user.setRemark(cursor.getString(cursor.getColumnIndex("akey_assistant_remark")));
        user.setRegion(cursor.getString(cursor.getColumnIndex("akey_assistant_location")));
        user.setHeadImgOrignal(cursor.getString(cursor.getColumnIndex("akey_assistant_avatar_url")));
        user.setHeadImgThumb(cursor.getString(cursor.getColumnIndex("akey_assistant_thumbnail_url")));
        user.setVersionCode(cursor.getLong(cursor.getColumnIndex("akey_assistant_ver_code")));
        user.setStick(cursor.getLong(cursor.getColumnIndex("stick")));
        user.setmDepartment(0L);
        // The lowest possible sort number makes ascending sorts place the assistant ahead of every
        // other contact.
        user.setmSortNumber(-Float.MAX_VALUE);
        return user;
    }

    /**
     * Returns the fixed code "C-S-M-P" when nothing blocks the send. Any other value is a
     * localized message giving the refusal. The assistant path needs a contact named
     * "customerservice", because its nickname is read without a null check.
     */
    public static String checkSendSingleMessage(String jidTo, String msgType, String secType) {
        String res = "C-S-M-P";
        if (AkeyChatUtils.isAKeyAssistant(jidTo)) {
            User user = UserManager.getInstance().getUserIncontacters("customerservice");
            // For the assistant, burn-after-read is refused first whatever the type. After that,
            // card, file and articles each get their own message, and only text, audio, video and
            // image pass.
            if ("burn_after_read".equals(secType)) {
                res = StringUtils.getStrByResId(StringRes.send_message_customerservice, user.getNickName());
            } else if ("card".equals(msgType)) {//名片
                res = StringUtils.getStrByResId(StringRes.card_customerservice_hint, user.getNickName());
            } else if ("file".equals(msgType)) {//文件
                res = StringUtils.getStrByResId(StringRes.file_not_support_in_session, user.getNickName());
            } else if ("articles".equals(msgType)) {//文章
                res = StringUtils.getStrByResId(StringRes.article_not_support_in_session, user.getNickName());
            } else if (!("text".equals(msgType) || "audio".equals(msgType) || "video".equals(msgType) || "image".equals(msgType))) {
                res = StringUtils.getStrByResId(StringRes.comm_not_support_in_session, user.getNickName());
            }
        } else {
            // Outside security mode every non-assistant send is refused. In security mode only
            // burn-after-read addressed to the account's own username is refused.
            if (!AKeyManager.isSecurity()) {
                res = StringUtils.getStrByResId(StringRes.no_sec_mode_forbidden_send_msg);
            } else {
                if ("burn_after_read".equals(secType) && AccountManager.getInstance().getUsername().equals(jidTo)) {
                    res = StringUtils.getStrByResId(StringRes.burn_not_support_in_session, StringUtils.getStrByResId(StringRes.ak_cloud));
                }
            }
        }
        return res;
    }

    private static void handleApprovalList(Stanza stanza, ObservableEmitter<Object> emitter) throws Exception {
        if (stanza instanceof GetApprovalListIQ) {
            Akeychat.GetApprovalListResponse response = ((GetApprovalListIQ) stanza).getMResponse();
            // A null response still completes, so subscribers see an empty completion rather than
            // an error.
            if (response != null) {
                emitter.onNext(response.getInfoList());
            }
            emitter.onComplete();
        } else {
            Log.w(TAG, "illegal pack");
            emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
        }
    }

    private static ObservableSource<Object> approvalListObservable(Stanza stanza) throws Exception {
        return Observable.create(np -> handleApprovalList(stanza, np));
    }

    private List<User> convertStrangers(List<Akeychat.StrangerInfo> strangerInfos) throws Exception {
        List<User> users = new ArrayList<>();
        for (Akeychat.StrangerInfo info : strangerInfos) {
            User user = generateAStranger(info, null);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Sends one PublicUserDepartmentIq, waits up to Smack's default reply timeout and ends with
     * either one result or one error. A missing connection gives "bad network", a failed send
     * passes its exception on, and no reply or a collector failure gives TIMEOUT.
     */
    private void queryPublicUserDepartments(long departmentId, int pageIndex, int pageSize, boolean isSearch, ObservableEmitter<PublicUserDepartmentIq> emitter) throws Exception {
        PublicUserDepartmentIq iq = new PublicUserDepartmentIq(departmentId, pageIndex, pageSize, isSearch);
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w(TAG, "connection is null query public user failed");
            emitter.onError(new RuntimeException("bad network"));
            return;
        }
        // The collector is registered before sending, so a fast reply with this stanza id cannot
        // arrive unobserved.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (Exception e) {
            emitter.onError(e);
            Log.w(TAG, "encounter excp(fail) when query public user ");
            return;
        }
        PublicUserDepartmentIq result = null;
        try {
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query public user result");
        }
        if (result == null) {
            emitter.onError(new IQException(IQException.TIMEOUT));
            return;
        }
        List<Akeychat.Department> currDepartments = result.getmResponse().getDepartmentList();
        long totalCount = result.getmResponse().getTotalCount();
        List<Object> orgAndUsers = new ArrayList<>();
        Map<String, OrganizationBean> organizationBeanMap = new HashMap<>(20);
        int pageCount = 0;
        if (currDepartments != null) {
            for (Akeychat.Department department : currDepartments) {
                //仅仅保存部门
                String id = department.getDepartmentId() + StringHelper.getEmptyString();
                // An OrganizationBean already known to EnterpriseManager is updated in place, so
                // that shared entry also gets the new count, name and priority.
                OrganizationBean organizationBean = EnterpriseManager.getInstance().getOrganizationById(id);
                if (organizationBean == null) {
                    organizationBean = new OrganizationBean();
                }
                organizationBean.mId = id;
                organizationBean.mCount = department.getCount();
                organizationBean.mParentId = department.getParentDepartmentId() + StringHelper.getEmptyString();
                organizationBean.mDepartment = department.getName();
                organizationBean.setmPriority(department.getPriority());
                organizationBean.setVirtual(department.getIsVirtual());
                // Only direct children of departmentId are listed. Their member counts are added
                // both to the server total and to this page. Example: a server total of 10,
                // children with 3 and 4 members and 5 users on the page give totalCount 17 and
                // pageCount 12.
                if (department.getParentDepartmentId() == departmentId) {
                    organizationBeanMap.put(organizationBean.mId, organizationBean);
                    organizationBean.setExpanded(false);
                    pageCount += department.getCount();
                    totalCount += department.getCount();
                    orgAndUsers.add(organizationBean);
                }
            }
        }
        for (Akeychat.StrangerInfo strangerInfo : result.getmResponse().getPublicUserListList()) {
            if (strangerInfo != null) {
                User user = generateAStranger(strangerInfo, null);
                OrganizationBean org = organizationBeanMap.get(user.getmDepartment() + StringHelper.getEmptyString());
                if (org != null) {
                    user.setSimpleOrgName(org.getSimpleOrgDisplayName());
                    user.setDetailOrgName(org.getDetailOrgName());
                    user.setmOrgName(org.getOrgDisplayName());
                }
                pageCount += 1;
                orgAndUsers.add(user);
            }
        }
        //这一步是最后的校验，仅仅留下与当前部门id有关的组织结构和用户
        for (Iterator<Object> iter = orgAndUsers.iterator(); iter.hasNext(); ) {
            Object obj = iter.next();
            if (obj instanceof OrganizationBean) {
                long parentId = Long.parseLong(((OrganizationBean) obj).getmParentId());
                if (departmentId != parentId) {
                    iter.remove();
                }
            } else if (obj instanceof User) {
                long department = ((User) obj).getmDepartment();
                if (departmentId != department) {
                    iter.remove();
                }
            }
        }
        result.setmTotalCount(totalCount);
        result.pageCount = pageCount;
        result.totalCount = totalCount;
        result.departments = orgAndUsers;
        emitter.onNext(result);
        emitter.onComplete();
    }

    private static void handleFeedbackStatus(Stanza stanza, ObservableEmitter<Object> emitter) throws Exception {
        try {
            if (stanza instanceof UserStatusQuery) {
                UserStatusQuery query = (UserStatusQuery) stanza;
                int returnCode = query.getmResponse().getResult().getReturnCode();
                // Only return code 0 emits the status and completes. Any other code is just
                // logged, and the emitter gets neither a value nor a terminal signal.
                if (returnCode == 0) {
                    emitter.onNext(query.getmResponse().getStatus());
                    emitter.onComplete();
                } else {
                    Log.i(TAG, "queryFeedbackUserStatus faild," + query.getmResponse().getResult().getReturnCode() + "," + query.getmResponse().getResult().getDescription());
                }

            } else {
                Log.w(TAG, "illegal pack");
                emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
            }
        } catch (Exception throwable) {
            // Any exception while reading the response, including one thrown from the emitter, is
            // turned into onError.
            emitter.onError(throwable);
        }
    }

    private static ObservableSource<Object> feedbackStatusObservable(Stanza stanza) throws Exception {
        return Observable.create(np -> handleFeedbackStatus(stanza, np));
    }

    private static void handlePublicUsers(Stanza stanza, List<String> toUsers, ObservableEmitter<Object> np) throws Exception {
        if (stanza instanceof PublicUserIq) {
            PublicUserIq iq = (PublicUserIq) stanza;
            if (toUsers != null && toUsers.size() > 0) {
                String users = toUsers.get(0);
                // When the first target has the form "name#serverId", the reply's from is set to
                // that server's domain; for "bob#s2" the id is "s2". With no targets, no "#", or
                // an unknown id, from is left unchanged.
                if (!TextUtils.isEmpty(users) && users.contains("#") && users.split("#").length > 1) {
                    String serverId = users.split("#")[1];
                    Akeychat.ServerSyncResponseV2 server = AccountManager.getInstance().getServerById(serverId);
                    if (server != null) {
                        iq.setFrom(server.getDomain());
                    }
                }
            }
            np.onNext(iq.getPublicUsers());
            np.onComplete();
        } else {
            Log.w(TAG, "illegal pack");
            np.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
        }
    }

    /**
     * The holder class is initialised on the first getInstance call, so the JVM creates the
     * singleton lazily and exactly once.
     */
    static class InstanceHolder {
        static final UserManager INSTANCE = new UserManager();
    }

    public static UserManager getInstance() {
        return InstanceHolder.INSTANCE;
    }


    private static DbHelper dbHelper = null;

    /**
     * Returns null when withWho is null or no server or domain is known. A name containing "#"
     * first tries the other-server lookup. If that lookup is empty, or for plain names, "bob"
     * becomes "bob@" plus the current XMPP domain.
     */
    @Nullable
    public static String getJidByName(String withWho) {
        AccountManager manager = AccountManager.getInstance();
        Server server = manager.getServer();
        if (server == null || withWho == null || server.getXmppDomain() == null) {
            return null;
        }

        if (withWho.contains("#")) {
            String otherServerUserJid = manager.getJidByNameForOtherServer(withWho);
            if (!TextUtils.isEmpty(otherServerUserJid)) {
                return otherServerUserJid;
            }
        }
        return withWho + "@" + server.getXmppDomain();
    }

    /**
     * This and the other JidCreate wrappers below return null instead of throwing when the string
     * is rejected, so callers must handle null.
     */
    public static EntityBareJid getEntityJid(String jid) {
        try {
            return JidCreate.entityBareFrom(jid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Jid getJid(String jid) {
        try {
            return JidCreate.bareFrom(jid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getStrJid(Jid jid) {
        return jid.toString();
    }

    public static BareJid getBareJid(String jid) {
        try {
            return JidCreate.bareFrom(jid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return null;
        }
    }


    public static BareJid getMyJid() {
        try {
            return JidCreate.bareFrom(getMyStrJid());
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Until the own User is loaded, the JID is built from the account username.
     */
    public static String getMyStrJid() {
        User userMe = getInstance().getUserMe();
        if (userMe == null) {
            return getJidByName(AccountManager.getInstance().getUsername());
        }
        return userMe.getJID();
    }

    public static DomainBareJid getDomainJid(String jid) {
        try {
            return JidCreate.domainBareFrom(jid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFeedBackWithByJid(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return jid;
        }
        if (jid.contains("feedback")) {
            return jid;
        }
        if (jid.contains("@")) {
            String[] splits = jid.split("@");
            if (splits.length == 2) {
                return splits[0] + "@feedback." + splits[1];
            }
        }
        return jid + "@feedback." + AccountManager.getInstance().getServer().getXmppDomain();

    }

    public static String getDomainFromJid(String jid) {

        if (TextUtils.isEmpty(jid)) {
            Log.w(TAG, "jid is null get domain is failed");
            new Exception("check jid invoke").printStackTrace();
            return null;
        }
        if (jid.contains("@")) {
            String[] strings = jid.split("@");
            if (strings.length > 1) {
                return strings[1];
            } else {
                Log.w(TAG, "illegal jid:" + jid);
                return null;
            }
        }
        return jid;

    }

    public static String getWithByFeedbackSessionId(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            return sessionId;
        }
        // Only the part after the first underscore is used: "x_bob@d_y" takes "bob@d" and passes
        // it on to getFeedBackWithByJid.
        if (sessionId.contains("_")) {
            String[] split = sessionId.split("_");
            String jid = split[1];
            return UserManager.getFeedBackWithByJid(jid);

        }
        return sessionId;
    }

    public static AkeyIqCallback getIQFromTo() {
        DomainBareJid to = UserManager.getDomainJid(AccountManager.getInstance().getServer().getXmppDomain());
        BareJid from = UserManager.getMyJid();
        return new AkeyIqCallback(from, to);
    }

    /**
     * A null or unknown server id addresses the current server's domain, and a known id addresses
     * that server's domain. The sender is always the own bare JID.
     */
    public static AkeyIqCallback getIQFromToByServerId(String serverid) {
        Server server = AccountManager.getInstance().getServer();
        DomainBareJid to;
        if (serverid == null) {
            to = UserManager.getDomainJid(server.getXmppDomain());
        } else {
            Akeychat.ServerSyncResponseV2 serverSyncResponseV2 = AccountManager.getInstance().getServerById(serverid);
            if (serverSyncResponseV2 != null) {
                to = UserManager.getDomainJid(serverSyncResponseV2.getDomain());
            } else {
                to = UserManager.getDomainJid(server.getXmppDomain());
            }
        }
        BareJid from = UserManager.getMyJid();
        return new AkeyIqCallback(from, to);
    }
}
