package ak.im.sdk.manager;

import ak.db.DbHelper;
import ak.im.module.AddressBookInfo;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;
import androidx.collection.ArrayMap;
import com.asim.protobuf.Akeychat;
import fc.z;

import app.event.FriendAddedEvent;
import app.event.TextPayload;
import app.event.UserRemovedEvent;

import app.ids.AppContextHolder;
import app.StringRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import listener.UserSelectListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.parts.Resourcepart;

import app.xmpp.iq.AsimIdSearchIQ;
import app.xmpp.iq.FriendInfo;
import app.xmpp.iq.FriendKeyBundleQueryIq;
import app.xmpp.iq.GetApprovalListIQ;
import app.xmpp.iq.PublicUserDepartmentIq;
import app.xmpp.iq.PublicUserIq;
import app.xmpp.iq.PublicUserQueryIQ;
import app.xmpp.iq.SimpleUserInfoIq;
import app.xmpp.iq.UserSearchIq;
import app.xmpp.iq.UserStatusQuery;
import app.xmpp.iq.AkeyIqCallback;

public class UserManager {
    /**
     * Column order matters: the loop in initPhoneContacts reads index 0 as the display name and
     * index 1 as the number.
     */
    private final static String[] CONTACT_PROJECTION = new String[]{
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
    };
    /**
     * Static, so every UserManager instance shares the one helper set by initDbhelper.
     */
    private static DbHelper dbHelper = null;
    /**
     * Maps a bare JID to the resources it is online with. isDesktopOnLine reads it to find desktop
     * clients.
     */
    private ArrayMap<BareJid, ArrayList<Resourcepart>> resourcesByJid = new ArrayMap<>();
    public ArrayList<UserSelectListener> userSelectListeners;

    /**
     * Keyed by user name, as the lookups with "customerservice" and "operator" show. Stays null
     * until initLocalFriends runs.
     */
    private ConcurrentHashMap<String, User> contacters = null;
    private Map<String, User> userMap;
    private ArrayList<Object> selectedItems;

    public void initDbhelper(DbHelper dbHelper) {
        UserManager.dbHelper = dbHelper;
    }

    public void inflateUserDepartmentInfoAfterSetDepartmentId(User u, boolean notifyUI) {
        if (u == null) {
            Log.w("UserManager", "null user");
            return;
        }
        // A department id of zero or below means no department. The user is left unchanged and the
        // UI is not notified.
        if (u.getmDepartment() <= 0) {
            return;
        }
        OrganizationBean org =
                EnterpriseManager.getInstance()
                        .getOrganizationById(Long.toString(u.getmDepartment()));
        if (org != null) {
            u.setmOrgName(org.getOrgDisplayName());
            u.setSimpleOrgName(org.getSimpleOrgDisplayName());
            u.setDetailOrgName(org.getDetailOrgName());
        }
        if (notifyUI) {
            // The old node is removed before the add, so a user whose department changed does not
            // show up twice in the tree.
            removeOrgNode(u.getName());
            addUserToOrgTree(u);
        }
    }

    public boolean isBotOrChannel(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return false;
        }
        // This is a case-sensitive prefix test, so any name that begins with "bot" or "channel"
        // counts.
        return userName.startsWith("bot") || userName.startsWith("channel");
    }

    public boolean isMyFriend(String input) {
        if (TextUtils.isEmpty(input)) {
            Log.w("UserManager", "name is empty:" + input);
            return false;
        }
        // The input is first tried as a contact key. If that fails, it is matched against every
        // contact's phone number, which is a linear scan.
        boolean result = contactersContainsKey(input);
        if (result) {
            return true;
        }
        for (Map.Entry<String, User> m : contacters.entrySet()) {
            if (input.equals(m.getValue().getPhone())) {
                return true;
            }
        }
        return false;
    }

    public long insert(String table, ContentValues values) {
        if (dbHelper != null) {
            return getDbHelper().insert(table, values);
        } else {
            Log.w("UserManager", "db helper is null,insert failed");
            // -1 tells the caller the row was not written because no helper has been set.
            return -1;
        }
    }

    public void processCustomerServiceSwitch() {
        try {
            if (!AccountManager.getInstance().isSupportCustomService()) {
                User customerServiceUser = contacters.get("customerservice");
                if (customerServiceUser != null) {
                    // The user is taken out of memory before the event is posted, so listeners
                    // already see it gone.
                    removeUserFromRAM("customerservice");
                    EventBusUtils.sendEvent(new UserRemovedEvent(customerServiceUser));
                }
            } else {
                User e = getCustomerServiceUser();
                if (e != null) {
                    addOneUserIntoContacters(e);
                    EventBusUtils.sendEvent(new FriendAddedEvent(e, 2));
                }
            }
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
        }
    }

    public boolean isAddedUser(String jid) {
        if (jid == null) {
            Log.w("UserManager", "jid is null");
            return false;
        }
        Collection<RosterEntry> entries = XMPPConnectionManager.Companion.getInstance().getRoster().getEntries();
        for (RosterEntry entry : entries) {
            // Only the local part of the roster JID is compared. The first entry that matches
            // decides the result. "Added" here means a subscription request is still pending, not
            // that the contact is accepted.
            if (jid.equals(entry.getJid().getLocalpartOrNull().toString())) {
                return entry.isSubscriptionPending();
            }
        }
        return false;
    }

    public boolean isMeOrAssistant(String userName) {
        return AkeyChatUtils.isAKeyAssistant(userName)
            || UserManager.getInstance().isUserMebyJID(userName)
            || isBotOrChannel(userName);
    }

    public void initLocalFriends() {
        // Clearing the existing map, instead of replacing it, keeps any reference already handed
        // out pointing at the live map.
        if (contacters != null) {
            contacters.clear();
        } else {
            contacters = new ConcurrentHashMap<>();
        }
        checkUserMe();
        // A feedback login loads only the own user. No stored contacts and no customer-service
        // user are added.
        if (AccountManager.getInstance().isLoginByFeedBack()) {
            return;
        }
        List<User> users = queryAllContacts();
        if (users != null) {
            for (User u : users) {
                // The own account can be in the stored list, so it is skipped to keep it out of
                // the friends map.
                if (!AccountManager.getInstance().getUsername().equals(u.getName())) {
                    addOneUserIntoContacters(u);
                }
            }
            Log.i("UserManager", "load friends count:" + users.size());
        } else {
            Log.i("UserManager", "load empty friends list");
        }
        // The customer-service user is added even when no contacts were stored.
        User customerServiceUser = getCustomerServiceUser();
        if (customerServiceUser != null) {
            addOneUserIntoContacters(customerServiceUser);
        }
    }

    public void initLocalStrangers() {
        loadLocalStrangers();
    }

    /**
     * Maps a normalized phone number to the display name of the device contact.
     */
    private Map<String, String> jidToName = null;

    public void initPhoneContacts() {
        Log.d("UserManager", "init phone  start on " + DateUtils.getCurDateStr());
        if (jidToName != null) {
            jidToName.clear();
        } else {
            jidToName = new HashMap<>();
        }
        synchronized (jidToName) {
            ContentResolver cr = AppContextHolder.get().getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        CONTACT_PROJECTION, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(1);
                    // Rows with no number, or only whitespace, are skipped.
                    if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(number.trim())) {
                        String name = cursor.getString(0);
                        // normalize the number: drop separators and the country prefix
                        if (number.contains("-")) {
                            number = number.replace("-", "");
                        }
                        if (number.contains(" ")) {
                            number = number.replace(" ", "");
                        }
                        // replace removes every "+86" in the string, not only a leading one. For
                        // example, "+86 123-4567" becomes "1234567". When two contacts share a
                        // normalized number, the later row wins.
                        if (number.contains("+86")) {
                            number = number.replace("+86", "");
                        }
                        jidToName.put(number, name);
                    }
                }
                cursor.close();
            }
            Log.i("UserManager",
                    "init phone  end on " + DateUtils.getCurDateStr());
        }
    }

    public boolean isDesktopOnLine(String userJid) {
        if (TextUtils.isEmpty(userJid)) {
            return false;
        }
        ArrayList<Resourcepart> resources = resourcesByJid.get(getBareJid(userJid));
        boolean result = false;
        if (resources == null) {
            return false;
        }
        for (Resourcepart r : resources) {
            // A resource counts as desktop when its name starts with "desktop.". One such resource
            // is enough.
            if (r.toString().startsWith("desktop.")) {
                result = true;
            }
        }
        return result;
    }

    public boolean isMyDesktopOnLine() {
        User u = getUserMe();
        if (u != null) {
            return isDesktopOnLine(u.getJID());
        }
        return false;
    }

    public z<PublicUserDepartmentIq> queryDepartment(long departNumber, int subDepartCount, int publicUserCount,
                                                     boolean onlyGetSubDepartmentUserList) {
        return z.create(e -> queryPublicUserDepartments(departNumber, subDepartCount, publicUserCount,
                onlyGetSubDepartmentUserList, e));
    }

    public z<List<User>> queryApprovalList(String username) {
        AkeyIqCallback callback = getIQFromTo();
        GetApprovalListIQ iq = new GetApprovalListIQ(callback, username);
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(iq)
                .flatMap(UserManager::approvalListObservable).map(this::convertStrangers);
    }

    public z<List<User>> queryStrangerUser(List<String> contactersUserName) {
        PublicUserIq otherCompanyUserInfoRequestIq = new PublicUserIq(contactersUserName);
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(otherCompanyUserInfoRequestIq)
                .flatMap(e -> wrapStanzaTask(contactersUserName, e));
    }

    public boolean isUserMebyJID(String jid) {
        try {
            // A JID that contains "_" is never treated as the own user. Only the part before the
            // first "@" is compared, so "u1@host/res" is compared as "u1".
            if (!TextUtils.isEmpty(jid) && !jid.contains("_")) {
                String userName = jid.split("@")[0];
                return AccountManager.getInstance().getUsername().equals(userName);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isUserSelected(Object item) {
        if (item != null && selectedItems != null) {
            // Items are compared by name: the simple name for a Group, and getName for a GroupUser
            // or User. Anything that is not a Group or GroupUser is cast to User, so other types
            // fail here.
            String name = item instanceof Group ? ((Group) item).getSimpleName()
                    : item instanceof GroupUser ? ((GroupUser) item).getName() : ((User) item).getName();
            for (Object selected : selectedItems) {
                if (selected != null && (selected instanceof Group ? ((Group) selected).getSimpleName()
                        : selected instanceof GroupUser ? ((GroupUser) selected).getName()
                        : ((User) selected).getName()).equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int loadAndUpdateContacter(String jid) {
        String userName = StringUtils.getUserNameByJid(jid);
        // Returns 0 when the server knows the user and it was stored in memory and in the
        // database. Returns -1 otherwise.
        User user = getStrangerFromServer(userName).get(userName);
        if (user != null) {
            addOneUserIntoContacters(user);
            saveOrUpdateUserInfoInDBWithWorker(user);
            return 0;
        }
        return -1;
    }

    public User loadFeedBackUser() {
        User user = new User();
        user.setName("operator");
        // The operator lives on the feedback subdomain of the current server's XMPP domain.
        user.setJID("operator@feedback." + AccountManager.getInstance().getServer().getXmppDomain());
        user.setGender("Male");
        user.loadNicknameAndNamePY(AppContextHolder.get()
                .getString(StringRes.feedback_session_title, AccountManager.getInstance().getServer().getEnterpriseId()),
                "@", "@", "1", "@", null);
        // Department 0 makes inflateUserDepartmentInfoAfterSetDepartmentId leave this user out of
        // the org tree.
        user.setmDepartment(0L);
        // This is the most negative finite float, so it is below any other sort number.
        user.setmSortNumber(-Float.MAX_VALUE);
        return user;
    }

    public void notifyOrganizationsDataSetUpdated() {
        clearOrgNodes();
        User userMe = getUserMe();
        // Assumes the own user is already loaded. A null here throws.
        String departmentId = Long.toString(userMe.getmDepartment());
        OrganizationBean org = EnterpriseManager.getInstance().getOrganizationById(departmentId);
        if (org != null) {
            userMe.setmOrgName(org.getOrgDisplayName());
            userMe.setSimpleOrgName(org.getSimpleOrgDisplayName());
            userMe.setDetailOrgName(org.getDetailOrgName());
        }
        Map<String, User> friends = getmFriendsMap();
        if (friends != null) {
            for (Map.Entry<String, User> entry : friends.entrySet()) {
                User friend = entry.getValue();
                // Friends without a department, or whose department is not found, are neither
                // added to the tree nor renamed.
                if (friend != null && friend.getmDepartment() >= 1L) {
                    String friendDepartmentId = Long.toString(friend.getmDepartment());
                    OrganizationBean friendOrg = EnterpriseManager.getInstance().getOrganizationById(friendDepartmentId);
                    if (friendOrg == null) {
                        continue;
                    }
                    addUserToOrgTree(friend);
                    friend.setmOrgName(friendOrg.getOrgDisplayName());
                    friend.setSimpleOrgName(friendOrg.getSimpleOrgDisplayName());
                    friend.setDetailOrgName(friendOrg.getDetailOrgName());
                }
            }
        }
        // Strangers are reloaded from local storage on every call and only get org names. They are
        // not added to the tree.
        SparseArray<User> strangers = loadLocalStrangers();
        if (strangers != null) {
            for (int i = 0; i < strangers.size(); i++) {
                User stranger = strangers.get(strangers.keyAt(i));
                if (stranger != null) {
                    String strangerDepartmentId = Long.toString(stranger.getmDepartment());
                    OrganizationBean strangerOrg = EnterpriseManager.getInstance().getOrganizationById(strangerDepartmentId);
                    if (strangerOrg != null) {
                        stranger.setmOrgName(strangerOrg.getOrgDisplayName());
                        stranger.setSimpleOrgName(strangerOrg.getSimpleOrgDisplayName());
                        stranger.setDetailOrgName(strangerOrg.getDetailOrgName());
                    }
                }
            }
        }
    }

    public Akeychat.SimpleUserInfo queryFeedbackUserInfo(String userName) {
        SimpleUserInfoIq request = new SimpleUserInfoIq(userName);
        try {
            Stanza stanza = XMPPConnectionManager.Companion.getInstance().sendIQDirectly(request);
            if (stanza instanceof SimpleUserInfoIq) {
                SimpleUserInfoIq response = (SimpleUserInfoIq) stanza;
                // Return code 0 means success. Any other code is logged, and the method returns
                // null.
                if (response.getmResponse().getResult().getReturnCode() == 0) {
                    return response.getmResponse().getPeerUser();
                }
                Log.i("UserManager",
                        "queryFeedbackUserInfo faild," + response.getmResponse().getResult().getReturnCode() + ","
                        + response.getmResponse().getResult().getDescription());
            } else {
                Log.w("UserManager", "illegal pack");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public z<Akeychat.UserStatusType> queryFeedbackUserStatus(String userName) {
        UserStatusQuery query = new UserStatusQuery(userName);
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(query)
                .flatMap(stanza -> userStatusObservable(stanza));
    }

    public ArrayList<User> queryOtherBoxUser(String keyword, String serverId, Akeychat.UserSearchType type) {
        String domain;
        try {
            // An unknown serverId, or an entry of another type, ends up in the catch and returns
            // null.
            domain = ((Akeychat.ServerSyncResponseV2) AccountManager.getInstance().getBundServers().get(serverId)).getDomain();
        } catch (Exception e) {
            Log.i("UserManager", "queryOtherBoxUser failed ,reason is " + e.getMessage());
            return null;
        }
        Stanza stanza = new UserSearchIq(keyword, serverId, type);
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w("UserManager", "connection is null query public user failed");
            return null;
        }
        // The collector is created before sending, so a reply that arrives quickly is not missed.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(stanza.getStanzaId()));
        try {
            connection.sendStanza(stanza);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query public user ");
        }
        UserSearchIq result = null;
        try {
            // A timeout leaves result null, and the check below turns that into a null return.
            // When serverId is given, the reply is marked as coming from that bound server's
            // domain.
            result = (UserSearchIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (!TextUtils.isEmpty(serverId)) {
                result.setFrom(domain);
            }
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query public user result");
        }
        if (result == null) {
            Log.w("UserManager", "encounter excp (no resp) when send public user info.");
            return null;
        }
        if (result.getError() != null) {
            Log.w("UserManager", "encounter excp (err code) when send public user info." + result.getError().toString());
            return null;
        }
        // A non-zero return code with a description is shown to the user, but whatever user list
        // came back is still returned.
        if (result.getReturnCode() != 0 && !TextUtils.isEmpty(result.getDes())) {
            EventBusUtils.sendEvent(new TextPayload(result.getDes()));
        }
        return result.getPublicUser();
    }

    public AddressBookInfo queryPublicUser(String keyword, int offset, int count, Boolean flag, String serverId) {
        AddressBookInfo info = new AddressBookInfo();
        Stanza stanza = new PublicUserQueryIQ(keyword, offset, count, flag, getIQFromToByServerId(serverId));
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w("UserManager", "connection is null query public user failed");
            return null;
        }
        // The collector is registered before sending, so an early reply still matches the stanza
        // id.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(stanza.getStanzaId()));
        try {
            connection.sendStanza(stanza);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query public user ");
        }
        PublicUserQueryIQ result = null;
        try {
            result = (PublicUserQueryIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (!TextUtils.isEmpty(serverId)) {
                // When serverId is given, the reply's sender is set to the address the request was
                // sent to.
                result.setFrom(stanza.getTo());
            }
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query public user result");
        }
        if (result == null) {
            Log.w("UserManager", "encounter excp (no resp) when send public user info.");
            return null;
        }
        if (result.getError() != null) {
            Log.w("UserManager", "encounter excp (err code) when send public user info." + result.getError().toString());
            return null;
        }
        info.mTotalCount = result.getTotalCount();
        Log.i("UserManager", "total address book count:" + info.mTotalCount);
        info.mUsers = result.getPublicUsers();
        return info;
    }

    public User queryUserFromServer(String asimId) {
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        Stanza stanza = new AsimIdSearchIQ(asimId);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(stanza.getStanzaId()));
        User user = null;
        try {
            connection.sendStanza(stanza);
            AsimIdSearchIQ result = (AsimIdSearchIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
            if (result == null) {
                Log.w("UserManager", "server_unavaiable");
                return null;
            }
            List<FriendInfo> asimIdAndPhoneNumbers = result.getAsimIdAndPhoneNumbers();
            if (asimIdAndPhoneNumbers != null && asimIdAndPhoneNumbers.size() > 0) {
                for (int i = 0; i < asimIdAndPhoneNumbers.size(); i++) {
                    String name = asimIdAndPhoneNumbers.get(i).getmName();
                    String foundAsimId = asimIdAndPhoneNumbers.get(i).getmAsimId();
                    // The loop does not stop at the first match, so the last entry with this id
                    // wins. Lookup order is contacts, then the own user, then the server.
                    if (foundAsimId != null && foundAsimId.equals(asimId)) {
                        user = contactersContainsKey(name) ? getUserIncontacters(getJidByName(name))
                                : getUserMe().getName().equals(name) ? getUserMe() : getOneStrangerFormServer(name);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null connection, is logged, and whatever user was found so
            // far is returned (usually null).
            Log.w("UserManager", "not find user");
        }
        return user;
    }

    public Akeychat.E2EKeysPublicBundle queryUserPublicKeyBundle(String userName) {
        long startTime = System.currentTimeMillis();
        Stanza stanza;
        try {
            stanza = XMPPConnectionManager.Companion.getInstance().sendIQDirectly(new FriendKeyBundleQueryIq(userName));
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
            Log.w("UserManager", "query key bundle failed");
            return null;
        }
        if (stanza instanceof FriendKeyBundleQueryIq) {
            Akeychat.FriendE2EKeyBundleQueryResponse protoResponse = ((FriendKeyBundleQueryIq) stanza).getProtoResponse();
            User user = getUserInfoByName(userName);
            if (user != null) {
                // The fetched bundle is cached on the local user. A friend is saved through the
                // worker, and anyone else is stored as a stranger.
                user.setmPubKeyBundle(protoResponse.getKeybundle());
                if (isMyFriend(userName)) {
                    saveOrUpdateUserInfoInDBWithWorker(user);
                } else {
                    saveStrangerIntoDB(user);
                }
            }
            // The bundle is returned even when the user is not known locally.
            return protoResponse.getKeybundle();
        }
        Log.w("UserManager",
                "can't get friend: " + userName + "'s key bundle,time diff:" + (System.currentTimeMillis() - startTime));
        return null;
    }

    public void registerUserSelectListener(UserSelectListener listener) {
        if (userSelectListeners == null) {
            userSelectListeners = new ArrayList<>();
        }
        // The list is created lazily. Registering the same listener twice adds it twice.
        userSelectListeners.add(listener);
    }

    public void removeFeedbackUser() {
        if (contacters == null) {
            return;
        }
        // "operator" is the name loadFeedBackUser gives the feedback user.
        contacters.remove("operator");
    }
}
