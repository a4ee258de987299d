package ak.im.sdk.manager;

import ak.db.DbHelper;
import ak.im.module.AKStrException;
import ak.im.module.OrgNode;
import ak.im.module.Role;
import ak.im.module.User;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.SparseArray;
import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import fc.z;
import app.event.PresenceChangedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.PresenceEventListener;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.FullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Resourcepart;
import app.xmpp.iq.UserPublicInfoIq;
import app.xmpp.iq.AkeyIqCallback;
import app.xmpp.iq.ErrorTextParser;
import l.ErrorInfoListener;

/**
 * Keeps this account's profile, cached contacts and the online resources seen for each bare JID,
 * and builds the public-info requests sent to the server. There is one instance, reached through
 * InstanceHolder.
 */
public class UserManager {
    /**
     * Columns read from the phone's contacts provider: display name and phone number.
     */
    private static final String[] CONTACT_PROJECTION = {CommonDataKinds.Phone.DISPLAY_NAME,
            CommonDataKinds.Phone.NUMBER,};

    /**
     * Static and may be null; updateSpecifiedCustomerServiceInDB returns -1 while it is null.
     */
    private static DbHelper dbHelper = null;

    private User meUser = null;
    private ConcurrentHashMap<String, User> contacters = null;
    private SparseArray<User> cachedUsersById = null;
    private Map<String, String> jidToName = null;
    private Map<String, User> userMap;
    ArrayList<OrgNode> hashNodes;
    /**
     * Bare JID to the resources announced online. A bare JID stays as a key with an empty list
     * after its last resource goes away.
     */
    private ArrayMap<BareJid, ArrayList<Resourcepart>> resourcesByJid = new ArrayMap<>();

    /**
     * old-user's value,is not null
     * new-user's value,if is null,overwrite new-user's property
     *
     * @return -1 可能由于服务器版本号小，没有更新本地数据，或者参数null
     * 0，成功
     */
    public int updateOldUserByNewUser(User old, User newUser) {
        if (old == null || newUser == null) {
            Log.w("UserManager", "old or new user is null");
            return -1;
        }
        // Name and JID are copied before the version check, so they are overwritten even when the
        // call returns -1 for an older newUser.
        old.setName(newUser.getName());
        old.setJID(newUser.getJID());
        // Equal version codes still merge. Only a strictly lower incoming version is rejected.
        if (old.getVersionCode() > newUser.getVersionCode()) {
            Log.w("UserManager", "old-ver-code:" + old.getVersionCode() + ",new-ver-code:" + newUser.getVersionCode());
            return -1;
        }
        old.setVersionCode(newUser.getVersionCode());
        // Empty nickname, null gender and empty avatar URLs from newUser keep the old values.
        // Remark, region and most other fields below are copied even when empty.
        if (!StringUtils.empty(newUser.getNickName())) {
            old.setNickName(newUser.getNickName());
        }

        if (null != newUser.getGender()) {
            old.setGender(newUser.getGender().toString());
        }
        old.setRemark(newUser.getRemark());
        old.setRegion(newUser.getRegion());
        if (!StringUtils.empty(newUser.getHeadImgThumb())) {
            old.setHeadImgThumb(newUser.getHeadImgThumb());
        }

        if (!StringUtils.empty(newUser.getHeadImgOrignal())) {
            old.setHeadImgOrignal(newUser.getHeadImgOrignal());
        }
        old.setBindingID(newUser.getBindingID());
        // The platform is not copied onto the signed-in account's own record, because that value
        // is set locally in updateVersionAndPlatformInfo.
        if (!AccountManager.getInstance().getUsername().equals(newUser.getName())) {
            old.setmPlatform(newUser.getmPlatform());
        }
        old.setAppVer(newUser.getAppVer());
        old.setShowPhoneNumber("" + newUser.isShowPhoneNumber());
        if (null != newUser.getAkeyId()) old.setAkeyId(newUser.getAkeyId());
        old.setPasscodeSwitch(newUser.getPasscodeSwitch());
        old.setScreenShotPunish(newUser.isScreenShotPunish());
        // Department info is re-inflated only when the id changes, so the lookup is skipped on
        // unchanged records.
        if (old.getmDepartment() != newUser.getmDepartment()) {
            old.setmDepartment(newUser.getmDepartment());
            inflateUserDepartmentInfoAfterSetDepartmentId(old, true);
        }
        old.setmGroup(newUser.getmGroup());
        old.setmSortNumber(newUser.getmSortNumber());
        old.setUserStatus(newUser.getUserStatus());
        old.setDuty(newUser.getDuty());
        old.setLabel(newUser.getLabel());
        old.formatLabels();
        old.setPhone(newUser.getPhone());
        old.setWeChatNick(newUser.getWeChatNick());
        old.setEmailAddress(newUser.getEmailAddress());
        old.setThurayaId(newUser.getThurayaId());
        old.setBdsId(newUser.getBdsId());
        old.setWhatsAppId(newUser.getWhatsAppId());
        old.setNewGroup(newUser.getNewGroup());
        // If neither user has a role id, both get Role.DEFAULT; this also changes the newUser
        // argument.
        if (!TextUtils.isEmpty(newUser.getUser_role_id())) {
            old.setUser_role_id(newUser.getUser_role_id());
        } else if (TextUtils.isEmpty(old.getUser_role_id())) {
            newUser.setUser_role_id(Role.DEFAULT);
            old.setUser_role_id(newUser.getUser_role_id());
        }

        if (!TextUtils.isEmpty(newUser.accountStatus)) {
            old.setAccountStatus(newUser.accountStatus);
        }
        return 0;
    }


    /**
     * Returns -1 when the user or database is missing and 0 when no known column was given.
     * Otherwise it returns the result of the update or insert. Unknown column names are ignored.
     */
    public long updateSpecifiedCustomerServiceInDB(User u, String... columns) {
        if (u == null) {
            Log.w("UserManager", "updaate user failed,user is null");
            return -1;
        }
        if (dbHelper == null) {
            Log.w("UserManager", "updaate user failed,db is null,name:" + u.getName());
            return -1;
        }
        if (columns == null || columns.length == 0) {
            Log.w("UserManager", "column is empty,update user failed,u:" + u.getName());
            return 0;
        }
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i];
            if ("akey_assistant_name".equals(column)) {
                values.put("akey_assistant_name", u.getName());
            } else if ("akey_assistant_nickname".equals(column)) {
                values.put("akey_assistant_nickname", u.getNickName());
            }
            // A separate if chain, so the name or nickname branch above does not stop these
            // columns from being checked.
            if ("akey_assistant_remark".equals(column)) {
                values.put("akey_assistant_remark", u.getRemark());
            } else if ("akey_assistant_gender".equals(column)) {
                values.put("akey_assistant_gender", u.getGender());
            } else if ("akey_assistant_location".equals(column)) {
                values.put("akey_assistant_location", u.getRegion());
            } else if ("akey_assistant_avatar_url".equals(column)) {
                values.put("akey_assistant_avatar_url", u.getHeadImgOrignal());
            } else if ("akey_assistant_thumbnail_url".equals(column)) {
                values.put("akey_assistant_thumbnail_url", u.getHeadImgThumb());
            } else if ("akey_assistant_ver_code".equals(column)) {
                values.put("akey_assistant_ver_code", u.getVersionCode());
            }
        }
        if (values.size() == 0) {
            Log.w("UserManager", "update user:" + u.getName() + "'s nothing");
            return 0;
        }
        // The name is always written because it is the row key for the update and the stored key
        // on insert.
        if (!values.containsKey("akey_assistant_name")) {
            values.put("akey_assistant_name", u.getName());
        }
        // Updates the existing assistant row, or inserts a new one if this name is not already an
        // assistant.
        if (isAkeyAssistant(u.getName())) {
            return updateRows("akey_assistant", values,
                    "akey_assistant_name=?", new String[]{u.getName()});
        } else {
            return insert("akey_assistant", values);
        }
    }

    /**
     * The first call stores u itself, even if it is null. Later calls merge into the existing
     * object, so anything holding meUser sees the new values. A null u is ignored once meUser is
     * set.
     */
    public void updateUserMeInRam(User u) {
        if (meUser == null)
            meUser = u;
        else if (u != null) {
            Log.w("UserManager", "update user me in ram,old user hash:" + meUser.hashCode()
                    + ",new user hash:" + u.hashCode());
            updateOldUserByNewUser(meUser, u);
        }
    }

    public Akeychat.UserPublicSetResponse updateUserPublicInfo(User u, int fieldKey, ErrorInfoListener listener) {
        List<Integer> fields = new ArrayList<>();
        fields.add(fieldKey);
        return updateUserPublicInfo(u, fields, listener);
    }

    /**
     * Each value is cast to the type its key expects, so a wrong type throws ClassCastException.
     * Keys without a case are ignored, and an empty map sends an empty request.
     */
    public z<Akeychat.UserPublicSetResponse> updateUserPublicInfoWithRX(Map<Integer, Object> fields) {
        Akeychat.UserPublicSetRequest.Builder builder = Akeychat.UserPublicSetRequest.newBuilder();
        for (Map.Entry<Integer, Object> entry : fields.entrySet()) {
            switch (entry.getKey()) {
                // Nickname (4) and avatar (1) are refused here and must use their own calls, such
                // as the User-based updateUserPublicInfo.
                case 4:
                    throw new AKStrException("check-your-nickname-api");
                case 1:
                    throw new AKStrException("check-your-avatarUrl-api");
                case 2:
                    builder.setRemark((String) entry.getValue());
                    break;
                case 3:
                    builder.setRegion((String) entry.getValue());
                    break;
                case 6:
                    builder.setBindingId((String) entry.getValue());
                    break;
                case 7:
                    builder.setPublicKey((String) entry.getValue());
                    break;
                case 8:
                    // The value is ignored; the platform sent is always Android.
                    builder.setAppPlt(Akeychat.AppPlt.Android);
                    break;
                case 9:
                    builder.setAppVer((String) entry.getValue());
                    break;
                case 16:
                    builder.setShowPhoneSwitch((Boolean) entry.getValue());
                    break;
                case 17:
                    builder.setAkeyid((String) entry.getValue());
                    break;
                case 18:
                    builder.setPasscode((Boolean) entry.getValue());
                    break;
                case 19:
                    builder.setScreenshotPunish((Boolean) entry.getValue());
                    break;
                case 20:
                    builder.setDepartmentId((Long) entry.getValue());
                    break;
                case 21:
                    builder.setGroup((String) entry.getValue());
                    break;
                case 22:
                    builder.setDuty((String) entry.getValue());
                    break;
                case 23:
                    builder.setLabel((String) entry.getValue());
                    break;
                case 25:
                    builder.setWeixinNickname((String) entry.getValue());
                    break;
                case 24:
                    builder.setEmailAddress((String) entry.getValue());
                    break;
                case 33:
                    builder.setThurayaId((String) entry.getValue());
                    break;
                case 32:
                    builder.setBeidouId((String) entry.getValue());
                    break;
                case 34:
                    builder.setWhatsappId((String) entry.getValue());
                    break;

                case 35:
                    Akeychat.FriendScreenshotPunish friendScreenshotPunish = (Akeychat.FriendScreenshotPunish) entry.getValue();
                    // A friend with punishment turned on is also added to the read-only list under
                    // the same username. A friend with it off is only added to the main list.
                    if (friendScreenshotPunish.getValue()) {
                        builder.addFriendReadonlyScreenshotPunish(Akeychat.FriendReadonlyScreenshotPunish.newBuilder()
                                .setUsername(friendScreenshotPunish.getUsername())
                                .setValue(true)
                                .build());
                    }
                    builder.addFriendScreenshotPunish(friendScreenshotPunish);
                    break;
                case 36:
                    builder.addFriendReadonlyScreenshotPunish((Akeychat.FriendReadonlyScreenshotPunish) entry.getValue());
                    break;
            }
        }
        UserPublicInfoIq request = new UserPublicInfoIq(builder);
        return XMPPConnectionManager.ConnectionHolder.getInstance().sendIQWithRx(request)
                .map(stanza -> parsePublicSetResponse(stanza));
    }

    /**
     * 发送自己的版本和平台信息，检查是否与服务器上一致
     */
    public void updateVersionAndPlatformInfo() {
        ArrayList<Integer> updateList = new ArrayList<>();
        // meUser must already be set, or this throws NullPointerException.
        Log.w("UserManager", "current version:" + AccountManager.getInstance().getVersion() + ",user ver:" + meUser.getAppVer());
        if (!AccountManager.getInstance().getVersion().equals(meUser.getAppVer())) {
            //需要更新软件版本号
            updateList.add(Integer.valueOf(9));
            // The local copy is updated before the server confirms. If the queued request fails,
            // the next call will not detect the mismatch again.
            meUser.setAppVer(AccountManager.getInstance().getVersion());
            //need update
        }
        if (!"Android".equals(meUser.getmPlatform())) {
            updateList.add(Integer.valueOf(8));
            meUser.setmPlatform("Android");
            //need update
        }

        if (!updateList.isEmpty()) {
            Log.i("UserManager", "update user info:" + updateList.toString());
            // Keys 9 (app version) and 8 (platform) go through updateMyPublicInfo on the manager's
            // work queue instead of this thread.
            addUserManagerWork(() -> updateMyPublicInfo(updateList));
        }
    }

    /**
     * Only InstanceHolder creates this. userMap and hashNodes stay null here.
     */
    private UserManager() {
        contacters = new ConcurrentHashMap<String, User>();
        jidToName = new HashMap<String, String>();
        cachedUsersById = new SparseArray<User>();
    }

    private void reserved(String s) {
    }

    /**
     * Blocking call. Returns null if the user, connection or field list is missing, if sending
     * fails, on timeout, or on an error reply. Returns the server response on success.
     */
    public Akeychat.UserPublicSetResponse updateUserPublicInfo(User u, List<Integer> fields, ErrorInfoListener listener) {
        XMPPConnection conn = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (u != null && conn != null && fields != null && !fields.isEmpty()) {
            Akeychat.UserPublicSetRequest.Builder builder = Akeychat.UserPublicSetRequest.newBuilder();
            for (Integer fieldKey : fields) {
                switch (fieldKey) {
                    case 2:
                        builder.setRemark(u.getRemark());
                        break;
                    case 3:
                        builder.setRegion(u.getRegion());
                        break;
                    case 1:
                        builder.setPhotoOriginalUrl(u.getHeadImgOrignal());
                        builder.setPhotoThumbUrl(u.getHeadImgThumb());
                        break;
                    case 4:
                        builder.setNickname(u.getNickName());
                        // Only exact Female or Male strings set the sex. Any other value leaves it
                        // unset.
                        String gender = u.getGender();
                        if (Akeychat.Sex.Female.toString().equals(gender)) {
                            builder.setSex(Akeychat.Sex.Female);
                        } else if (Akeychat.Sex.Male.toString().equals(gender)) {
                            builder.setSex(Akeychat.Sex.Male);
                        }
                        break;
                    case 6:
                        builder.setBindingId(u.getBindingID());
                        break;
                    case 8:
                        builder.setAppPlt(Akeychat.AppPlt.Android);
                        break;
                    case 9:
                        builder.setAppVer(u.getAppVer());
                        break;
                    case 16:
                        builder.setShowPhoneSwitch(u.isShowPhoneNumber());
                        break;
                    case 17:
                        builder.setAkeyid(u.getAkeyId());
                        break;
                    case 18:
                        builder.setPasscode(u.getPasscodeSwitch());
                        break;
                    case 19:
                        builder.setScreenshotPunish(u.isScreenShotPunish());
                        break;
                    case 20:
                        builder.setDepartmentId(u.getmDepartment());
                        break;
                    case 21:
                        builder.setGroup(u.getmGroup());
                        break;
                    case 22:
                        builder.setDuty(u.getDuty());
                        break;
                    case 25:
                        builder.setWeixinNickname(u.getWeChatNick());
                        break;
                    case 24:
                        builder.setEmailAddress(u.getEmailAddress());
                        break;
                    case 33:
                        builder.setThurayaId(u.getThurayaId());
                        break;
                    case 32:
                        builder.setBeidouId(u.getBdsId());
                        break;
                    case 34:
                        builder.setWhatsappId(u.getWhatsAppId());
                        break;

                }
            }
            UserPublicInfoIq updateInfoIq = new UserPublicInfoIq(builder);
            // The collector is created before sending so a fast reply cannot arrive before
            // anything listens for it.
            StanzaCollector collector = conn.createStanzaCollector(
                    new StanzaIdFilter(updateInfoIq.getStanzaId()));
            try {
                conn.sendStanza(updateInfoIq);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("UserManager", "encounter exception(fail) when update info ");
                return null;
            }
            IQ result = null;
            try {
                // Waits up to Smack's default reply timeout. A null result means no reply arrived
                // in time.
                result = (IQ) collector.nextResult(
                        SmackConfiguration.getDefaultReplyTimeout());
                UserPublicInfoIq response = (UserPublicInfoIq) result;
                collector.cancel();
                if (response == null) {
                    Log.w("UserManager", "response is null when  set public-info result");
                } else {
                    if (response.getError() != null) {
                        Log.w("UserManager", "encounter exception (err code) when set public-info:" + response.getError().toString());
                        return null;
                    }
                    if (response.getUserPublicSetResponse() != null) {
                        return response.getUserPublicSetResponse();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("UserManager", "encounter exception(fail) when u-info");
                // A reply that is not a UserPublicInfoIq carries an error payload. Its return_code
                // and description go to the listener. A null listener or bad JSON only gets logged
                // by the inner catch.
                if (e instanceof ClassCastException) {
                    try {
                        String errorXml = result.getChildElementXML().toString();
                        JSONObject errInfo = JSON.parseObject(ErrorTextParser.parseErrorText(errorXml));
                        listener.setErrorInfo(errInfo.getInteger("return_code"), errInfo.getString("description"));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    public static AkeyIqCallback getIQFromTo(String sendTo) {
        String serverDomain;
        if (TextUtils.isEmpty(sendTo) || !sendTo.contains("@") || sendTo.split("@").length <= 1) {
            serverDomain = AccountManager.getInstance().getServer().getXmppDomain();
        } else {
            serverDomain = sendTo.split("@")[1];
        }

        DomainBareJid domain = getDomainJid(serverDomain);
        BareJid from = getMyJid();

        return new AkeyIqCallback(from, domain);
    }

    /**
     * @param isQueryIfNotFound if true, falls back to getUserByName when not found in ram
     */
    public User getUserInfoByName(String userID, boolean isQueryIfNotFound, boolean searchIfNotGot) {
        // Lookup order: the contacts cache, then the signed-in user, then strangers (searching
        // remotely if searchIfNotGot is set), then getUserByName only if isQueryIfNotFound is set.
        if (userID == null)
            return null;

        User contact = null;
        if (contacters != null) {
            contact = contacters.get(userID);
        }
        if (contact != null)
            return contact;
        if (AccountManager.getInstance().getUsername().equals(userID)) {
            return getUserMe();
        }
        contact = getOneStrangerByName(userID, searchIfNotGot);
        if (contact != null)
            return contact;

        if (isQueryIfNotFound) {
            contact = getUserByName(userID, true);
        }
        return contact;
    }

    class PresenceListener implements PresenceEventListener{

        @Override
        public void presenceAvailable(FullJid jid, Presence presence) {
            if (jid == null) {
                Log.w("UserManager", "address is null");
                return;
            }
            BareJid bareJid = jid.asBareJid();
            // Presence from conference domains is ignored, so room occupants are not tracked as
            // user resources.
            if(jid.getDomain().toString().startsWith("conference.")){
                return;
            }
            // Presence whose status is "feedback" is dropped and not counted as online.
            if("feedback".equals(presence.getStatus())){
                Log.i("UserManager", "presenceAvailable " + presence.getStatus() + ",drop online");
                return;
            }
            // Only full JIDs with a resource are recorded. The same resource announced twice is
            // stored twice, and a later unavailable removes one copy.
            if(jid.hasResource()){
                ArrayList<Resourcepart> resources = resourcesByJid.get(bareJid);
                if(resources == null){
                    resources = new ArrayList<>();
                    resourcesByJid.put(bareJid, resources);
                }
                resources.add(jid.getResourceOrEmpty());
                EventBusUtils.sendEvent(new PresenceChangedEvent(bareJid));
            }
            Log.i("UserManager", "check available:" + jid + ",get domain:" + jid.getDomain());
        }

        @Override
        public void presenceError(Jid jid, Presence presence) {
            Log.i("UserManager", "check error:" + jid);
        }

        @Override
        public void presenceSubscribed(BareJid jid, Presence presence) {
            Log.i("UserManager", "check subscribed:" + jid);
        }

        @Override
        public void presenceUnavailable(FullJid jid, Presence presence) {
            // No null check here, unlike presenceAvailable. An event is sent only if this bare JID
            // was seen online before.
            BareJid bareJid = jid.asBareJid();
            ArrayList<Resourcepart> resources = resourcesByJid.get(bareJid);
            if(resources != null){
                resources.remove(jid.getResourceOrEmpty());
                EventBusUtils.sendEvent(new PresenceChangedEvent(bareJid));
            }
            Log.i("UserManager", "check unavailable:" + jid);
        }

        @Override
        public void presenceUnsubscribed(BareJid jid, Presence presence) {
            Log.i("UserManager", "check un subscribed:" + jid);
        }

    }

    /**
     * The JVM initializes the holder class once, on first access, so the singleton is created
     * lazily without explicit locking.
     */
    static class InstanceHolder {
        final static UserManager INSTANCE = new UserManager();
    }
}
