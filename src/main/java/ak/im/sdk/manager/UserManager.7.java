package ak.im.sdk.manager;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.Notice;
import ak.im.module.Role;
import ak.im.module.TempSaveMessage;
import ak.im.module.User;
import ak.im.uitls.GsonUtil;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import android.content.ContentValues;
import android.text.TextUtils;
import android.util.SparseArray;
import app.event.ForbiddenEvent;
import app.event.UserRemovedEvent;
import app.ids.AppContextHolder;
import app.ids.StringRes;
import app.listener.UserSelectListener;
import app.xmpp.iq.UserExpPropertiesSetIQ;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import fc.z;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.pjsip.pjsua2.app.VoIpManager;

public class UserManager {
    private static final String[] CONTACT_PROJECTION = new String[]{"display_name", "data1"};

    private Map<String, User> userMap;
    public ArrayList<UserSelectListener> userSelectListeners;
    z<Akeychat.OpBaseResult> addFriendRequest;

    private User meUser = null;
    private ConcurrentHashMap<String, User> contacters = null;

    private List<User> selectedUsers = null;
    private ArrayList<Object> selectedUsers2;

    private Map<String, String> jidToName = null;

    public void removeFriendFromRoster(String jid) throws XMPPException {
        Roster roster = Roster.getInstanceFor(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection());
        if (roster == null) {
            Log.w("UserManager","roster is null");
            return;
        }
        RosterEntry entry;
        try {
            entry = roster.getEntry(JidCreate.bareFrom(jid));
            if (entry != null)
                roster.removeEntry(entry);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        } catch (SmackException.NotLoggedInException e) {
            e.printStackTrace();
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Local cleanup runs even when roster removal failed, because those exceptions are caught
        // above. An absent roster returns early and skips it.
        String key = getUserNameByJid(jid);

        //删除用户和集合中的key
        removeOrgNode(key);
        // contacters is keyed by user name, not JID.
        contacters.remove(key);
    }

    public void removeOneStrangerFromRam(String name){
        if (TextUtils.isEmpty(name)){
            Log.w("UserManager","user name is empty,do not delete stranger");
            return;
        }
        SparseArray<User> strangerses = getUsersById();
        // Strangers are keyed by name.hashCode(), so the same key must be used where they are
        // added.
        strangerses.delete(name.hashCode());
    }

    public void removeSelectedUser(Object obj) {
        if (selectedUsers2 != null && obj != null) {
            // Removal by equals is tried first. If nothing matched, the first element with the
            // same name is removed. Groups compare by simple name, users and group users by name.
            // Elements must be User, GroupUser or Group.
            if (selectedUsers2.remove(obj)) return;
            int len = selectedUsers2.size();
            String name = obj instanceof User ? ((User) obj).getName() : obj instanceof GroupUser ? ((GroupUser) obj).getName() : ((Group) obj).getSimpleName();
            for (int i = 0; i < len; i++) {
                Object tobj = selectedUsers2.get(i);
                String rname = tobj instanceof Group ? ((Group) tobj).getSimpleName() : tobj instanceof GroupUser ? ((GroupUser) tobj).getName() : ((User) tobj).getName();
                if (rname.equals(name)) {
                    selectedUsers2.remove(i);
                    return;
                }
            }
        }
    }

    public void removeUserFromRAM(String uJid) {
        if (uJid == null) {
            return;
        }
        String name = getUserNameByJid(uJid);
        //删除用户和集合中的key
        removeOrgNode(name);
        // The org node is removed even before contacters exists. The draft map is keyed by full
        // JID, while contacters uses the name.
        if (contacters == null) return;
        Map<String, CharSequence> saveMap = TempSaveMessage.getInstance().getTempSaveMapList();
        if (saveMap != null) {
            saveMap.remove(uJid);
        }
        contacters.remove(name);
    }

    public z<Akeychat.OpBaseResult> requestAutoAddFriend(String name, String msg, String srcType) {
        Log.i("UserManager", "check auto add friend,add user:" + name);
        // Each call replaces the stored addFriendRequest with a new one for this user.
        addFriendRequest = z.create(emitter -> sendAddUserRequest(name, msg, srcType, emitter));
        return addFriendRequest;

    }

    public void safeDeleteAFriend(User friend) {
        if (friend == null) {
            Log.w("UserManager", "user not exist in list,delete user encounter error");
            return;
        }
        // The friend's data is first kept as a stranger in RAM and DB, before local contact data,
        // notifications and chat history are removed.
        UserManager.getInstance().addOrUpdateStrangerInRamAndDB(friend);
        String jid = friend.getJID();
        String name = friend.getName();
        NoticeManager.getInstance().clearIMMessageNotify(name);
        getInstance().delUserLocal(name);
        MessageManager.getInstance().delChatHisByName(jid);
        // If an unstable chat is owned between me and this friend, all unstable messages are
        // deleted, not just this friend's.
        if (UnstableChatManager.getIntance().getUnstableChatOwner(getInstance().getUserMe().getJID(), jid) != null) {
            NoticeManager.getInstance().clearUnstableMessageNotify();
            UnstableChatManager.getIntance().deleteAllUnstableMessage();
        }
        Map<String, CharSequence> saveMap = TempSaveMessage.getInstance().getTempSaveMapList();
        if (saveMap != null) {
            saveMap.remove(jid);
        }

        RosterEntry entry = XMPPConnectionManager.ConnectionHolder.getInstance().getRoster().getEntry(getBareJid(jid));
        // The user is removed from RAM and UserRemovedEvent is sent only when a roster entry still
        // exists and contactersContainsKey(jid) holds. Otherwise this is logged as a rejected
        // request.
        boolean flag = true;
        if (entry == null) {
            flag = false;
        } else {
            if (contactersContainsKey(jid)) {
                flag = true;
            } else {
                flag = false;
            }
        }
        if (flag) {
            List<Notice> list = NoticeManager.getInstance().getNoticeByWith(jid);
            boolean containSend = false;
            if (list != null && list.size() > 0) {
                // Only the first notice returned for this JID is checked. A "wait_accept" status
                // there triggers a notice refresh broadcast.
                if ("wait_accept".equals(list.get(0).getStatus())) {
                    containSend = true;
                }
            }
            if (containSend) {
                AppContextHolder.sendRefreshNoticeBroadcast();
            }
            removeUserFromRAM(friend.getJID());
            EventBusUtils.sendEvent(new UserRemovedEvent(friend));
            Log.i("UserManager", "remove : " + jid);
        } else {
            Log.i("UserManager", "here reject(ed) jid:" + jid);
        }
        // VoIP cleanup and roster removal run in both branches. Roster removal comes last, and its
        // failure is only logged.
        VoIpManager.getInstance().handleUserDelete(friend);
        try {
            removeFriendFromRoster(jid);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "remove error");
        }
    }

    /**
     * This runs on the caller's thread and writes the user into the assistant columns.
     */
    public long saveOrUpdateCustomerServiceInDBWithoutWorker (User customerService){

        return updateSpecifiedCustomerServiceInDB(customerService,
                "akey_assistant_name", "akey_assistant_nickname",
                "akey_assistant_remark", "akey_assistant_gender",
                "akey_assistant_location", "akey_assistant_avatar_url",
                "akey_assistant_ver_code", "akey_assistant_thumbnail_url");
    }

    public long saveOrUpdateUserInDBWithoutWorker(User user) {
        return updateUserColumns(user, getUserColumns());
    }

    public void saveOrUpdateUserInfoInDBWithWorker(final User user) {
        // The save is queued on the user manager worker and does not block the caller.
        addUserManagerWork(() -> saveOrUpdateUser(user));
    }

    /**
     * 将陌生人信息保存到数据库
     *
     * @param user 陌生人信息
     */
    public void saveStrangerIntoDB(final User user) {
        // A null user is rejected before any work is queued.
        if (user == null) {
            Log.w("UserManager", "save user to local failed for null user");
            return;
        }
        addUserManagerWork(() -> saveStrangerAndLog(user));
    }

    public void sendSubscribe(Presence.Type type, String destJid) throws XMPPException {
        Presence presence = new Presence(type);
        try {
            presence.setTo(JidCreate.bareFrom(destJid));
            XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().sendStanza(presence);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void sendSubscribeWithResponse(String destJid) throws Exception {
        org.jivesoftware.smack.packet.Presence presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.subscribed);
        presence.setTo(JidCreate.bareFrom(destJid));
        // This accepts the peer's request first. Only if the server acknowledges does it subscribe
        // back. Otherwise a ForbiddenEvent is posted and no subscribe is sent.
        if (XMPPConnectionManager.ConnectionHolder.getInstance().sendPresenceWithResponse(presence)) {
            presence = new Presence(Presence.Type.subscribe);
            presence.setTo(JidCreate.bareFrom(destJid));
            XMPPConnectionManager.ConnectionHolder.getInstance().sendPresence(presence);
        } else {
            EventBusUtils.sendEvent(new ForbiddenEvent());
        }
    }


    public String setMyPropertiesToServer(String propertiesName) {
        if (TextUtils.isEmpty(propertiesName)) {
            Log.w("UserManager", "illegal key:" + propertiesName);
            return "empty key";
        }
        JSONObject jsonObject = new JSONObject();
        if ("publicSwitch".equals(propertiesName)) {
            // Boolean switches are sent as "on" or "off".
            String value = AppConfigManager.getInstance().getPublicSwitch() ? "on" : "off";
            jsonObject.put(propertiesName, value);
        } else if ("showReceiptsLabel".equals(propertiesName)) {
            String value = AppConfigManager.getInstance().getPrivacyShowSwitch() ? "on" : "off";
            jsonObject.put(propertiesName, value);
        } else if ("sendDestroyReceipts".equals(propertiesName)) {
            String value = AppConfigManager.getInstance().getPrivacyDestroySwitch() ? "on" : "off";
            jsonObject.put(propertiesName, value);
        } else if ("sendRecvReadReceipts".equals(propertiesName)) {
            String value = AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch() ? "on" : "off";
            jsonObject.put(propertiesName, value);
        } else if ("secModeSwitchHidden".equals(propertiesName)) {
            String value = AppConfigManager.getInstance().isSecModeSwitchHide() ? "on" : "off";
            jsonObject.put(propertiesName, value);
        } else if ("securityModeAutoClose".equals(propertiesName)) {
            String value = AppConfigManager.getInstance().isSecurityAutoClose() ? "on" : "off";
            jsonObject.put(propertiesName, value);
        } else if ("appLock".equals(propertiesName)) {
            // Lock mode 0 maps to "ABKey", 1 to "pattern" and any other value to "close". The
            // pattern code is always sent along with it.
            int type = AppConfigManager.getInstance().getLockMode();
            String value = "close";
            if (type == 0) {
                value = "ABKey";
            } else if (1 == type) {
                value = "pattern";
            }
            jsonObject.put(propertiesName, value);
            jsonObject.put("appLockPattern", AppConfigManager.getInstance().getPatternUnlockCode());
        } else if ("appLockPattern".equals(propertiesName)) {
            // 手势密码随 appLock 一起上传，此处不单独设置
        } else if ("autoScanABKey".equals(propertiesName)) {
            String value = AppConfigManager.getInstance().isScanABKey() ? "on" : "off";
            jsonObject.put(propertiesName, value);
        } else if ("close_push_when_desktop_active".equals(propertiesName)) {
            // The key sent differs from the property name. true is sent as "close" and false as
            // "open".
            String value = AppConfigManager.getInstance().isClosePushWhenDesktopActive() ? "close" : "open";
            jsonObject.put("closePushWhenDesktopActive", value);
        }
        return sendMyPrivateInfo(jsonObject);
    }

    public String setPrivateProperty(String key, long value) {
        JSONObject object = new JSONObject();
        // The count is sent as a string, e.g. 5 becomes "5". Local keys are renamed to the
        // server's keys. An unknown key returns "unkown" without sending anything.
        String value2 = value + "";
        if ("no_shot_count".equals(key)) {
            object.put("noshot_count", value2);
        } else if ("remoute_destroy_count".equals(key)) {
            object.put("remote_destroy_count", value2);
        } else if ("unstable_count".equals(key)) {
            object.put("unstable_session_count", value2);
        } else if ("sip_count".equals(key)) {
            object.put("sip_count", value2);
        } else {
            Log.w("UserManager", "pls check your property key,tks");
            return "unkown";
        }
        return sendMyPrivateInfo(object);
    }

    public void setSelectedUsers(List<User> selectedUsers) {
        new ArrayList<>();
        this.selectedUsers = selectedUsers;
    }

    /**
     * Returns "success" only when the server confirms. It returns null for a null object or an
     * unmatched failure, and error or resource text otherwise. Callers compare against "success".
     */
    public String setUserExtendProperties(JSONObject object) {
        if (object == null) {
            Log.w("UserManager", "invalid properties name send sw failed");
            return null;
        }
        UserExpPropertiesSetIQ iq = new UserExpPropertiesSetIQ(object);

        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w("UserManager", "connection is null set ex-properties failed");
            return StringUtils.getStrByResId(StringRes.net_err_op_failed);
        }
        //开始发包，并且接收结果
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        Stanza result = null;
        try {
            connection.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when ex-set properties ");
            return StringUtils.getStrByResId(StringRes.net_err_op_failed);
        }
        UserExpPropertiesSetIQ iq2;
        try {
            //等待并取结果
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            iq2 = (UserExpPropertiesSetIQ) result;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when set ex-properties result");
            // An error reply is not a UserExpPropertiesSetIQ, so it fails this cast. Its XMPP
            // error condition is then read to choose the message returned.
            if (e instanceof ClassCastException) {
                org.jivesoftware.smack.packet.IQ iqError = (IQ) result;
                if (iqError.getError().getCondition() == XMPPError.Condition.internal_server_error) {
                    String conditionText = iqError.getError().getConditionText();//解析出错误原因
                    Log.w("UserManager", "query user ex pro text:" + conditionText);
                    return conditionText;
                } else if (iqError.getError().getCondition() == XMPPError.Condition.jid_malformed) {
                    return StringUtils.getStrByResId(StringRes.server_error_try_later);
                }
            }
            return null;
        }
        if (iq2 == null) {
            Log.w("UserManager", "response is null when  set ex-properties result");
            return StringUtils.getStrByResId(StringRes.net_err_op_failed);
        }
        if (iq2.getError() != null) {
            Log.w("UserManager", "encounter excp (err code) when  set ex-properties:" + iq2.getError().toString());
            return iq2.getError().toString();
        }
        if (iq2.isSuccess()) {
            // The private-info sync version is stored only after a confirmed success.
            SyncManager.getSingleton().updateSyncInfo("my_private_info", iq2.getVersionCode());
            return "success";
        } else {
            return StringUtils.getStrByResId(StringRes.unkown_error);
        }

    }

    public void setUserMe(User user) {
        // A user without a nickname or JID is never stored as me.
        if (user == null || user.userNickNameIsempty() || user.getJID() == null) {
            Log.w("UserManager", "Invalid user, can not put into local db");
            return;
        }
        // The first valid user becomes meUser, with the default role if none is set. Later calls
        // merge into the existing meUser instance.
        if (meUser == null) {
            if (TextUtils.isEmpty(user.getUser_role_id())) {
                user.setUser_role_id(Role.DEFAULT);
            }
            meUser = user;
        } else {
            updateOldUserByNewUser(meUser, user);
        }

        ContentValues contentValues = new ContentValues();
        // Nullable fields are written only when present, so an update does not blank stored
        // values.
        if (user.getName() != null) {
            contentValues.put("my_info_name", user.getName());
        }
        // A negative version code is not written.
        if (user.getVersionCode() >= 0) {
            contentValues.put("my_info_ver_code", Long.valueOf(user.getVersionCode()));
        }
        if (user.getNickName() != null) {
            contentValues.put("my_info_nickname", user.getNickName());
        }
        if (user.getGender() != null) {
            contentValues.put("my_info_gender", user.getGender());
        }
        if (user.getRemark() != null) {
            contentValues.put("my_info_remark", user.getRemark());
        }
        if (user.getRegion() != null) {
            contentValues.put("my_info_location", user.getRegion());
        }
        if (user.getHeadImgThumb() != null) {
            contentValues.put("my_info_thumbnail_url", user.getHeadImgThumb());
        }
        if (user.getHeadImgOrignal() != null) {
            contentValues.put("my_info_avatar_url", user.getHeadImgOrignal());
        }
        if (user.getBindingID() != null) {
            contentValues.put("my_info_bindingid", user.getBindingID());
        }
        if (user.getPublicKey() != null) {
            contentValues.put("my_info_publickey", user.getPublicKey());
        }
        contentValues.put("my_info_platform", "Android");
        if (user.getAppVer() != null) {
            contentValues.put("my_info_app_ver", user.getAppVer());
        }

        contentValues.put("my_info_show_phone_switch", Boolean.toString(user.isShowPhoneNumber()));
        if (user.getAkeyId() != null) {
            contentValues.put("my_info_akey_id", user.getAkeyId());
        }
        contentValues.put("my_info_passcode", Boolean.toString(user.getPasscodeSwitch()));
        contentValues.put("my_info_screenshot_punish", Boolean.toString(user.isScreenShotPunish()));

        contentValues.put("my_info_department", Long.valueOf(user.getmDepartment()));
        contentValues.put("my_info_group", user.getmGroup());
        contentValues.put("my_info_sort_number", Float.valueOf(user.getmSortNumber()));
        contentValues.put("duty", user.getDuty());
        contentValues.put("label", user.getLabel());
        //联系方式相关字段
        contentValues.put("phone", user.getPhone());
        contentValues.put("mimo_wechat", user.getWeChatNick());
        contentValues.put("mimo_email", user.getEmailAddress());
        contentValues.put("mimo_thuraya", user.getThurayaId());
        contentValues.put("mimo_bd", user.getBdsId());
        contentValues.put("mimo_whatsapp", user.getWhatsAppId());
        contentValues.put("new_group", GsonUtil.akGson().toJson(user.getNewGroup()));
        //拼音相关字段
        if (user.getNamepy() != null) {
            contentValues.put("my_info_namepy", user.getNamepy());
        }
        if (user.getNameFirstChar() != null) {
            contentValues.put("my_info_namefirstchar", user.getNameFirstChar());
        }
        if (user.getSortLetters() != null) {
            contentValues.put("my_info_sortletters", user.getSortLetters());
        }
        if (user.getUser_role_id() != null) {
            contentValues.put("my_info_role", user.getUser_role_id());
        }
        // Friend lists are stored comma-joined, e.g. ["a", "b"] becomes "a,b".
        contentValues.put("my_info_f_friend_list", TextUtils.join(",", user.getfFriendList()));
        contentValues.put("my_info_f_no_read_friend_list", TextUtils.join(",", user.getfRFriendList()));
        // An existing row for this name is updated. Otherwise a new my_info row is inserted.
        if (isMyInfo(user.getName())) {
            Log.d("UserManager", "my info update");
            updateRows("my_info",
                    contentValues, "my_info_name=?",
                    new String[]{user.getName()});
        } else {

            Log.d("UserManager", "my info insert");
            insert("my_info", contentValues);
        }
        String str = user.toString();
        Log.w("UserManager", "set user me: " + (TextUtils.isEmpty(str) ? "" : str));
    }

    public boolean setUserRemarkNickName(String name, String newRemarkName) {
        Log.i("UserManager", "setRemarkNickName IN > jid :" + name + " newname remark :" + newRemarkName);
        // An empty string is accepted as a remark; only null is rejected.
        if (StringUtils.empty(name) || newRemarkName == null) {
            return false;
        }
        if (contactersContainsKey(name)) {
            User user = getUserIncontacters(name);
            if (user != null) {
                JSONObject object = new JSONObject();
                // When StringUtils.isContainsSplicer is true for the name, the JID is sent as
                // "name" instead.
                object.put("name", StringUtils.isContainsSplicer(user.getName()) ? user.getJID() : user.getName());
                object.put("alias", newRemarkName);

                // The remark changes in RAM only after the server reports success. It is not saved
                // to the DB here.
                if ("success".equals(setUserExtendProperties(object))) {
                    user.setRemarkNickName(newRemarkName);
                } else {
                    return false;
                }
                return true;
            } else {
                Log.i("UserManager", "user is null");
            }
        }
        Log.i("UserManager", "NO THIS FRIEND");
        return false;
    }

    public void stickFriendSessionAsync(String name, long createTime) {
        // The lookup runs on the user manager worker. The Rx variant below delivers its result
        // through the emitter instead.
        addUserManagerWork(() -> queryLocalUser(name, createTime));
    }

    public z<Integer> stickFriendSessionWithRx(String name, long createTime) {
        z<Integer> obsBool = z.create(emitter -> queryLocalUserObservable(name, createTime, emitter));
        return obsBool;
    }

    public void unregisterUserSelectListener(UserSelectListener user) {
        if (userSelectListeners == null) return;
        userSelectListeners.remove(user);
    }

    /**
     * 更新用户备注名称,仅保存在本地数据库
     *
     * @param user 被更改的用户
     */
    public long updateContactAlias(User user) {
        ContentValues values = new ContentValues();
        values.put("alias", user.getRemarkNickName());
        values.put("contact_namepy", user.getNamepy());
        values.put("contact_namefirstchar", user.getNameFirstChar());
        values.put("contact_sortletters", user.getSortLetters());
        values.put("contact_namecode", user.getNamecode());
        return updateRows("contacts", values, "contact_name=?", new String[]{user.getName()});
    }

    public long updateContactPushStatus(User user) {
        ContentValues values = new ContentValues();
        // Push status is stored as text, e.g. 1 becomes "1".
        values.put("push_status", user.getPushStatus() + "");
        return updateRows("contacts", values, "contact_name=?", new String[]{user.getName()});
    }
}
