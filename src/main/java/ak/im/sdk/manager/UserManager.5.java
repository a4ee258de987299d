package ak.im.sdk.manager;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.OrgNode;
import ak.im.module.User;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.StringUtils;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.asim.protobuf.Akeychat;

import app.ids.AppContextHolder;
import app.StringRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import listener.UserSelectListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import app.xmpp.iq.AkeyIqCallback;
import app.xmpp.iq.UserBasicIQ;
import security.SecurityPhoneManager;

public class UserManager {
    private static final String[] CONTACT_PROJECTION = {"display_name", "data1"};

    public ArrayList<UserSelectListener> userSelectListeners;
    private User meUser = null;
    private User cachedUser = null;
    private ConcurrentHashMap<String, User> contacters = null;
    private List<User> selectedUsers = null;
    private Map<String, User> userMap;
    private Map<String, String> jidToName = null;
    private ArrayList<Object> selectedUsers2;
    private SparseArray<User> tempUsers = new SparseArray<>();

    private SparseArray<User> cachedUsersById = null;
    private ConcurrentMap<String, OrgNode> orgNodeMap;


    @Nullable
    public User getContacterByUserName(String userName) {
        User user = null;
        if (contacters != null && userName != null) {
            user = contacters.get(userName);
            return user;
        } else {
            Log.w("UserManager", "some var is null get user failed:" +
                    contacters + ",name:" + userName);
            return null;
        }
    }

    public User getCurrentUserMeObject() {
        return meUser;
    }

    public int getFriendCount() {
        // Contacts not loaded yet count as zero friends.
        if (contacters == null) {
            return 0;
        } else
            return contacters.size();

    }

    /**
     * Returns null when contacts are not loaded. This differs from getPushSwitchList, which
     * returns an empty list.
     */
    public List<Akeychat.UserPublicSyncResponse> getFriendInfoList() {
        if (contacters == null) {
            Log.w("UserManager", "mFriendsMap is null in get  friend info list");
            return null;
        }
        List<Akeychat.UserPublicSyncResponse> retList = new ArrayList<>();
        Iterator<String> it = contacters.keySet().iterator();
        String username;
        User userInfo;
        Akeychat.UserPublicSyncResponse.Builder response = Akeychat.UserPublicSyncResponse.newBuilder();
        while (it.hasNext()) {
            username = it.next();
            userInfo = contacters.get(username);
            if (userInfo == null) {
                Log.w("UserManager", "user info is null:" + username);
                continue;
            }
            //要剔除秘书和自己
            if ("customerservice".equals(userInfo.getName())) {
                Log.w("UserManager", "its akey-xiaomi do not check in friends list ");
                continue;
            }

            if (AccountManager.getInstance().getUsername().equals(userInfo.getName())) {
                Log.w("UserManager", "its me do not check in friends list ");
                continue;
            }
            // The builder is reused for every user. Clearing it keeps optional fields such as
            // remark or region from the previous user out of this one, since they are only set
            // when non-empty.
            response.clear();

            userInfo.getName();
            response.setUsername(userInfo.getName());
            response.setVersioncode(userInfo.getVersionCode());
            response.setNickname(userInfo.getNickName());
            response.setSex(User.transformSex(userInfo.getGender()));
            if (!TextUtils.isEmpty(userInfo.getRemark()))
                response.setRemark(userInfo.getRemark());
            if (!TextUtils.isEmpty(userInfo.getRegion()))
                response.setRegion(userInfo.getRegion());
            if (!TextUtils.isEmpty(userInfo.getHeadImgThumb()))
                response.setPhotoThumbUrl(userInfo.getHeadImgThumb());
            if (!TextUtils.isEmpty(userInfo.getHeadImgOrignal()))
                response.setPhotoOriginalUrl(userInfo.getHeadImgOrignal());
            if (!TextUtils.isEmpty(userInfo.getBindingID()))
                response.setBindingId(userInfo.getBindingID());
            response.setAppPlt(User.transformPlatform(userInfo.getmPlatform()));
            if (!TextUtils.isEmpty(userInfo.getAppVer()))
                response.setAppVer(userInfo.getAppVer());
            response.setShowPhoneSwitch(userInfo.isShowPhoneNumber());
            String akeyId = userInfo.getAkeyId();
            if (!TextUtils.isEmpty(akeyId)) {
                response.setAkeyid(akeyId);
            }
            response.setPasscode(userInfo.getPasscodeSwitch());
            response.setScreenshotPunish(userInfo.isScreenShotPunish());
            response.setDepartmentId(userInfo.getmDepartment());
            String group = userInfo.getmGroup();
            if (!TextUtils.isEmpty(group)) {
                response.setGroup(group);
            }
            response.setSortNumber(userInfo.getmSortNumber());

            retList.add(response.build());
        }
        return retList;

    }

    public List<User> getFriendList() {
        if (contacters == null) {
            throw new RuntimeException("mFriendsMap is null");
        }
        List<User> ret = new ArrayList<>();
        for (Object o : contacters.keySet()) {
            // Entries can be removed concurrently between reading the key and the value, so get
            // may return null.
            User u = contacters.get(o);
            if (u == null)
                continue;
            // The current account is excluded by comparing JIDs.
            if (!isUserMebyJID(u.getJID()))
                ret.add(u);
        }


        return ret;
    }

    public List<User> getFriendListExceptAKAssistantAndFeedBack() {
        if (contacters == null)
            throw new RuntimeException("mFriendsMap is null");
        List<User> ret = new ArrayList<>();
        List<String> doneJid = new ArrayList<>();

        for (Object o : contacters.keySet()) {
            User u = contacters.get(o);
            if (((AkeyChatUtils.isAKeyAssistant(u.getName()))) || u.isFeedBackMaster())
                continue;

            if (!doneJid.contains(u.getJID())) {
                ret.add(u);
            }
        }
        return ret;
    }

    public User getLocalUserMe(String host_user) {
        // Without a database this falls back to the in-memory user, which may be null.
        DatabaseHelper helper = getDbHelper();
        if (helper == null) {
            Log.w("UserManager", "db helper is null");
            return meUser;
        }
        User curUser = queryForObjectSafe(
                (c, i) ->
                        getLocalMyUser(host_user, c, i),
                "select * from my_info where my_info_name=?",
                new String[]{host_user});
        String phone = SecurityPhoneManager.getInstance().getSecurityPhone();

        // The security phone kept by SecurityPhoneManager replaces whatever phone the row held.
        if (phone != null && curUser != null) {
            curUser.setSecurityPhone(phone);
        }
        return curUser;
    }

    public User getOneStrangerByJid(String jid) {
        return getOneStrangerByName(getUserNameByJid(jid), true);
    }

    /**
     * 将要添加一个stranger到列表中，需要synchronized
     *
     * @param name User id string
     * @return User user info
     */
    public synchronized User getOneStrangerByName(String name, boolean create) {
        // Synchronized so the lookup and the insert happen as one step, and two threads asking for
        // the same new name don't each create and register their own User.
        if (null == name) {
            new Exception("check invoke stack-user name is null").printStackTrace();
            return null;
        }
        // Strangers are keyed by name.hashCode(), so the caller must pass the bare user name (with
        // its '#' server suffix for other servers), not a jid.
        User ret = getUsersById().get(name.hashCode());
        if (ret == null && create) {
            ret = new User();
            ret.setName(name);
            ret.setJID(getJidByName(name));
            addStgIntoCheckMap(ret);
            addOneStrangerIntoRam(ret);

        }
        return ret;
    }

    public User getOneStrangerFormServer(String jid) {
        Map<String, User> ret = getStrangerFromServer(jid);
        if (ret != null) {
            //get one user
            return ret.get(jid);
        } else
            return null;
    }

    public User getOneTempUser(String name) {
        if (name == null) {
            Log.w("UserManager", "name is null get tmp user fialed");
            return null;
        }
        return tempUsers.get(name.hashCode());
    }

    public OrgNode getOrgNode(String departmentId) {
        return orgNodeMap.get(departmentId);
    }

    public Map<String, String> getPhoneContacters() {
        return jidToName;
    }

    @NonNull
    public User getPrivateCloud() {
        // Built on the first call and reused after that, so the account name is fixed as it was at
        // that moment. Org and group fields are cleared so the cloud entry carries no
        // organisation.
        if (cachedUser == null) {
            cachedUser = new User();
            cachedUser.setName(AccountManager.getInstance().getUsername());
            cachedUser.setJID(getJidByName(cachedUser.getName()));
            cachedUser.setNickName(AppContextHolder.get().getResources().getString(StringRes.ak_cloud));
            cachedUser.setmOrgName(null);
            cachedUser.setSimpleOrgName(null);
            cachedUser.setDetailOrgName(null);
            cachedUser.setmGroup(null);
        }
        return cachedUser;
    }

    public List<Akeychat.UserPrivateWithBoolean> getPushSwitchList() {
        List<Akeychat.UserPrivateWithBoolean> list = new ArrayList<>();
        if (contacters == null) {
            Log.w("UserManager", "contacter is null get null push status list");
            return list;
        }
        Akeychat.UserPrivateWithBoolean.Builder b2 = Akeychat.UserPrivateWithBoolean.newBuilder();
        User user;
        Iterator<String> it = contacters.keySet().iterator();
        String username;
        while (it.hasNext()) {
            username = it.next();
            if ("customerservice".equals(username)) {
                Log.w("UserManager", "akey xiaomi do not need caculate push status");
                continue;
            }
            user = contacters.get(username);
            if (user == null) {
                Log.w("UserManager", "sorry his(" + username + ") info is null,skit him/her");
                continue;
            }
            // Same reuse as in getFriendInfoList: clear before filling so no field carries over
            // from the previous entry.
            b2.clear();
            b2.setWithId(getJidByName(username));
            // The value sent is the inverse of the stored push status.
            b2.setValue(!user.getPushStatus());
            list.add(b2.build());

        }
        return list;
    }

    /**
     * Created lazily under the lock so all callers share the same list instance.
     */
    public synchronized ArrayList<Object> getSelectedUserList() {
        if (selectedUsers2 == null)
            selectedUsers2 = new ArrayList<>();
        return selectedUsers2;
    }

    public List<User> getSelectedUsers() {
        return this.selectedUsers;
    }

    public String getShowServerIdWithAkeyIdByUserName(User user) {
        if (user == null)
            return "";
        String includeBoxInfo = user.getName();
        if (!TextUtils.isEmpty(includeBoxInfo) && includeBoxInfo.contains("#")) {
            // Example: name "bob#7" gives akeyId + ":7". A name without '#', or with nothing after
            // it, gives "".
            String[] array = includeBoxInfo.split("#");
            if (array.length > 1)
                return user.getAkeyId() + ":" + array[1];
        }
        return "";
    }

    public HashMap<String, User> getStrangerFromOtherServer
            (String userQueryOtherServer, final String akeyId) {
        AkeyIqCallback ic = getIQFromToByServerId(akeyId);
        UserBasicIQ request = new UserBasicIQ(userQueryOtherServer, ic);

        XMPPConnection xmppConnection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        UserBasicIQ response;
        if (xmppConnection == null) {
            Log.w("UserManager", "connection is null query user failed");
            return null;
        }
        // The collector is created before the request is sent, so a reply that arrives at once is
        // still captured.
        StanzaCollector collector = xmppConnection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        try {
            xmppConnection.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query user ");
            return null;
        }
        try {
            // nextResult returns null when no reply comes within the default timeout; the null
            // check below handles that case.
            response = (UserBasicIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) whenquery user result");
            return null;
        }
        if (response == null) {
            Log.w("UserManager", "response is null when  query user result");
            return null;
        }

        return response.getmQueryedUsers();
    }

    public HashMap<String, User> getStrangerFromServer(String userQuery) {
        Log.i("UserManager", "getStrangerFromServer key is " + userQuery);
        UserBasicIQ request;
        // special user or user from other server
        final boolean SAPRATOR = StringUtils.isContainsSplicer(userQuery);
        // A query of the form "name#serverId" goes to the other box. Every user found is returned,
        // but only users who are neither a contact nor the current account are added to the
        // in-memory strangers.
        if (SAPRATOR) {
            String[] array = userQuery.split("#");
            List<User> users = queryOtherBoxUser(array[0], array[1], null);
            if (users == null || users.size() == 0) {
                Log.w("UserManager", "response is null when queryOtherBoxUser result");
                return null;
            }
            HashMap<String, User> ret = new HashMap<>();
            for (User u : users) {
                ret.put(u.getName(), u);
                if (getInstance().contactersContainsKey(u.getJID())) {
                    continue;
                }
                if (AccountManager.getInstance().getUsername().equals(u.getName()))
                    continue;
                getInstance().addOneStrangerIntoRam(u);
            }

            return ret;
        } else
            request = new UserBasicIQ(userQuery);
        UserBasicIQ response;
        XMPPConnection xmppConnection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (xmppConnection == null) {
            Log.w("UserManager", "connection is null query user failed");
            return null;
        }
        // As in getStrangerFromOtherServer, the collector must exist before sending so the reply
        // isn't lost.
        StanzaCollector collector = xmppConnection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        try {
            xmppConnection.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query user ");
            return null;
        }
        try {
            response = (UserBasicIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) whenquery user result");
            return null;
        }
        if (response == null) {
            Log.w("UserManager", "response is null when  query user result");
            return null;
        }
        if (SAPRATOR) {
            String[] array = userQuery.split("#");
            Akeychat.ServerSyncResponseV2 s = AccountManager.getInstance().getServerById(array[1]);

            if (s != null)
                response.setTo(s.getDomain());
        }
        return response.getmQueryedUsers();
    }

    public long getSyncInfoVersionCode(String infoKey) {
        DatabaseHelper helper = getDbHelper();
        long ret = 0;
        String versionCode = helper.queryForObject(
                (c, i) ->
                        getSyncVerCode(c, i),
                "select * from sync_info where sync_type=?",
                new String[]{infoKey});
        // A missing or empty version counts as 0. A non-numeric stored value makes Long.parseLong
        // throw NumberFormatException.
        if (StringUtils.isEmptyString(versionCode))
            versionCode = "0";
        ret = Long.parseLong(versionCode);
        return ret;
    }

    public User getUserByName(String user_name, boolean isSave) {
        User ret = null;
        Map<String, User> userMap = getStrangerFromServer(user_name);
        if (userMap != null) {
            ret = userMap.get(user_name);
        }
        // A reply lacking a JID or a nickname counts as a failed lookup and is never saved.
        if (ret == null || ret.getJID() == null || ret.getNickName() == null) {
            ret = null;
            Log.w("UserManager", "get one user from server failed,name:" + user_name);
        } else {
            // The result is written to RAM and the database only when isSave is true.
            if (isSave)
                addOrUpdateStrangerInRamAndDB(ret);

        }
        return ret;
    }

    /**
     * The lookup order is me, then contacts, then strangers. It never contacts the server: an
     * unknown name gets a placeholder stranger created and registered.
     */
    public User getUserByNameFromLoacl(String name) {
        User ret = null;
        if (TextUtils.isEmpty(name)) {
            Log.w("UserManager", "user name is null pls check your code");
            return ret;
        }
        //first user myself
        User um = meUser;
        if (um != null && name.equals(um.getName())) {
            return meUser;
        }
        //second user from contacter
        ret = getContacterByUserName(name);
        if (ret != null) {
            return ret;
        }

        ret = getOneStrangerByName(name, true);
        Log.i("UserManager", "return user info in strangers br.");
        return ret;
    }


    public User getUserByPhone(String phone) {
        // A linear scan over contacts that returns the first user whose phone matches.
        for (Map.Entry<String, User> entry : contacters.entrySet()) {
            User user = entry.getValue();
            if (phone.equals(user.getPhone())) {
                return user;
            }
        }
        return null;
    }

    public User getUserIn_unsubscribe_contacters_cahe(String jid) {
        return cachedUsersById.get(getUserNameByJid(jid).hashCode());
    }

    public User getUserIncontacters(String jid) {
        if (StringUtils.empty(jid)) {
            Log.e("UserManager", "jid is empty.");
            return null;
        }
        // Accepts either a full jid or a bare user name; anything containing '@' is reduced to the
        // user name first.
        if (contacters != null) {
            if (jid.contains("@"))
                jid = getUserNameByJid(jid);
            if (jid == null) {
                Log.e("UserManager", "user name is null.");
                return null;
            }

            return contacters.get(jid);
        } else {
            Log.e("UserManager", "mFriendsMap is null.");
            // A missing contact map is replaced with an empty one so later calls see an empty map
            // instead of null.
            contacters = new ConcurrentHashMap<>();
            return null;
        }
    }

    /**
     * The lookup order is contacts, then the local stranger (created if absent), then the server.
     */
    @Nullable
    public User getUserInfoByJid(String jid) {
        if (jid == null) {
            Log.w("UserManager", "jid is null ,return null user");
            return null;
        }
        User ret = getContacterByUserName(getUserNameByJid(jid));
        if (ret != null)
            return ret;
        ret = getOneStrangerByJid(jid);
        if (ret != null) {
            return ret;
        }
        ret = getUserByName(getUserNameByJid(jid), true);

        return ret;
    }

    @Nullable
    public User getUserInfoByName(String user_name) {
        User ret = null;
        if (TextUtils.isEmpty(user_name)) {
            Log.w("UserManager", "user name is null pls check your code");
            return ret;
        }
        //first user myself
        User um = meUser;
        if (um != null && user_name.equals(um.getName())) {
            return meUser;
        }
        //second user from contacter
        ret = getContacterByUserName(user_name);
        if (ret != null) {
            return ret;
        }
        //third user in strangers
        ret = getOneStrangerByName(user_name, true);
        if (ret != null) {
            Log.i("UserManager", "return user info in strangers br.");
            return ret;
        }
        ret = getUserByName(user_name, true);

        return ret;
    }

    public ArrayList<User> getUserListByNameList(ArrayList<String> list) {
        ArrayList<User> ret = new ArrayList<>();
        if (list == null)
            return ret;
        User user;
        for (int kk = 0; kk < list.size(); kk++) {
            user = getUserInfoByName(list.get(kk), false, false);
            if (user != null)
                ret.add(user);
            else {
                Log.w("UserManager", "user is null:" + (list.get(kk)));
            }
        }
        return ret;
    }

    public User getUserMe() {
        // Falls back to the database first, then to a minimal User built from the account name. It
        // still returns null when no account name is set.
        if (meUser == null) {
            Log.w("UserManager", "userme is null,get from db");
            meUser = getLocalUserMe(AccountManager.getInstance().getUsername());
        }
        if (meUser == null) {
            String meName = AccountManager.getInstance().getUsername();
            if (!StringUtils.isEmptyString(meName)) {
                meUser = new User();
                meUser.setName(meName);
                meUser.setJID(getJidByName(meName));
            }
        }
        return meUser;
    }

    public String getUserNameByJid(String jid) {
        String userName = "";
        String[] strArr;

        // A jid without '@' comes back unchanged. A null jid throws NullPointerException here.
        strArr = jid.split("@");
        userName = strArr[0];
        // users of other servers get '#' and their server id appended
        if (strArr.length > 1 && !jid.contains("@conference.")
                && !strArr[1].equals(AccountManager.getInstance().getServer().getXmppDomain())
                && !jid.contains("feedback") && !jid.contains("@bot.")) {
            userName += "#";
            userName += AccountManager.getInstance().getServerIdByDomain(strArr[1]);
        }

        return userName;
    }

    public ArrayList<UserSelectListener> getUserSelectListeners() {
        return userSelectListeners;
    }

    public String getUserSelectedNickName(Object o) {
        if (o == null)
            return "";
        String ret = "";
        if (o instanceof Group)
            ret = ((Group) o).getNickName();
        else if (o instanceof GroupUser) {
            ret = ((GroupUser) o).getmNickname();
        } else {
            // Any object that is neither a Group nor a GroupUser is treated as a User; another
            // type throws ClassCastException.
            ret = ((User) o).getNickName();
        }
        return ret;
    }

    public ConcurrentHashMap<String, User> getmFriendsMap() {
        return contacters;
    }

    /**
     * Only fields present in the message are copied; absent ones keep the User defaults. The JID
     * is derived from the user name.
     */
    public User inflateFriend(Akeychat.UserPublicSyncResponse response) {
        if (response == null)
            return null;
        User user = new User();
        user.setVersionCode(response.getVersioncode());
        if (response.hasUsername()) {
            user.setName(response.getUsername());
            user.setJID(getJidByName(user.getName()));
        }
        if (response.hasNickname()) {
            user.setNickName(response.getNickname());
        }
        if (response.hasSex()) {
            user.setGender(response.getSex().toString());
        }
        if (response.hasRemark())
            user.setRemark(response.getRemark());
        if (response.hasRegion()) {
            user.setRegion(response.getRegion());
        }

        if (response.hasPhotoThumbUrl()) {
            user.setHeadImgThumb(response.getPhotoThumbUrl());
        }
        if (response.hasPhotoOriginalUrl()) {
            user.setHeadImgOrignal(response.getPhotoOriginalUrl());
        }
        if (response.hasBindingId()) {
            user.setBindingID(response.getBindingId());
        }
        if (response.hasPublicKey()) {
            user.setPublicKey(response.getPublicKey());
        }
        if (response.hasAppPlt()) {
            user.setmPlatform(response.getAppPlt().toString());
        }
        if (response.hasAppVer()) {
            user.setAppVer(response.getAppVer());
        }
        if (response.hasShowPhoneSwitch())
            user.setShowPhoneNumber(response.getShowPhoneSwitch() + "");
        if (response.hasAkeyid()) {
            String remotetServerMajorId = response.getAkeyid();
            user.setAkeyId(remotetServerMajorId);
        } else {
            Log.w("UserManager", "no akey id:" + user.getName());
        }
        if (response.hasPasscode()) {
            user.setPasscodeSwitch(response.getPasscode());
        }
        if (response.hasScreenshotPunish())
            user.setScreenShotPunish(response.getScreenshotPunish());
        if (response.hasDepartmentId()) {
            user.setmDepartment(response.getDepartmentId());
            // Department details are filled only after the department id is set, because they are
            // derived from it.
            inflateUserDepartmentInfoAfterSetDepartmentId(user, false);
        }
        if (response.hasGroup())
            user.setmGroup(response.getGroup());
        if (response.hasSortNumber())
            user.setmSortNumber(response.getSortNumber());
        if (response.hasPublicKeyBundle()) {
            user.setmPubKeyBundle(response.getPublicKeyBundle());
        }
        if (response.hasDuty()) {
            user.setDuty(response.getDuty());
        }
        if (response.hasLabel()) {
            user.setLabel(response.getLabel());
            // Labels are formatted right after being set, so the parsed form matches the raw
            // label.
            user.formatLabels();
        }
        return user;
    }
}
