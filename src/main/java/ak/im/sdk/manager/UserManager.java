/*
 * Caches and persists the users this client knows: friends in a concurrent map keyed by username,
 * strangers in a SparseArray keyed by the username's hashCode, the signed-in account in meUser,
 * and one OrgNode per user for the organization view. Rows of the contacts, strangers, my_info and
 * akey_assistant tables, and protobuf sync or search replies, are merged into the same cached User
 * instances. Server calls use the XMPP connection, either blocking on a StanzaCollector matched by
 * stanza id or wrapped in RxJava Observables. Most writes are queued on MessageManager's DB
 * handler, and a roster presence listener tracks each bare JID's online resources.
 */
package ak.im.sdk.manager;

import ak.db.DbHelper;
import ak.im.module.OrgDepBean;
import ak.im.module.OrgNode;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.uitls.GsonUtil;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import com.asim.protobuf.Akeychat;
import com.google.gson.reflect.TypeToken;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ByteString;
import event.NamedEvent;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import listener.UserSelectListener;
import org.jivesoftware.smack.roster.PresenceEventListener;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.parts.Resourcepart;
import ak.im.module.IQException;
import ak.im.module.Server;
import androidx.annotation.Nullable;
import common.StringHelper;
import app.xmpp.iq.IQFromTo;
import app.xmpp.iq.GetApprovalListIQ;
import app.xmpp.iq.PublicUserDepartmentIq;
import app.xmpp.iq.PublicUserIq;
import app.xmpp.iq.UserStatusQuery;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import app.ids.StringRes;
import ak.db.DatabaseHelper;
import ak.im.module.AKStrException;
import ak.im.module.ChatMessage;
import ak.im.module.GroupUser;
import im.utils.HttpURLTools;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import display.UserDisplayUtils;
import java.util.concurrent.TimeUnit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import okhttp3.OkHttpClient;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.roster.Roster;
import retrofit2.Retrofit;
import api.UserNameApi;
import app.xmpp.iq.UserPropertiesSetIQ;
import app.xmpp.iq.AddFriendIQ;
import app.xmpp.iq.UserPublicInfoIq;
import app.xmpp.iq.ErrorTextParser;
import ak.im.callback.Action;
import ak.im.module.Role;
import im.utils.OrgComparator;
import im.utils.PinyinComparator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import codec.Base64Codec;
import io.reactivex.Flowable;
import java.util.Collections;
import app.xmpp.iq.UserBasicIQ;
import ak.im.module.Group;
import app.ids.AppContextHolder;
import ak.im.sdk.manager.SecurityPhoneManager;
import ak.im.module.AddressBookInfo;
import im.utils.DateUtils;
import android.content.ContentResolver;
import app.event.FriendAddedEvent;
import app.event.TextPayload;
import app.event.UserRemovedEvent;
import java.util.Collection;
import org.jivesoftware.smack.roster.RosterEntry;
import app.xmpp.iq.AsimIdSearchIQ;
import app.xmpp.iq.FriendInfo;
import app.xmpp.iq.FriendKeyBundleQueryIq;
import app.xmpp.iq.PublicUserQueryIQ;
import app.xmpp.iq.SimpleUserInfoIq;
import app.xmpp.iq.UserSearchIq;
import ak.im.module.Notice;
import ak.im.module.TempSaveMessage;
import app.event.ForbiddenEvent;
import listener.UserSelectListener;
import app.xmpp.iq.UserExpPropertiesSetIQ;
import org.jivesoftware.smack.SmackException;
import org.pjsip.pjsua2.app.VoIpManager;
import android.provider.ContactsContract.CommonDataKinds;
import app.event.PresenceChangedEvent;
import org.jxmpp.jid.FullJid;
import errors.ErrorInfoListener;

/**
 * Holds the signed-in user's contacts, strangers, organization tree nodes and selection state,
 * backed by the contacts, strangers, akey_assistant and my_info tables of DbHelper.
 *
 * Holds the contacts, the own user, org-tree nodes and per-JID online resources, and turns server
 * sync messages into User objects.
 *
 * Keeps this account's profile, cached contacts and the online resources seen for each bare JID,
 * and builds the public-info requests sent to the server. There is one instance, reached through
 * InstanceHolder.
 */
public class UserManager {
    private static final String TAG = "UserManager";

    /**
     * Static, so every instance shares it. initDbhelper sets it, and getDbHelper fetches it again
     * from DbHelper.getDataBaseHelper when it is null. updateRows, insert, updateUserColumns,
     * deleteLocalUsers, batchSaveStrangerWithoutWorker and updateSpecifiedCustomerServiceInDB test
     * the field itself. While it is null they skip the write and return -1 or nothing, instead of
     * fetching a helper. Reads go through getDbHelper and fetch it again. destroy closes it and
     * sets it back to null.
     */
    private static DbHelper dbHelper = null;
    /**
     * 当前登录用户
     */
    private User meUser = null;

    /**
     * Self entry that getPrivateCloud builds once, from the current username and the ak_cloud
     * string, with every organization field cleared. destroy does not reset it, so it keeps the
     * username seen on the first call.
     */
    private User cachedUser = null;

    /**
     * Friends keyed by username; users of another server carry a "#serverId" suffix (see
     * getUserNameByJid). It also holds the "customerservice" entry and can hold "operator", which
     * the count and list helpers subtract or skip. The constructor creates it and destroy sets it
     * to null. Most readers treat null as empty, and getUserIncontacters replaces a null map with
     * a new empty one.
     */
    private ConcurrentHashMap<String, User> contacters = null;

    /**
     * The list passed to setSelectedUsers, returned as the same reference by getSelectedUsers;
     * clearSelectedUsers sets it to null.
     */
    private List<User> selectedUsers = null;
    //ramUsers中只能是陌生人的map，key为user name 的hash code
    private SparseArray<User> ramUsers = null;
    //临时对像的map，key为user name 的hash code
    private SparseArray<User> tempUsers = new SparseArray<>();

    /**
     * One node per user, keyed by username and created lazily by addUserToOrgTree. mParentId holds
     * a department id, or "0" for the root. getChildNodes scans it for children, removeOrgNode
     * also looks up parent ids in it, and getAllOrgList sorts its values for display.
     */
    private ConcurrentMap<String, OrgNode> orgNodeMap;
    /*根据组织构架生成的导航数据*/
    ArrayList<OrgNode> letterNodes;

    /**
     * These lists and letterNodes are recreated on every getAllOrgList call and filled by
     * classifyOrgNode. They are package-visible, so other code that reads them sees the lists from
     * the latest call.
     */
    ArrayList<OrgNode> departmentNodes;
    ArrayList<OrgNode> hashNodes;

    /**
     * Filled by registerUserSelectListener. The list is created on the first registration and is
     * null until then, so getUserSelectListeners can return null.
     */
    public ArrayList<UserSelectListener> userSelectListeners;

    /**
     * Mixed selection of User, GroupUser and Group objects. isUserSelected and removeSelectedUser
     * compare entries by name (a Group by its simple name). addSelectedUserIntoList only rejects
     * an entry equal to one already present.
     */
    private ArrayList<Object> selectedUsers2;
    /**
     * The last request built by requestAutoAddFriend. checkRequestAddFriend subscribes to it once
     * the account is online, and clearAutoAddFriendRequest sets it back to null.
     */
    Observable<Akeychat.OpBaseResult> addFriendRequest;

    /**
     * Despite its name, maps a normalized phone number to the display name from the device's
     * contacts. initPhoneContacts fills it and getPhoneContacters returns it.
     */
    private Map<String, String> jidToName = null;

    /**
     * Read by getUserIn_unsubscribe_contacters_cahe with the hashCode of the username derived from
     * a JID. The constructor creates it empty.
     */
    private SparseArray<User> cachedUsersById = null;
    /**
     * initPhoneContacts reads the cursor by position, so index 0 must stay the display name and
     * index 1 the number.
     */
    private final static String[] CONTACT_PROJECTION = new String[]{
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
    };
    /**
     * Online resources per bare JID. PresenceListener adds and removes them; getAvailablePlatform
     * and isDesktopOnLine read them. A JID whose resources have all gone offline keeps an empty
     * list, and both readers treat that as offline.
     */
    private ArrayMap<BareJid, ArrayList<Resourcepart>> resourcesByJid = new ArrayMap<>();
    /*检测是否为陌生人的唯一map*/
    private Map<String, User> userMap;
    /**
     * Kept so that addPresenceListener can detach the previous registration before attaching
     * again. The roster then holds at most one registration of this listener.
     */
    private PresenceEventListener presenceEventListener = null;

    /**
     * Only friends in contacters can be pinned; any other name returns -1 without touching the
     * database. The in-memory stick time is set and "stick-user-event" is posted before the row is
     * written, so listeners see the new value while the update runs. Returns the row count from
     * updateStickInDb. "customerservice" is also a contacters key, so it reaches the
     * akey_assistant branch there.
     */
    private int updateStick(String username, long stickTime) {
        User u = getContacterByUserName(username);
        if (u == null) {
            Log.w(TAG, "the user is not friend:" + username);
            return -1;
        }
        u.setStick(stickTime);
        EventBusUtils.sendEvent(new NamedEvent("stick-user-event"));
        int ret = updateStickInDb(username, stickTime);
        Log.i(TAG, "check update user stick time ret:" + ret + ",time:" + stickTime + ",name:" + username);
        return ret;
    }

    /**
     * Returns the number of rows DbHelper.update changed, or -1 when the static helper is null.
     * Unlike reads, it does not fetch the helper again first.
     */
    private int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (dbHelper != null) {
            return getDbHelper().update(table, values, whereClause, whereArgs);
        }
        Log.w(TAG, "db helper is null,update failed");
        return -1;
    }

    /**
     * 修改stick字段
     */
    private int updateStickInDb(String username, long stickTime) {
        // Both branches write only the stick column. They differ in table and key column, because
        // the assistant's row is keyed by akey_assistant_name.
        ContentValues values = new ContentValues();
        //客服没有在联系人中存储
        if ("customerservice".equals(username)) {
            values.put("stick", stickTime);
            return getDbHelper().update("akey_assistant", values, "akey_assistant_name=?", new String[]{username});

        } else {
            values.put("stick", stickTime);//修改 stick 时间
            return getDbHelper().update("contacts", values, "contact_name=?", new String[]{username});
        }

    }

    /**
     * setUserMe uses this to choose between updating and inserting the my_info row.
     */
    private boolean isMyInfo(String name) {
        return getDbHelper().isExistsByField("my_info", "my_info_name", name);
    }

    /**
     * addOneStrangerOrUpdateInDB uses this to choose between updating and inserting a strangers
     * row.
     */
    private boolean isStrangerExists(String name) {
        return getDbHelper().isExistsByField("strangers", "stg_name", name);
    }

    /**
     * Maps one contacts row to a new User. Columns are looked up by name, so the column order of
     * SELECT * does not matter. The JID is rebuilt from the name with the current server, not read
     * from the row. Thumbnail, full-size avatar and akey_id are set only when the cell is
     * non-null, so the User's defaults survive a null cell. Boolean text goes through
     * Boolean.parseBoolean: "true" gives true, null or any other text gives false. A missing
     * pub_key blob is logged and an unparsable one is reported; neither stops the mapping.
     */
    @NonNull
    private User userFromCursor(Cursor cursor) {
        User u;
        u = new User();
        u.setUser_role_id(cursor.getString(cursor.getColumnIndex("role_id")));
        u.setName(cursor.getString(cursor.getColumnIndex("contact_name")));
        u.setJID(getJidByName(u.getName()));
        u.setVersionCode(cursor.getLong(cursor.getColumnIndex("ver_code")));
        u.loadNicknameAndNamePY(cursor.getString(cursor.getColumnIndex("contact_nickname")),
                cursor.getString(cursor.getColumnIndex("contact_namepy")),
                cursor.getString(cursor.getColumnIndex("contact_sortletters")),
                cursor.getString(cursor.getColumnIndex("contact_namecode")),
                cursor.getString(cursor.getColumnIndex("contact_namefirstchar")),
                cursor.getString(cursor.getColumnIndex("alias")));
        u.setGender(cursor.getString(cursor.getColumnIndex("contact_gender")));
        u.setRemark(cursor.getString(cursor.getColumnIndex("contact_remark")));
        u.setRegion(cursor.getString(cursor.getColumnIndex("contact_location")));
        if (cursor.getString(cursor.getColumnIndex("thumbnail_url")) != null) {
            u.setHeadImgThumb(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
        }
        if (cursor.getString(cursor.getColumnIndex("original_avatar_url")) != null)
            u.setHeadImgOrignal(cursor.getString(cursor.getColumnIndex("original_avatar_url")));
        u.setBindingID(cursor.getString(cursor.getColumnIndex("contact_bindingid")));
        u.setmPlatform(cursor.getString(cursor.getColumnIndex("platform")));
        u.setAppVer(cursor.getString(cursor.getColumnIndex("app_ver")));
        u.setShowPhoneNumber(cursor.getString(cursor.getColumnIndex("show_phone_switch")));
        if (cursor.getString(cursor.getColumnIndex("akey_id")) != null)
            u.setAkeyId(cursor.getString(cursor.getColumnIndex("akey_id")));
        u.setPasscodeSwitch(StringUtils.getDBSwicth(cursor.getString(cursor.getColumnIndex("passcode_switch"))));
        u.setScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("screen_shot_punish"))));
        u.setmDepartment(cursor.getLong(cursor.getColumnIndex("department")));
        u.setStick(cursor.getLong(cursor.getColumnIndex("stick")));
        u.setmGroup(cursor.getString(cursor.getColumnIndex("contact_group")));
        u.setmSortNumber(cursor.getFloat(cursor.getColumnIndex("contact_sort_number")));
        byte[] bytes = cursor.getBlob(cursor.getColumnIndex("pub_key"));
        try {
            if (bytes == null) {
                Log.w(TAG, "illegal pub-key,need check code:" + u.getName());
            } else
                u.setmPubKeyBundle(Akeychat.E2EKeysPublicBundle.parseFrom(bytes));
        } catch (InvalidProtocolBufferException e) {
            AkeyChatUtils.logException(e);
        }
        u.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
        // The label is set and split by formatLabels only when the cell is non-empty, so an empty
        // cell leaves the User's default label.
        String label = cursor.getString(cursor.getColumnIndex("label"));
        if (!TextUtils.isEmpty(label)) {
            u.setLabel(label);
            u.formatLabels();
        }
        u.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        String weChatNick = cursor.getString(cursor.getColumnIndex("mimo_wechat"));
        String thurayaId = cursor.getString(cursor.getColumnIndex("mimo_thuraya"));
        String emailAddress = cursor.getString(cursor.getColumnIndex("mimo_email"));
        String bdsId = cursor.getString(cursor.getColumnIndex("mimo_bd"));
        String whatsAppId = cursor.getString(cursor.getColumnIndex("mimo_whatsapp"));
        String newGroup = cursor.getString(cursor.getColumnIndex("new_group"));
        u.setWeChatNick(weChatNick);
        u.setEmailAddress(emailAddress);
        u.setThurayaId(thurayaId);
        u.setBdsId(bdsId);
        u.setWhatsAppId(whatsAppId);
        // new_group holds the JSON written by updateUserColumns or setUserMe. Gson turns it back
        // into a List<OrgDepBean>, and a null cell gives a null list.
        u.setNewGroup(GsonUtil.akGson().fromJson(newGroup, new TypeToken<List<OrgDepBean>>() {
        }.getType()));
        u.setPushStatus(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("push_status"))));
        u.setAccountStatus(cursor.getString(cursor.getColumnIndex("user_status")));
        return u;
    }

    /**
     * Adds or refreshes the user's node in orgNodeMap, keyed by name; the signed-in user is never
     * added. Department 0 puts the node at root "0" directly. Any other department becomes the
     * parent when EnterpriseManager knows it; otherwise the node falls back to root "0". For
     * example, department 12 with no known organization gives mParentId "0". A known department
     * whose bean has mId "12" gives "12". An existing node is reused, so a second call only moves
     * it and replaces its user.
     */
    private void addUserToOrgTree(User user) {
        // The map is created before the null-user check, so even a rejected call leaves orgNodeMap
        // non-null.
        if (orgNodeMap == null)
            orgNodeMap = new ConcurrentHashMap<>();
        if (user == null) {
            Log.w(TAG, "user is null");
            return;
        }
        if (AppConfigManager.getInstance().getUsername().equals(user.getName())) {
            return;
        }
        String depid = Long.toString(user.getmDepartment());
        OrganizationBean o = EnterpriseManager.getInstance().getOrganizationById(depid);
        OrgNode orgNode = orgNodeMap.get(user.getName());
        if (orgNode == null) {
            orgNode = new OrgNode(user.getName());
            orgNodeMap.put(user.getName(), orgNode);
        }
        if ("0".equals(depid)) {
            orgNode.mParentId = depid;
            orgNode.setmUser(user);
            return;
        }
        if (o != null) {
            orgNode.mParentId = o.mId;
        } else
            orgNode.mParentId = "0";
        orgNode.setmUser(user);
        reserved(depid);
    }

    /**
     * Returns the number of deleted rows. It also returns 0 when no helper can be obtained.
     */
    private int deleteByField2(String tableName, String key, String value) {
        int ret = 0;
        if (getDbHelper() == null) {
            Log.w(TAG, "delete by field is failed for null db helper");
            return ret;
        }
        return getDbHelper().deleteByField(tableName, key, value);
    }

    /**
     * Deletes, in one DbHelper call, every row whose key column matches one of the given values.
     * Nothing happens when no helper can be obtained.
     */
    private void deleteByFieldList(String tableName, String key, ArrayList<String> list) {
        if (getDbHelper() == null) {
            Log.w(TAG, "delete by field is failed for null db helper");
            return;
        }
        getDbHelper().deleteByField(tableName, key, list);

    }

    /**
     * Maps one strangers row onto the cached stranger of that name, creating it and registering it
     * in ramUsers and userMap when absent. Reloading the table therefore refreshes the same
     * objects other code already holds. Strangers have no alias column, so null is passed for it.
     * A pub-key blob that cannot be parsed is only printed, and any key already on the object
     * stays in place.
     */
    private User strangerFromCursor(Cursor cursor) {
        User user = getOneStrangerByName(cursor.getString(cursor.getColumnIndex("stg_name")), true);
        user.loadNicknameAndNamePY(cursor.getString(cursor.getColumnIndex("stg_nick_name")),
                cursor.getString(cursor.getColumnIndex("stg_name_py")),
                cursor.getString(cursor.getColumnIndex("stg_sort_letter")),
                cursor.getString(cursor.getColumnIndex("stg_name_code")),
                cursor.getString(cursor.getColumnIndex("stg_name_initial")),
                null);
        user.setGender(cursor.getString(cursor.getColumnIndex("stg_gender")));
        user.setRemark(cursor.getString(cursor.getColumnIndex("stg_remark")));
        user.setRegion(cursor.getString(cursor.getColumnIndex("stg_location")));
        user.setHeadImgThumb(cursor.getString(cursor.getColumnIndex("stg_thumb_url")));
        user.setHeadImgOrignal(cursor.getString(cursor.getColumnIndex("stg_org_avt_url")));
        user.setAkeyId(cursor.getString(cursor.getColumnIndex("stg_akey_id")));
        user.setmDepartment(cursor.getLong(cursor.getColumnIndex("stg_department")));
        user.setGroup(cursor.getString(cursor.getColumnIndex("stg_group")), true);
        user.setmSortNumber(cursor.getFloat(cursor.getColumnIndex("stg_sort_number")));
        user.setDuty(cursor.getString(cursor.getColumnIndex("stg_duty")));
        user.setUser_role_id(cursor.getString(cursor.getColumnIndex("role_id")));
        user.setUserStatus(cursor.getString(cursor.getColumnIndex("stg_status")));
        byte[] bytes = cursor.getBlob(cursor.getColumnIndex("stg_pub_key"));
        if (bytes != null) {
            try {
                user.setmPubKeyBundle(Akeychat.E2EKeysPublicBundle.parseFrom(bytes));
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
        String newGroup = cursor.getString(cursor.getColumnIndex("stg_new_group"));
        user.setNewGroup(GsonUtil.akGson().fromJson(newGroup, new TypeToken<List<OrgDepBean>>() {
        }.getType()));
        return user;
    }

    /**
     * These adapters give cursorToUser, cursorToContact and cursorToStranger the (cursor, index)
     * shape of DatabaseHelper.RowMapper. The mappers do not use the row index.
     */
    private User cursorToUser(Cursor cursor) {
        return userFromCursor(cursor);
    }

    private User cursorToUser(Cursor cursor, int index) {
        return userFromCursor(cursor);
    }

    private User cursorToContact(Cursor cursor) {
        return userFromCursor(cursor);
    }

    private User cursorToStranger(Cursor cursor, int index) {
        return strangerFromCursor(cursor);
    }

    /**
     * Returns every contacts row as a new User, or null when no helper can be obtained.
     */
    private List<User> queryAllContacts() {
        return queryForListSafe((cursor, index) -> cursorToUser(cursor, index), "SELECT * FROM contacts");
    }

    /**
     * Linear scan of orgNodeMap for nodes whose mParentId equals key. A null key or a null map
     * gives an empty list, and nodes with a null parent never match.
     */
    private List<OrgNode> getChildNodes(String key) {
        List<OrgNode> ret = new ArrayList<>();
        if (key == null || orgNodeMap == null) {
            return ret;
        }

        Iterator it = orgNodeMap.keySet().iterator();
        while (it.hasNext()) {
            String tkey = (String) it.next();
            OrgNode node = orgNodeMap.get(tkey);
            if (key.equals(node.mParentId)) {
                ret.add(node);
            }
        }
        return ret;
    }

    /**
     * Each row goes through strangerFromCursor, which also updates or adds the cached stranger.
     * Callers such as getUsersById rely on that side effect and may ignore the returned list. A
     * missing helper gives an empty list instead of null.
     */
    private List<User> queryAllStrangers() {
        long t = System.currentTimeMillis();
        Log.i(TAG, "start query all strangers:" + Thread.currentThread().getName());
        List<User> ret = queryForListSafe((cursor, index) -> cursorToStranger(cursor, index), "select * from strangers");
        if (ret == null) {
            return new ArrayList<>();
        }
        Log.i(TAG, "query all strangers over,consume time:" + (System.currentTimeMillis() - t) + ",count:" + ret.size());
        return ret;
    }

    /**
     * Fetches the shared helper again when it is null, so reads keep working after destroy or
     * before initDbhelper. The result can still be null if DbHelper has none.
     */
    private DbHelper getDbHelper() {
        if (dbHelper == null) {
            Log.w(TAG, "dbhelper is null get again");
            dbHelper = DbHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

    /**
     * Builds the full strangers row. The public-key bundle is serialized only when present: on
     * update, a user without a bundle keeps the stored blob, and on insert the column stays unset.
     * new_group is stored as Gson JSON and read back by strangerFromCursor.
     */
    private ContentValues buildStrangerValues(User user) {
        ContentValues values = new ContentValues();
        values.put("stg_name", user.getName());
        values.put("stg_nick_name", user.getNickName());
        values.put("stg_remark", user.getRemark());
        values.put("stg_gender", user.getGender());
        values.put("stg_location", user.getRegion());
        values.put("stg_name_py", user.getNamepy());
        values.put("stg_name_initial", user.getNameFirstChar());
        values.put("stg_sort_letter", user.getSortLetters());
        values.put("stg_name_code", user.getNamecode());
        values.put("stg_org_avt_url", user.getHeadImgOrignal());
        values.put("stg_thumb_url", user.getHeadImgThumb());
        values.put("stg_akey_id", user.getAkeyId());
        values.put("stg_department", user.getmDepartment());
        values.put("stg_group", user.getmGroup());
        values.put("stg_status", user.getUserStatus());
        values.put("stg_sort_number", user.getmSortNumber());
        values.put("stg_new_group", GsonUtil.akGson().toJson(user.getNewGroup()));
        values.put("role_id", user.getUser_role_id());
        Akeychat.E2EKeysPublicBundle bundle = user.getmPubKeyBundle();
        if (bundle != null) {
            values.put("stg_pub_key", bundle.toByteArray());
        } else {
            Log.w(TAG, "user:" + user.getName() + "'s pub-key is null pls check code");
        }
        return values;
    }

    /**
     * updateSpecifiedCustomerServiceInDB uses this to choose between update and insert on
     * akey_assistant.
     */
    private boolean isAkeyAssistant(String name) {
        return getDbHelper().isExistsByField("akey_assistant", "akey_assistant_name", name);
    }

    /**
     * The column set for a full save through saveOrUpdateUserInDBWithoutWorker. A name counts only
     * if updateUserColumns has a branch for it. contact_publickey, member_level and expired_time
     * add no value, and stick is not listed, so a full save leaves the pinned time and those
     * columns as stored.
     */
    private String[] getUserColumns() {
        return new String[]{
                "contact_name",
                "contact_nickname", "contact_remark",
                "contact_gender",
                "contact_location", "contact_namepy",
                "contact_namefirstchar",
                "contact_sortletters", "contact_namecode",
                "contact_publickey", "contact_bindingid",
                "passcode_switch", "app_ver",
                "ver_code", "alias",
                "original_avatar_url", "platform",
                "thumbnail_url", "show_phone_switch",
                "akey_id",
                "push_status", "screen_shot_punish",
                "member_level",
                "expired_time", "department", "contact_group",
                "duty", "label", "contact_sort_number", "pub_key", "phone",
                "mimo_wechat", "mimo_email", "mimo_thuraya", "mimo_bd", "mimo_whatsapp", "new_group",
                "role_id", "user_status"
        };
    }

    /**
     * ramUsers is assigned before queryAllStrangers runs. The nested getOneStrangerByName calls
     * made while mapping rows therefore find the array and fill it, instead of coming back here.
     * The list queryAllStrangers returns is discarded, because the filling has already happened.
     */
    private SparseArray<User> getUsersById() {
        if (ramUsers == null) {
            ramUsers = new SparseArray<>(50);
            queryAllStrangers();
        }
        return ramUsers;
    }

    /**
     * Upserts selected contacts columns from the User. Returns -1 for a null user or a null static
     * helper, and 0 when no column names are given or none match. Otherwise returns the updated
     * row count or the insert result. contact_name is always added so the row has its key.
     * Example: params {"duty"} give {duty, contact_name}. An existing row has only duty changed,
     * while a new friend gets a row holding just those two columns.
     */
    private long updateUserColumns(User user, String... params) {
        if (user == null) {
            Log.w(TAG, "update user failed,user is null");
            return -1;
        }
        if (dbHelper == null) {
            Log.w(TAG, "update user failed,db is null,name:" + user.getName());
            return -1;
        }
        if (params == null || params.length == 0) {
            Log.w(TAG, "column is empty,update user failed,u:" + user.getName());
            return 0;
        }
        ContentValues cv = new ContentValues();
        for (int i = 0; i < params.length; i++) {
            String col = params[i];
            if ("contact_name".equals(col)) {
                cv.put("contact_name", user.getName());//用户名
            } else if ("contact_nickname".equals(col)) {
                // An empty nickname is reported through logException but still written.
                if (TextUtils.isEmpty(user.getNickName())) {
                    AkeyChatUtils.logException(new Exception("check user name is empty"));
                }
                cv.put("contact_nickname", user.getNickName());//昵称
            } else if ("contact_namepy".equals(col)) {
                cv.put("contact_namepy", user.getNamepy());//拼音
            } else if ("contact_namefirstchar".equals(col)) {
                cv.put("contact_namefirstchar", user.getNameFirstChar());
            } else if ("contact_sortletters".equals(col)) {
                cv.put("contact_sortletters", user.getSortLetters());//排序
            } else if ("contact_remark".equals(col)) {
                cv.put("contact_remark", user.getRemark());

            } else if ("contact_gender".equals(col)) {
                cv.put("contact_gender", user.getGender().toString());//性别
            } else if ("contact_location".equals(col)) {
                cv.put("contact_location", user.getRegion());
            } else if ("contact_publickey".equals(col)) {
                // 公钥列不在此写入
            } else if ("contact_bindingid".equals(col)) {
                cv.put("contact_bindingid", user.getBindingID());
            } else if ("passcode_switch".equals(col)) {
                // Booleans are stored as "true"/"false" text; userFromCursor reads them back with
                // StringUtils.getDBSwicth or Boolean.parseBoolean.
                cv.put("passcode_switch", "" + user.getPasscodeSwitch());//密码开关
            } else if ("app_ver".equals(col)) {
                cv.put("app_ver", user.getAppVer());
            } else if ("alias".equals(col)) {
                cv.put("alias", user.getRemarkNickName());
            } else if ("original_avatar_url".equals(col)) {
                cv.put("original_avatar_url", user.getHeadImgOrignal());
            } else if ("platform".equals(col)) {
                cv.put("platform", user.getmPlatform());
            } else if ("thumbnail_url".equals(col)) {
                cv.put("thumbnail_url", user.getHeadImgThumb());
            } else if ("contact_namecode".equals(col)) {
                cv.put("contact_namecode", user.getNamecode());
            } else if ("show_phone_switch".equals(col)) {
                cv.put("show_phone_switch", "" + user.isShowPhoneNumber());
            } else if ("akey_id".equals(col)) {
                cv.put("akey_id", user.getAkeyId());
            } else if ("ver_code".equals(col)) {
                cv.put("ver_code", user.getVersionCode());
            } else if ("push_status".equals(col)) {
                cv.put("push_status", "" + user.getPushStatus());
            } else if ("screen_shot_punish".equals(col)) {
                cv.put("screen_shot_punish", "" + user.isScreenShotPunish());
            } else if ("department".equals(col)) {
                cv.put("department", user.getmDepartment());
            } else if ("contact_group".equals(col)) {
                cv.put("contact_group", user.getmGroup());
            } else if ("contact_sort_number".equals(col)) {
                cv.put("contact_sort_number", user.getmSortNumber());
            } else if ("pub_key".equals(col)) {
                // A null bundle leaves pub_key out of the update, so the stored key is kept rather
                // than cleared.
                Akeychat.E2EKeysPublicBundle bundle = user.getmPubKeyBundle();
                if (bundle != null) {
                    cv.put("pub_key", bundle.toByteArray());
                } else {
                    Log.w(TAG, "user:" + user.getName() + "'s pub-key is null pls check code");
                }
            } else if ("duty".equals(col)) {
                cv.put("duty", user.getDuty());
            } else if ("label".equals(col)) {
                cv.put("label", user.getLabel());
            } else if ("phone".equals(col)) {
                cv.put("phone", user.getPhone());
            } else if ("mimo_email".equals(col)) {
                cv.put("mimo_email", user.getEmailAddress());
            } else if ("mimo_wechat".equals(col)) {
                cv.put("mimo_wechat", user.getWeChatNick());
            } else if ("mimo_bd".equals(col)) {
                cv.put("mimo_bd", user.getBdsId());
            } else if ("mimo_thuraya".equals(col)) {
                cv.put("mimo_thuraya", user.getThurayaId());
            } else if ("mimo_whatsapp".equals(col)) {
                cv.put("mimo_whatsapp", user.getWhatsAppId());
            } else if ("new_group".equals(col)) {
                cv.put("new_group", GsonUtil.akGson().toJson(user.getNewGroup()));
            } else if ("role_id".equals(col)) {
                cv.put("role_id", user.getUser_role_id());
            } else if ("user_status".equals(col)) {
                cv.put("user_status", user.getAccountStatus());
            }
        }
        // Happens when no requested name has a branch, e.g. when only "contact_publickey" was
        // asked for.
        if (cv.size() == 0) {
            Log.w(TAG, "update user:" + user.getName() + "'s nothing");
            return 0;
        }
        if (!cv.containsKey("contact_name")) {
            cv.put("contact_name", user.getName());
        }
        // The row is updated when a row with that name exists, and inserted otherwise.
        if (isContactExists(user.getName())) {
            return updateRows("contacts", cv, "contact_name=?", new String[]{user.getName()});
        }
        return insert("contacts", cv);
    }


    /**
     * updateUserColumns uses this for its update-or-insert choice.
     */
    private boolean isContactExists(String name) {
        return getDbHelper().isExistsByField("contacts", "contact_name", name);
    }

    /**
     * Deletes, in one call, every contacts row named in the list. The in-memory map is untouched,
     * and nothing happens while the static helper is null.
     */
    private void deleteLocalUsers(List<String> userNames) {
        if (dbHelper != null && userNames != null) {
            getDbHelper().deleteByField("contacts", "contact_name", userNames);

        } else {
            Log.w(TAG, "some var is null,del-local-usrs-failed");
        }
    }


    /**
     * Runs inline; batchSaveStranger calls it from the queued DB work.
     */
    private void batchSaveStrangers(final ArrayList<Object> contacts1) {
        batchSaveStrangerWithoutWorker(contacts1);
    }

    // Blocks until the account is online, then emits a single "ok"
    private static void waitForOnline(ObservableEmitter<String> emitter) throws Exception {
        Log.i(TAG, "check auto add friend,-1," + Thread.currentThread().getName());
        boolean online;
        // Polls every 2 s and blocks the subscribing thread. Going online ends the loop, and an
        // interrupt ends it without emitting.
        do {
            online = AccountManager.getInstance().isOnline();
            if (!online) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            Log.i(TAG, "check auto add friend,is app online?" + online);
        } while (!online);
        Log.i(TAG, "check auto add friend,-2");
        // The single "ok" lets flatMap in checkRequestAddFriend subscribe to the stored add-friend
        // request only once the account reports online.
        emitter.onNext("ok");
        emitter.onComplete();
    }

    /**
     * The argument is ignored. The field is read when the online signal arrives, not when
     * checkRequestAddFriend subscribed.
     */
    private ObservableSource<Akeychat.OpBaseResult> getAddFriendRequest(String value) throws Exception {
        return addFriendRequest;
    }

    /**
     * Holds each result for 1.5 s on the thread that emits it. An interrupt is printed and the
     * result is still returned.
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

    /**
     * Maps the my_info row into meUser when it exists, so holders of that object see the refresh;
     * otherwise a new User is built. Name and JID come from the argument, not the row. The two
     * friend lists are comma-joined strings written by setUserMe and split back here. An empty
     * cell gives a set holding one empty string, because "".split(",") returns [""].
     */
    private User getLocalMyUser(String name, Cursor cursor, int whichAccount) {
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
        myinfo.setNewGroup(GsonUtil.akGson().fromJson(newGroup, new TypeToken<List<OrgDepBean>>() {
        }.getType()));

        String flist = cursor.getString(cursor.getColumnIndex("my_info_f_friend_list"));
        String noReadList = cursor.getString(cursor.getColumnIndex("my_info_f_no_read_friend_list"));
        myinfo.setfFriendList(new HashSet<>(Arrays.asList(flist.split(","))));
        myinfo.setfRFriendList(new HashSet<>(Arrays.asList(noReadList.split(","))));
        return myinfo;
    }

    /**
     * The version text of the sync_info row; getSyncInfoVersionCode turns null or empty into 0.
     */
    private static String getSyncVerCode(Cursor cursor, int whichAccount) {
        return cursor.getString(cursor.getColumnIndex("sync_ver_code"));
    }

    /**
     * Builds the assistant from akey_assistant. Its JID is always customerservice@ the current
     * domain, whatever name is stored. The pinyin fields are fixed "@" values, and department 0
     * places it at the org root. A sort number of -Float.MAX_VALUE puts it before any user with a
     * finite sort number.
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
        user.setmSortNumber(-Float.MAX_VALUE);
        return user;
    }

    /**
     * Returns "C-S-M-P" when the message may be sent, otherwise a localized reason. For the
     * assistant the checks run in order, so burn-after-read is refused before the type checks;
     * text, audio, video and image pass. For anyone else, every message is refused outside
     * security mode. Inside it, only burn-after-read to the own username is refused. Example: a
     * "file" message to the assistant with no security type gives file_not_support_in_session with
     * the assistant's nickname.
     */
    public static String checkSendSingleMessage(String jidTo, String msgType, String secType) {
        String res = "C-S-M-P";
        if (AkeyChatUtils.isAKeyAssistant(jidTo)) {
            User user = UserManager.getInstance().getUserIncontacters("customerservice");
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

    /**
     * A reply with no response object completes without emitting, so subscribers receive no list.
     */
    private static void handleApprovalList(Stanza stanza, ObservableEmitter<Object> emitter) throws Exception {
        if (stanza instanceof GetApprovalListIQ) {
            Akeychat.GetApprovalListResponse response = ((GetApprovalListIQ) stanza).getMResponse();
            if (response != null) {
                emitter.onNext(response.getInfoList());
            }
            emitter.onComplete();
        } else {
            Log.w(TAG, "illegal pack");
            emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
        }
    }

    /**
     * The emitter is typed Object, so the item is cast back to the stranger list after creation.
     */
    @SuppressWarnings("unchecked")
    private static ObservableSource<List<Akeychat.StrangerInfo>> approvalListObservable(Stanza stanza) throws Exception {
        return Observable.create(np -> handleApprovalList(stanza, np)).map(o -> (List<Akeychat.StrangerInfo>) o);
    }

    /**
     * Each entry goes through generateAStranger with a null flag, so it updates or creates the
     * cached stranger rather than a detached copy. Null results are dropped.
     */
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

    /** The users of a PublicUserIq reply (toUsers: the names that were asked for). */
    private static void emitStanzaResult(Stanza stanza, List toUsers, ObservableEmitter<Object> emitter) throws Exception {
        handlePublicUsers(stanza, (List<String>) toUsers, emitter);
    }

    /**
     * Same handling as emitStanzaResult, typed for queryStrangerUser. The requested names decide
     * which server domain the reply is attributed to.
     */
    @SuppressWarnings("unchecked")
    private static ObservableSource<List<User>> wrapStanzaTask(List<String> toUsers, Stanza stanza) {
        return Observable.create(np -> handlePublicUsers(stanza, toUsers, np)).map(o -> (List<User>) o);
    }

    /**
     * Maps the UserStatusQuery reply to its status through handleFeedbackStatus.
     */
    private static ObservableSource<Akeychat.UserStatusType> userStatusObservable(Stanza stanza) {
        return Observable.create(np -> handleFeedbackStatus(stanza, np)).map(o -> (Akeychat.UserStatusType) o);
    }

    /**
     * A reply of any other type, such as an error IQ, becomes an IQException with
     * SERVER_INTERNAL_ERR.
     */
    private static Akeychat.UserPublicSetResponse parsePublicSetResponse(Stanza stanza) throws Exception {
        if (stanza instanceof UserPublicInfoIq) {
            return ((UserPublicInfoIq) stanza).getUserPublicSetResponse();
        }
        Log.w(TAG, "illegal pack");
        throw new IQException(IQException.SERVER_INTERNAL_ERR);
    }

    /** Reads the stored strangers into the in-memory map (keyed by name hash) and hands it back. */
    private SparseArray<User> loadLocalStrangers() {
        // getUsersById already fills the array on first use. This second pass re-reads every row
        // and stores the same cached instances again, refreshing them from the table. Two names
        // with colliding hashCodes share one slot, and the later row wins.
        SparseArray<User> users = getUsersById();
        for (User u : queryAllStrangers()) {
            if (u != null && u.getName() != null) {
                users.put(u.getName().hashCode(), u);
            }
        }
        return users;
    }

    /**
     * Fetches one page of a department and emits the reply with departments set to the direct
     * sub-departments and the users of that department. Sub-department beans come from
     * EnterpriseManager when known and are updated in place. Each kept sub-department's count is
     * added to both pageCount and totalCount. Example: department 5 with sub-department 7 (count
     * 3), user u1 in 5 and user u2 in 7 gives pageCount 3+2 = 5. The final filter keeps only [dept
     * 7, u1].
     */
    private void queryPublicUserDepartments(long departmentId, int pageIndex, int pageSize, boolean isSearch, ObservableEmitter<PublicUserDepartmentIq> emitter) throws Exception {
        PublicUserDepartmentIq iq = new PublicUserDepartmentIq(departmentId, pageIndex, pageSize, isSearch);
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w(TAG, "connection is null query public user failed");
            emitter.onError(new RuntimeException("bad network"));
            return;
        }
        // The collector is created before sending, so a fast reply cannot arrive unobserved.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (Exception e) {
            collector.cancel();
            emitter.onError(e);
            Log.w(TAG, "encounter excp(fail) when query public user ");
            return;
        }
        PublicUserDepartmentIq result = null;
        try {
            // nextResult returns null on timeout. Any exception ends the same way, as
            // IQException.TIMEOUT below.
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query public user result");
            collector.cancel();
        }
        if (result == null) {
            emitter.onError(new IQException(IQException.TIMEOUT));
            return;
        }
        // The server's getTotalCount is the starting value; sub-department counts are added to it.
        List<Akeychat.Department> currDepartments = result.getmResponse().getDepartmentList();
        long totalCount = result.getmResponse().getTotalCount();
        List<Object> orgAndUsers = new ArrayList<>();
        Map<String, OrganizationBean> organizationBeanMap = new HashMap<>(20);
        int pageCount = 0;
        if (currDepartments != null) {
            for (Akeychat.Department department : currDepartments) {
                //仅仅保存部门
                String id = department.getDepartmentId() + StringHelper.getEmptyString();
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
                // Only sub-departments directly under the requested one are kept. Deeper ones are
                // skipped, but the bean fields above were already updated.
                if (department.getParentDepartmentId() == departmentId) {
                    organizationBeanMap.put(organizationBean.mId, organizationBean);
                    organizationBean.setExpanded(false);
                    pageCount += department.getCount();
                    totalCount += department.getCount();
                    orgAndUsers.add(organizationBean);
                }
            }
        }
        // Every user becomes a cached stranger through generateAStranger, including those the
        // final filter drops.
        for (Akeychat.StrangerInfo strangerInfo : result.getmResponse().getPublicUserListList()) {
            if (strangerInfo != null) {
                User user = generateAStranger(strangerInfo, null);
                // The organization map holds only direct sub-departments, so only users placed in
                // one of them get organization names here.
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
                // mParentId was built from a long above, so parseLong receives a number.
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
        // The same total goes into mTotalCount and the public field. pageCount still includes the
        // users the filter removed.
        result.setmTotalCount(totalCount);
        result.pageCount = pageCount;
        result.totalCount = totalCount;
        result.departments = orgAndUsers;
        emitter.onNext(result);
        emitter.onComplete();
    }

    /**
     * Any exception while reading the reply goes to onError, not only a wrong type or return code,
     * so subscribers see one terminal event.
     */
    private static void handleFeedbackStatus(Stanza stanza, ObservableEmitter<Object> emitter) throws Exception {
        try {
            if (stanza instanceof UserStatusQuery) {
                UserStatusQuery query = (UserStatusQuery) stanza;
                int returnCode = query.getmResponse().getResult().getReturnCode();
                // Only return code 0 emits the status and completes. Any other code is
                // logged and ends the emitter with an error.
                if (returnCode == 0) {
                    emitter.onNext(query.getmResponse().getStatus());
                    emitter.onComplete();
                } else {
                    Log.i(TAG, "queryFeedbackUserStatus faild," + query.getmResponse().getResult().getReturnCode() + "," + query.getmResponse().getResult().getDescription());
                    emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                }

            } else {
                Log.w(TAG, "illegal pack");
                emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
            }
        } catch (Exception throwable) {
            emitter.onError(throwable);
        }
    }

    private static ObservableSource<Object> feedbackStatusObservable(Stanza stanza) throws Exception {
        return Observable.create(np -> handleFeedbackStatus(stanza, np));
    }

    /**
     * When the first requested name has a "#serverId" suffix and that server is known, the reply's
     * from is set to its domain before the users are read. Only the first name is examined:
     * ["u1#s2", "u3"] looks up s2, while ["u3", "u1#s2"] leaves from unchanged.
     */
    private static void handlePublicUsers(Stanza stanza, List<String> toUsers, ObservableEmitter<Object> np) throws Exception {
        if (stanza instanceof PublicUserIq) {
            PublicUserIq iq = (PublicUserIq) stanza;
            if (toUsers != null && toUsers.size() > 0) {
                String users = toUsers.get(0);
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
     * The JVM initializes this holder once, on the first getInstance call, which creates the
     * single UserManager.
     */
    static class InstanceHolder {
        static final UserManager INSTANCE = new UserManager();
    }

    public static UserManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns null when there is no server, no name or no XMPP domain. Names containing "#" are
     * resolved through AccountManager for the other server. If that gives nothing, the name, "#"
     * included, is joined to the current domain. Example: "u1" gives "u1@" followed by the current
     * domain.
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
     * These JID helpers print the stringprep error and return null for input that cannot be
     * parsed, so callers must handle null.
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


    /**
     * Returns null when the own JID string cannot be parsed.
     */
    public static BareJid getMyJid() {
        try {
            return JidCreate.bareFrom(getMyStrJid());
        } catch (XmppStringprepException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prefers the cached profile's JID; getUserMe may load it from my_info first. Without any
     * profile, the JID is built from the account username.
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

    /**
     * Returns the part after the first "@", resource included: "u1@d/r" gives "d/r". A string
     * without "@" is returned whole, and "u1@" gives null because split drops the trailing empty
     * part.
     */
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
        if (sessionId.contains("_")) {
            String[] split = sessionId.split("_");
            String jid = split[1];
            return UserManager.getFeedBackWithByJid(jid);

        }
        return sessionId;
    }

    /**
     * From is the own bare JID; to is the current server's domain.
     */
    public static IQFromTo getIQFromTo() {
        DomainBareJid to = UserManager.getDomainJid(AccountManager.getInstance().getServer().getXmppDomain());
        BareJid from = UserManager.getMyJid();
        return new IQFromTo(from, to);
    }

    /**
     * Addresses another server by id. A null or unknown id falls back to the current server's
     * domain.
     */
    public static IQFromTo getIQFromToByServerId(String serverid) {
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
        return new IQFromTo(from, to);
    }
    /**
     * Raw column names of the Android contacts provider; for phone rows, data1 holds the number.
     */
    private static final String[] PHONE_PROJECTION = {"display_name", "data1"};

    /**
     * Raw-typed wrapper around emitStanzaResult, for callers that do not know the element type.
     */
    private static ObservableSource createStanzaResultSource(List list, Stanza stanza) throws Exception {
        return Observable.create(emitter -> emitStanzaResult(stanza, list, emitter));
    }

    /**
     * Wraps the server config so the request is built only when subscribed.
     */
    public static Observable<UserNameApi.Result> queryUserName(String keyword, String passwd, String getType,
                                                      String path, Server serverConfig) {
        return Observable.just(serverConfig).flatMap(server -> requestUserName(path, getType, keyword, passwd, server));
    }

    private static ObservableSource<UserNameApi.Result> requestUserName(String path, String getType, String keyword,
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
            return Observable.just(result);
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
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build()
                    .create(UserNameApi.class);
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("type", getType);
            paramsMap.put("key", keyword);
            paramsMap.put("passwd", passwd);
            if ("AnyOffice".equals(path)) {
                paramsMap.put("login_type", path);
            }

            return userNameApi.getUserName(paramsMap).map(result -> attachServer(serverConfig, result));
        }
    }

    /**
     * Attaches the server the request went to, so the caller knows which server answered.
     */
    private static UserNameApi.Result attachServer(Server curServer, UserNameApi.Result result) throws Exception {
        result.server = curServer;
        return result;
    }

    /**
     * Full-column save; saveOrUpdateUserInfoInDBWithWorker runs it from queued work.
     */
    private void saveOrUpdateUser(User user) {
        saveOrUpdateUserInDBWithoutWorker(user);
    }

    private void saveStrangerAndLog(User user) {
        Log.i(TAG, "save or update stranger user result:" + addOneStrangerOrUpdateInDB(user) + ",uname:" + user.getName());
    }

    /**
     * Despite its name, only updates the pinned time through updateStick; stickFriendSessionAsync
     * queues it.
     */
    private void queryLocalUser(String name, long ver) {
        updateStick(name, ver);
    }

    /**
     * Emits updateStick's row count, or -1 when the name is not a friend.
     */
    private void emitStickResult(String name, long ver, ObservableEmitter emitter) throws Exception {
        emitter.onNext(updateStick(name, ver));
        emitter.onComplete();
    }

    /**
     * An error reply becomes an AKStrException carrying the description field of the server's JSON
     * error text.
     */
    private static Akeychat.UserPublicSetResponse parseUserPublicSetResponse(Stanza stanza) throws Exception {
        if (!(stanza instanceof UserPublicInfoIq)) {
            JSONObject object = JSON.parseObject(ErrorTextParser.parseErrorText(((IQ) stanza).getChildElementXML().toString()));
            throw new AKStrException(object.getString("description"));
        }
        return ((UserPublicInfoIq) stanza).getUserPublicSetResponse();
    }

    /**
     * On a reply, the new version code goes into meUser and into sync_info under "my_public_info",
     * then setUserMe rewrites my_info. A failed call changes nothing.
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
     * Reads the assistant's akey_assistant row; null when there is no row or no helper.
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

    /**
     * Returns null instead of a list when no helper can be obtained, so callers check for null.
     */
    private <T> List<T> queryForListSafe(DatabaseHelper.RowMapper<T> rowMapper, String sql) {
        if (getDbHelper() == null) {
            Log.w(TAG, "query For List is failed for null db helper");
            return null;
        }
        return getDbHelper().queryForList(rowMapper, sql, null);
    }

    /**
     * Returns null when no helper can be obtained.
     */
    private <T> T queryForObjectSafe(DatabaseHelper.RowMapper<T> rowMapper, String sql, String[] args) {
        if (getDbHelper() == null) {
            Log.w(TAG, "query for obj failed for null db helper,sql:" + sql + ",args:" + args);
            return null;
        }
        return getDbHelper().queryForObject(rowMapper, sql, args);
    }

    /**
     * Removes the node stored under the key. If no other node still points at that node's parent,
     * the parent's entry is removed too, walking up until a lookup finds nothing. Example:
     * removing user u1 under "7" leaves "7" with no children, so removeOrgNode("7") runs. The walk
     * stops at the first key that has no entry.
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
     * Sends one UserPropertiesSetIQ and waits for its reply. Returns "success", a localized error
     * text, the server's error string, or null when the reply is missing or unreadable. A reply of
     * another type is read as an error IQ: internal_server_error returns its condition text,
     * feature_not_implemented counts as "success", and jid_malformed returns
     * server_error_try_later. On success the reply's version code is stored as "my_private_info".
     */
    private String sendMyPrivateInfo(JSONObject jsonObject) {

        XMPPConnection conn;
        Stanza iq = new UserPropertiesSetIQ(jsonObject);

        conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null set properties failed");
            return StringUtils.getStrByResId(StringRes.net_err_op_failed);
        }
        StanzaCollector sc = conn.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        Stanza response = null;

        try {
            conn.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when set properties ");
            sc.cancel();
            return StringUtils.getStrByResId(StringRes.net_err_op_failed);
        }
        UserPropertiesSetIQ response1;
        try {
            response = sc.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            sc.cancel();
            response1 = (UserPropertiesSetIQ) response;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when set my properties result");
            if (e instanceof ClassCastException) {
                if (((IQ) response).getError().getCondition() == StanzaError.Condition.internal_server_error) {
                    String conditionText = ((IQ) response).getError().getConditionText();
                    Log.w(TAG, "query my pro text:" + conditionText);
                    return conditionText;
                } else if (((IQ) response).getError().getCondition() == StanzaError.Condition.feature_not_implemented) {
                    String conditionText = ((IQ) response).getError().getConditionText();
                    Log.w(TAG, "query my pro text:" + conditionText);
                    return "success";
                } else if (((IQ) response).getError().getCondition() == StanzaError.Condition.jid_malformed) {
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
     * True only when the message has an attachment marked read-only.
     */
    public boolean JudgeReadMsgCantSave(ChatMessage chatMsg) {
        if (chatMsg != null && chatMsg.getAttachment() != null) {
            return chatMsg.getAttachment().isReadOnly();
        }
        return false;
    }

    /**
     * Places a root user node in one of three lists. A nonzero sort number goes to
     * departmentNodes, a "#" sort letter to hashNodes, anything else to letterNodes. Example: sort
     * number 2.0 lands in departmentNodes whatever its letter; sort number 0 with letter "#" lands
     * in hashNodes.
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
     * Synchronized on the manager, like getOneStrangerByName, so its lookup-then-create and this
     * insert do not interleave. A later user with the same name hash replaces the earlier one.
     */
    public synchronized void addOneStrangerIntoRam(User user) {
        if (user != null && user.getName() != null) {
            getUsersById().put(user.getName().hashCode(), user);
            return;
        }
        Log.w(TAG, "u or name is null add failed");
    }

    /**
     * Upserts one strangers row. Returns -1 for a null user, the own account, or a user with no
     * display name; otherwise returns the update count or the insert result.
     */
    public long addOneStrangerOrUpdateInDB(User user) {
        if (user != null && !AccountManager.getInstance().getUsername().equals(user.getName())) {
            boolean saved = isStrangerExists(user.getName());
            ContentValues values = buildStrangerValues(user);
            if (TextUtils.isEmpty(UserDisplayUtils.getUserDisplayNameWithoutOrgGroup(user))) {
                return -1L;
            }
            if (saved) {
                return updateRows("strangers", values, "stg_name=?", new String[]{user.getName()});
            }
            return insert("strangers", values);
        }
        Log.w(TAG, "user is null or its me so save stranger failed.");
        return -1L;
    }

    /**
     * Drops only nodes that carry no user; user nodes stay. The ConcurrentHashMap iterator
     * supports remove during the walk.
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

    /**
     * Queued on the DB handler, so the rows are deleted only after this returns.
     */
    public void batchDeleteLocalUsers(final List<String> origData) {
        addUserManagerWork(() -> deleteLocalUsers(origData));
    }

    public void batchSaveStranger(ArrayList<Object> chkList) {
        addUserManagerWork(() -> batchSaveStrangers(chkList));
    }

    /**
     * The element type is decided from the first element only. A list of Users or GroupUsers is
     * written as strangers rows in one insert call, skipping nulls and the own account. A list of
     * anything else passes an empty batch to insert. For GroupUser entries, the wrapped User
     * supplies the row.
     */
    public void batchSaveStrangerWithoutWorker(List<?> chkList) {
        if (dbHelper == null || chkList == null || chkList.size() <= 0) return;
        long tmp = System.currentTimeMillis();
        ArrayList<ContentValues> values = new ArrayList<>();
        Object tmpO = chkList.get(0);
        if (tmpO instanceof User) {
            for (User user : (ArrayList<User>) (ArrayList<?>) chkList) {
                if (user == null) continue;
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

    /**
     * Temporary users are keyed by name hash, like strangers, but are never persisted here.
     */
    public void addOneTempUser(User user) {
        if (user != null && user.getName() != null)
            tempUsers.put(user.getName().hashCode(), user);
        else
            Log.w(TAG, "u or user name is null");
    }

    /**
     * Merges into the cached stranger when one exists, so existing references see the new fields;
     * otherwise caches this object. The database write is queued and uses the passed object. The
     * own account and null names are ignored.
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

    /**
     * Does nothing without a roster. The same listener object is reused, removed and re-added, so
     * repeated calls do not stack registrations.
     */
    public void addPresenceListener() {
        Roster roster = XMPPConnectionManager.Companion.getInstance().getRoster();
        if (roster == null) {
            Log.w(TAG, "roster is null");
            return;
        }
        if (presenceEventListener == null)
            presenceEventListener = new PresenceListener();
        else roster.removePresenceEventListener(presenceEventListener);
        roster.addPresenceEventListener(presenceEventListener);
    }

    /**
     * contains relies on equals, so two different objects for the same user can both be added.
     */
    public void addSelectedUserIntoList(Object n) {
        if (selectedUsers2 == null) {
            selectedUsers2 = new ArrayList<>();
        }
        if (!selectedUsers2.contains(n)) {
            selectedUsers2.add(n);
        }
    }

    /**
     * Keys the check map by name; a second stranger with the same name replaces the first.
     */
    public void addStgIntoCheckMap(User stg) {
        if (userMap == null)
            userMap = new ConcurrentHashMap<String, User>();
        if (stg == null) return;
        userMap.put(stg.getName(), stg);
    }

    /**
     * All queued work goes to MessageManager's DB handler, which runs it later.
     */
    public void addUserManagerWork(Action actionNotify) {
        MessageManager.getInstance().addDBHandler(actionNotify);
    }

    /**
     * Runs only when a stored request and the shared observer both exist. On an io thread it polls
     * until online, then subscribes to the stored request, delays each result 1.5 s and delivers
     * it on the main thread. The 30 s timeout counts from subscription, so time spent waiting to
     * come online also counts.
     */
    public void checkRequestAddFriend() {
        if (addFriendRequest != null && AkeyChatUtils.opBaseResultObserver != null) {
            Observable.<String>create(emitter -> waitForOnline(emitter)).flatMap(s -> getAddFriendRequest(s))
                    .map(opBaseResult -> delayResult(opBaseResult)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).timeout(30, TimeUnit.SECONDS).
                    observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(AkeyChatUtils.opBaseResultObserver);
        }
    }

    public void clearAllSelectedUserInList() {
        if (selectedUsers2 != null) {
            selectedUsers2.clear();
        }
    }

    /**
     * The observer is released only when it has a disposable; the stored request is always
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

    /**
     * Drops the reference only; the list passed to setSelectedUsers is not cleared.
     */
    public void clearSelectedUsers() {
        selectedUsers = null;
    }

    /**
     * Moves the user's node to root "0" without removing it. Empty names are ignored.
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
     * Every non-null user with a name is stored in contacters, but not all enter the org tree. The
     * assistant is left out while its UI is hidden, and "operator" is always left out.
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
     * Sends a subscribe presence carrying the status text to the given bare JID. A malformed JID
     * returns silently, a missing roster or connection only logs, and send failures are printed.
     * Nothing propagates despite the throws clause.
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

    /**
     * Removes only the contacts row; contacters and the org tree are untouched.
     */
    public void delUserLocal(String name) {
        deleteByField2("contacts", "contact_name", name);
    }

    /**
     * Closes the database and clears friends, strangers and phone contacts. meUser, the org tree,
     * temp users and selections are kept.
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

    /**
     * Unlike clearAllSelectedUserInList, also drops the list, so the next getSelectedUserList call
     * builds a new one.
     */
    public void clearSelectedUserList() {
        if (selectedUsers2 != null) {
            this.selectedUsers2.clear();
            this.selectedUsers2 = null;
        }
    }

    public void deleteStrangersFromDB(ArrayList<String> strangers) {
        deleteByFieldList("strangers", "stg_name", strangers);
    }

    /**
     * Returns the number of deleted rows; also 0 when no helper is available.
     */
    public int deleteOneStrangerFromDB(String name) {

        return deleteByField2("strangers", "stg_name", name);
    }

    /**
     * Accepts a username or a JID. A JID whose text does not contain the current server domain is
     * first mapped to "name#serverId"; one that does is mapped to its local part. Example: "u1@" +
     * the current domain checks key "u1", and "u1" is checked as is.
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

    /**
     * Reloads the profile from my_info when none is cached, or when the cached JID no longer
     * matches the current account, for example after switching accounts.
     */
    public void checkUserMe() {
        String currentUserName = AccountManager.getInstance().getUsername();
        if (meUser == null || !getJidByName(currentUserName).equals(meUser.getJID())) {
            Log.w(TAG, "userMe is null or should be reinitialize!");
            meUser = getLocalUserMe(AccountManager.getInstance().getUsername());
        }
    }

    /**
     * Sends the add-friend IQ up to three times, stopping at a successful reply. The stanza, and
     * so its id, is reused, so one collector receives every reply. A reply of another type fails
     * with SERVER_INTERNAL_ERR. Trace: no reply (retry 1), no reply (retry 2), then ++retry
     * reaches 3 on the third pass and the loop stops. A null reply then gives TIMEOUT; any reply,
     * even an unsuccessful one, is emitted with its result.
     */
    private static void sendAddUserRequest(String userName, String remarkName,
                                           String recommendedSrcName, ObservableEmitter emitter) throws Exception {
        Log.i(TAG, "check time:" + System.currentTimeMillis() + "," + Thread.currentThread().getName());
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null send add user failed");
            emitter.onError(new IQException(IQException.OFFLINE));
            return;
        }
        IQFromTo iqFromTo = getIQFromTo();
        Stanza iq = new AddFriendIQ(iqFromTo, userName, remarkName, recommendedSrcName);
        StanzaCollector sc = conn.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        Stanza response = null;
        AddFriendIQ response_NotConn = null;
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
                if (++retry < 3 && (response_NotConn == null || !response_NotConn.isSuccess()))
                    continue;
                sc.cancel();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof ClassCastException) {
                    sc.cancel();
                    emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                    return;
                }
                Log.w(TAG, "encounter excp(fail) when send add user result");
                break;
            }
        }
        if (response_NotConn == null) {
            emitter.onError(new IQException(IQException.TIMEOUT));
        } else {
            emitter.onNext(response_NotConn.getMResult());
            emitter.onComplete();
        }
    }

    /**
     * Merges a friend sync record into the cached User. Other-server users are keyed
     * "name#serverId". A user who is not yet a friend is taken from strangers and added to
     * contacters before the version check. A record older than the cached version returns null.
     * Fields are applied only when present. Example: "u1" from server "s2" is found as "u1#s2".
     * The username field renames it "u1", and the end of the method renames it back to "u1#s2"
     * with the other server's JID.
     */
    public User generateAFriend(Akeychat.UserPublicSyncResponse userPublicSyncResponse){
        if(userPublicSyncResponse == null){
            return null;
        }
        User user = null;
        String uname = userPublicSyncResponse.getUsername();
        // a friend of the own server (its server id is the current server's id) keeps the bare username
        boolean otherServer = userPublicSyncResponse.hasServerId()
                && !AppConfigManager.getInstance().getServerId().equals(userPublicSyncResponse.getServerId());
        if (otherServer) {
            uname = uname + "#" + userPublicSyncResponse.getServerId();
        }
        user = getContacterByUserName(uname);
        if (user == null) {
            user = getOneStrangerByName(uname,true);
            addOneUserIntoContacters(user);
        }

        if (userPublicSyncResponse.hasVersioncode()) {
            if (user.getVersionCode() > userPublicSyncResponse.getVersioncode()) {
                Log.w("UserManager", "give up update,cur ver_code:" + user.getVersionCode() + ",targer ver-code:" +
                        userPublicSyncResponse.getVersioncode());
                return  null;
            }
            user.setVersionCode(userPublicSyncResponse.getVersioncode());
        }
        if (userPublicSyncResponse.hasUsername()) {
            user.setName(userPublicSyncResponse.getUsername());
            user.setJID(getJidByName(user.getName()));
        }
        if (userPublicSyncResponse.hasNickname()) {
            user.setNickName(userPublicSyncResponse.getNickname());
        }
        // The role is kept unless the record has one; an empty role falls back to Role.DEFAULT.
        if (userPublicSyncResponse.hasUserRoleId()) {
            user.setUser_role_id(userPublicSyncResponse.getUserRoleId());
        }else if (TextUtils.isEmpty(user.getUser_role_id())) {
            user.setUser_role_id(Role.DEFAULT);
        }
        if (userPublicSyncResponse.hasSex()) {
            user.setGender(userPublicSyncResponse.getSex().toString());
        }
        if (userPublicSyncResponse.hasRemark()) {
            user.setRemark(userPublicSyncResponse.getRemark());
        }
        if (userPublicSyncResponse.hasRegion()) {
            user.setRegion(userPublicSyncResponse.getRegion());
        }
        if (userPublicSyncResponse.hasPhotoThumbUrl()) {
            user.setHeadImgThumb(userPublicSyncResponse.getPhotoThumbUrl());
        }
        if (userPublicSyncResponse.hasPhotoOriginalUrl()) {
            user.setHeadImgOrignal(userPublicSyncResponse.getPhotoOriginalUrl());
        }
        if (userPublicSyncResponse.hasBindingId()) {
            user.setBindingID(userPublicSyncResponse.getBindingId());
        }
        if (userPublicSyncResponse.hasAppPlt()) {
            user.setmPlatform(userPublicSyncResponse.getAppPlt().toString());
        }
        if (userPublicSyncResponse.hasAppVer()) {
            user.setAppVer(userPublicSyncResponse.getAppVer());
        }
        if(userPublicSyncResponse.hasShowPhoneSwitch()){
            user.setShowPhoneNumber(Boolean.toString(userPublicSyncResponse.getShowPhoneSwitch()));
        }
        // Three cases: a present id replaces the old one, the explicit empty flag clears it to "",
        // and otherwise the old id is kept.
        if (userPublicSyncResponse.hasAkeyid()) {
            user.setAkeyId(userPublicSyncResponse.getAkeyid());
        } else if (userPublicSyncResponse.hasSetAkeyidEmpty()) {
            user.setAkeyId("");
        } else {
            Log.w("UserManager", "no akey id:" + user.getName());
        }
        if (userPublicSyncResponse.hasPasscode()) {
            user.setPasscodeSwitch(userPublicSyncResponse.getPasscode());
        }
        if (userPublicSyncResponse.hasScreenshotPunish()) {
            user.setScreenShotPunish(userPublicSyncResponse.getScreenshotPunish());
        }
        // Setting a department also re-links the user's org node (notifyUI true).
        if (userPublicSyncResponse.hasDepartmentId()) {
            user.setmDepartment(userPublicSyncResponse.getDepartmentId());
            inflateUserDepartmentInfoAfterSetDepartmentId(user,true);
        }
        if (userPublicSyncResponse.hasGroup()) {
            user.setmGroup(userPublicSyncResponse.getGroup());
        }
        if (userPublicSyncResponse.hasSortNumber()) {
            user.setmSortNumber(userPublicSyncResponse.getSortNumber());
        }
        if (userPublicSyncResponse.hasPublicKeyBundle()) {
            user.setmPubKeyBundle(userPublicSyncResponse.getPublicKeyBundle());
        }
        if (userPublicSyncResponse.hasDuty()) {
            user.setDuty(userPublicSyncResponse.getDuty());
        }
        if(userPublicSyncResponse.hasLabel()){
            user.setLabel(userPublicSyncResponse.getLabel());
            user.formatLabels();
        }
        if(userPublicSyncResponse.hasPhonenumber()){
            user.setPhone(userPublicSyncResponse.getPhonenumber());
        }
        if(userPublicSyncResponse.hasWeixinNickname()){
            user.setWeChatNick(userPublicSyncResponse.getWeixinNickname());
        }
        if(userPublicSyncResponse.hasEmailAddress()){
            user.setEmailAddress(userPublicSyncResponse.getEmailAddress());
        }
        if(userPublicSyncResponse.hasThurayaId()){
            user.setThurayaId(userPublicSyncResponse.getThurayaId());
        }
        if(userPublicSyncResponse.hasBeidouId()){
            user.setBdsId(userPublicSyncResponse.getBeidouId());
        }
        if(userPublicSyncResponse.hasWhatsappId()){
            user.setWhatsAppId(userPublicSyncResponse.getWhatsappId());
        }
        if (userPublicSyncResponse.hasUserStatus()) {
            user.setAccountStatus(userPublicSyncResponse.getUserStatus().name());
        }
        // The group list is replaced only when the record has entries; an empty list keeps the old
        // groups.
        if (userPublicSyncResponse.getNewGroupList().size()>0) {
            List<Akeychat.GroupInfo> newGroupList = userPublicSyncResponse.getNewGroupList();
            List<OrgDepBean> newGroup = new ArrayList<>();
            for (Akeychat.GroupInfo groupInfo : newGroupList) {
                newGroup.add(new OrgDepBean(groupInfo.getDepartmentId(), groupInfo.getDuty()));
            }
            user.setNewGroup(newGroup);
        }
        if (otherServer) {
            String sid = userPublicSyncResponse.getServerId();

            user.setName(user.getName() + "#" + sid);
            user.setJID(AccountManager.getInstance().getJidByNameForOtherServer(user.getName()));
        }
        return user;
    }

    /**
     * Builds or refreshes the assistant from its sync record without adding it to contacters. The
     * JID is always customerservice@ the current domain. Without a username the result is null,
     * although a cached assistant has already had its JID set.
     */
    public User generateAKAssistantInfoSyncResponse(Akeychat.AkeyXiaomiSyncResponse userPublicSyncResponse){
        if(userPublicSyncResponse == null){
            Log.w("UserManager", "akey xiaomi response is null.");
            return  null;
        }

        Log.d("UserManager", "Customer Service info response :" + userPublicSyncResponse.getVersioncode() + " " +
                userPublicSyncResponse.getUsername());
        User user = null;
        String uname = userPublicSyncResponse.getUsername();

        user = getContacterByUserName(uname);
        if (user == null) {
            user = new User();
            user.setName(uname);
        }

        user.setJID("customerservice@" + AccountManager.getInstance().getServer().getXmppDomain());
        if (userPublicSyncResponse.hasUsername()) {
            user.setName(userPublicSyncResponse.getUsername());
            if (userPublicSyncResponse.hasVersioncode()) {
                user.setVersionCode(userPublicSyncResponse.getVersioncode());
            }
            if (userPublicSyncResponse.hasNickname()) {
                user.loadNicknameAndNamePY(userPublicSyncResponse.getNickname(), "@",
                        "@", "1",
                        "@", null);
            }
            if (userPublicSyncResponse.hasSex()) {
                user.setGender(userPublicSyncResponse.getSex().name());
            }
            if (userPublicSyncResponse.hasRemark()) {
                user.setRemark(userPublicSyncResponse.getRemark());
            }
            if (userPublicSyncResponse.hasRegion()) {
                user.setRegion(userPublicSyncResponse.getRegion());
            }
            if (userPublicSyncResponse.hasPhotoThumbUrl()) {
                user.setHeadImgThumb(userPublicSyncResponse.getPhotoThumbUrl());
            }
            if (userPublicSyncResponse.hasPhotoOriginalUrl()) {
                user.setHeadImgOrignal(userPublicSyncResponse.getPhotoOriginalUrl());
            }
            // the assistant always sorts first
            user.setmSortNumber(-Float.MAX_VALUE);
            Log.d("UserManager", "Customer Service :" + user.toString());
            return user;
        }else{
            Log.w("UserManager","do not has a user name,"+userPublicSyncResponse.toString());
        }

        return null;
    }

    /**
     * With a non-null flag, a new detached User is built and not cached. With null, the cached
     * stranger of that name is updated, or created, in place. Unlike generateAFriend, a missing or
     * empty role always resets the role to Role.DEFAULT.
     */
    public User generateAStranger(Akeychat.StrangerInfo strangerInfo,String generateImmediately){
        if(strangerInfo == null){
            return null;
        }
        User user = null;

        if(generateImmediately != null) {
            user = new User();
            user.setName(strangerInfo.getUsername());
            user.setJID(getJidByName(strangerInfo.getUsername()));
        }else {
            user = getOneStrangerByName(strangerInfo.getUsername(), true);
        }
        if (strangerInfo.hasNickname()) {
            user.setNickName(strangerInfo.getNickname());
        }
        if (strangerInfo.hasSex()) {
            user.setGender(strangerInfo.getSex().toString());
        }
        if (strangerInfo.hasRemark()) {
            user.setRemark(strangerInfo.getRemark());
        }
        if (strangerInfo.hasRegion()) {
            user.setRegion(strangerInfo.getRegion());
        }
        if (strangerInfo.hasPhotoThumbUrl()) {
            user.setHeadImgThumb(strangerInfo.getPhotoThumbUrl());
        }
        if (strangerInfo.hasPhotoOriginalUrl()) {
            user.setHeadImgOrignal(strangerInfo.getPhotoOriginalUrl());
        }

        if (strangerInfo.hasAkeyid()) {
            user.setAkeyId(strangerInfo.getAkeyid());
        } else if(strangerInfo.hasSetAkeyidEmpty()){
            user.setAkeyId("");
        }

        if (strangerInfo.hasDepartmentId()) {
            user.setmDepartment(strangerInfo.getDepartmentId());
            inflateUserDepartmentInfoAfterSetDepartmentId(user,false);
        }
        if (strangerInfo.hasGroup()) {
            user.setmGroup(strangerInfo.getGroup());
        }
        if (strangerInfo.hasSortNumber()) {
            user.setmSortNumber(strangerInfo.getSortNumber());
        }
        if (strangerInfo.hasDuty()) {
            user.setDuty(strangerInfo.getDuty());
        }
        if (strangerInfo.hasUserRoleId() && !TextUtils.isEmpty(strangerInfo.getUserRoleId())) {
            user.setUser_role_id(strangerInfo.getUserRoleId());
        } else {
            user.setUser_role_id(Role.DEFAULT);
        }
        if (strangerInfo.hasUserStatus()) {
            user.setAccountStatus(strangerInfo.getUserStatus().name());
        }
        if (strangerInfo.getNewGroupList().size() > 0) {
            List<Akeychat.GroupInfo> newGroupList = strangerInfo.getNewGroupList();
            List<OrgDepBean> newGroup = new ArrayList<>();
            for (Akeychat.GroupInfo groupInfo : newGroupList) {
                newGroup.add(new OrgDepBean(groupInfo.getDepartmentId(), groupInfo.getDuty()));
            }
            user.setNewGroup(newGroup);
        }
        return user;
    }

    /**
     * Merges the own public sync record into meUser, creating it when null, and returns it;
     * nothing is written to my_info here. A record without a username returns null, though meUser
     * may already exist by then. The JID is always username@ the current domain, and a changed
     * phone is also saved to AccountManager. The two punish lists work in opposite directions. A
     * readonly entry with value true removes the name from fRFriendList, and false adds it. A
     * screenshot entry with true adds the name to fFriendList, and false removes it.
     */
    public User generateUserMePublicInfoBySyncResponse(Akeychat.UserPublicSyncResponse response){
        if(response == null){
            return  null;
        }
        User me;
        new ArrayList<>();

        if (meUser == null) {
            meUser = new User();
            Log.i("UserManager", "new user me obj in sync-me:" + meUser.hashCode());
        }
        me = meUser;

        if (response.hasUsername()) {
            me.setName(response.getUsername());
            me.setJID((me.getName() + "@" + AccountManager.getInstance().getServer().getXmppDomain()));
        } else {
            return null;
        }
        if (response.hasVersioncode()) {
            me.setVersionCode(response.getVersioncode());
        }
        if (response.hasNickname()) {
            me.setNickName(response.getNickname());
        }
        if (response.hasSex()) {
            me.setGender(response.getSex().name());
        }
        if (response.hasRemark()) {
            me.setRemark(response.getRemark());
        }
        if (response.hasRegion()) {
            me.setRegion(response.getRegion());
        }
        if (response.hasPhotoThumbUrl()) {
            me.setHeadImgThumb(response.getPhotoThumbUrl());
        }
        if (response.hasPhotoOriginalUrl()) {
            me.setHeadImgOrignal(response.getPhotoOriginalUrl());
        }
        if (response.hasBindingId()) {
            me.setBindingID(response.getBindingId());
        }
        if (response.hasPublicKey()) {
            me.setPublicKey(response.getPublicKey());
        }
        if(response.hasShowPhoneSwitch()){
            me.setShowPhoneNumber(""+response.getShowPhoneSwitch());
        }
        if (response.hasAkeyid()) {
            me.setAkeyId(response.getAkeyid());
            Log.i("UserManager","my akey id is:"+ Base64Codec.encodeBytes(response.getAkeyid().getBytes()));
        } else if(response.hasSetAkeyidEmpty()){
            me.setAkeyId("");
        } else {
            Log.i("UserManager","my akey id is empty");
        }


        if (response.hasPasscode()) {
            me.setPasscodeSwitch(response.getPasscode());
        }
        if (response.hasScreenshotPunish()) {
            me.setScreenShotPunish(response.getScreenshotPunish());
        }
        if (response.hasDepartmentId()) {
            me.setmDepartment(response.getDepartmentId());
            inflateUserDepartmentInfoAfterSetDepartmentId(me,true);
        }
        if (response.hasGroup()) {
            me.setmGroup(response.getGroup());
        }
        if (response.hasSortNumber()) {
            me.setmSortNumber(response.getSortNumber());
        }
        if (response.hasPublicKeyBundle()) {
            me.setmPubKeyBundle(response.getPublicKeyBundle());
        }
        if (response.hasDuty()) {
            me.setDuty(response.getDuty());
        }

        if(response.hasLabel()){
            me.setLabel(response.getLabel());
            me.formatLabels();
        }

        if(response.hasPhonenumber()){
            String phone = response.getPhonenumber();
            me.setPhone(response.getPhonenumber());
            if(!phone.equals(AccountManager.getInstance().getPhone())) {
                AccountManager.getInstance().savePhone(phone);
            }
        }
        if(response.hasWeixinNickname()){
            me.setWeChatNick(response.getWeixinNickname());
        }
        if(response.hasEmailAddress()){
            me.setEmailAddress(response.getEmailAddress());
        }
        if(response.hasThurayaId()){
            me.setThurayaId(response.getThurayaId());
        }
        if(response.hasBeidouId()){
            me.setBdsId(response.getBeidouId());
        }
        if(response.hasWhatsappId()){
            me.setWhatsAppId(response.getWhatsappId());
        }

        if (response.getNewGroupList().size()>0) {
            List<Akeychat.GroupInfo> newGroupList = response.getNewGroupList();
            List<OrgDepBean> newGroup = new ArrayList<>();
            for (Akeychat.GroupInfo groupInfo : newGroupList) {
                newGroup.add(new OrgDepBean(groupInfo.getDepartmentId(), groupInfo.getDuty()));
            }
            me.setNewGroup(newGroup);
        }

        // Unlike generateAFriend, an absent role here always resets the own role to the default.
        if (response.hasUserRoleId()) {
            me.setUser_role_id(response.getUserRoleId());
        } else {
            //服务端没有赋值时,设置默认值
            me.setUser_role_id(Role.DEFAULT);
        }

        Log.debug("abc值", response.toString());
        if (response.getFriendReadonlyScreenshotPunishCount()>0) {
            List<Akeychat.FriendReadonlyScreenshotPunish> punishList = response.getFriendReadonlyScreenshotPunishList();
            for (Akeychat.FriendReadonlyScreenshotPunish item : punishList) {
                Log.debug("abc值", item.toString());
                if (item.getValue()) {
                    me.getfRFriendList().remove(item.getUsername());
                } else {
                    me.getfRFriendList().add(item.getUsername());
                }
            }
        }
        if (response.getFriendScreenshotPunishCount()>0) {
            List<Akeychat.FriendScreenshotPunish> punishList = response.getFriendScreenshotPunishList();
            for (Akeychat.FriendScreenshotPunish item : punishList) {
                if (item.getValue()) {
                    me.getfFriendList().add(item.getUsername());
                } else {
                    me.getfFriendList().remove(item.getUsername());

                }

            }
        }
        return me;
    }

    /**
     * Blocking query for one user. Returns null when there is no connection, the send fails, or
     * the reply times out or has another type.
     */
    public UserBasicIQ getAStrangerFromServer(String username){

        UserBasicIQ info = new UserBasicIQ(username);

        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if(connection == null){
            Log.w("UserManager", "connection is null query user failed");
            return  null;
        }

        StanzaCollector collector =null;
        collector = connection.createStanzaCollector(new StanzaIdFilter(info.getStanzaId()));
        try{
            connection.sendStanza(info);
        }catch (Exception e){
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query user ");
            collector.cancel();
            return  null;
        }
        UserBasicIQ result = null;
        try {
            result = (UserBasicIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        }catch (Exception e){
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) whenquery user result");
            collector.cancel();
            return  null;
        }
        if(result == null){
            Log.w("UserManager", "response is null when  query user result");
            return  null;
        }
        return  result;
    }

    /**
     * One entry per friend with a non-empty remark nickname, addressed by the JID built from its
     * key. The assistant and entries without a User are skipped.
     */
    public List<Akeychat.UserPrivateWithString> getAliasList(){
        List<Akeychat.UserPrivateWithString> list = new ArrayList<>();
        if(contacters == null){
            Log.w("UserManager","contacter is null get null push status list");
            return list;
        }
        Iterator<String> itor = contacters.keySet().iterator();
        Akeychat.UserPrivateWithString.Builder builder = Akeychat.UserPrivateWithString.newBuilder();


        while(itor.hasNext()){
            String name = itor.next();
            if("customerservice".equals(name)){
                Log.w("UserManager","akey xiaomi do not need caculate alias");
                continue;
            }
            User user = contacters.get(name);
            if(user == null){
                Log.w("UserManager","sorry his("+name+") info is null,skit him/her");
                continue;
            }
            String remarkName = user.getRemarkNickName();
            if(TextUtils.isEmpty(remarkName)){
                continue;
            }
            builder.clear();
            builder.setWithId(getJidByName(name));
            builder.setValue(remarkName);
            list.add(builder.build());
        }
        return  list;
    }

    /**
     * Builds the display order of the org tree. First come user nodes under a department (by
     * pinyin), then nodes without a user (by pinyin), then root users with a sort number
     * (OrgComparator(1)). Root users with a letter follow (OrgComparator(0)), and the "#" root
     * users come last, in map order. Without a map, an empty list is returned.
     */
    public ArrayList<OrgNode> getAllOrgList() {
        ArrayList<OrgNode> officeList = new ArrayList<>();

        if (orgNodeMap == null) {
            Log.w("UserManager", "empty nodes");
            return officeList;
        }

        ArrayList<OrgNode> orgList = new ArrayList<>();
        Iterator<String> localKeys = orgNodeMap.keySet().iterator();
        departmentNodes = new ArrayList<>();
        hashNodes = new ArrayList<>();
        letterNodes = new ArrayList<>();
        while (localKeys.hasNext()) {
            OrgNode node = orgNodeMap.get(localKeys.next());
            if (node!= null && node.getmUser() == null) {
                officeList.add(node);
            } else if (node!= null && node.getmUser() != null) {
                if ("0".equals(node.mParentId)) {//要家到一个已知的根列表里
                    classifyOrgNode(node);
                } else {
                    orgList.add(node);
                }
            }

        }
        Collections.sort(officeList, new PinyinComparator());
        Collections.sort(orgList, new PinyinComparator());
        Collections.sort(departmentNodes, new OrgComparator(1));
        Collections.sort(letterNodes, new OrgComparator(0));
        orgList.addAll(officeList);
        orgList.addAll(departmentNodes);
        orgList.addAll(letterNodes);
        orgList.addAll(hashNodes);
        return orgList;
    }

    /**
     * Wraps one already computed list; the tree is built when this method is called, not when the
     * Flowable is subscribed.
     */
    public Flowable<ArrayList<OrgNode>> getAllOrgListWithRx() {
        return Flowable.just(getAllOrgList());
    }



    /**
     * Expects a JID string, because it is looked up as a bare JID. Desktop resources take
     * precedence over other resources, which take precedence over an empty resource. Example:
     * ["desktop.a", "m1"] give desktop_online, ["m1"] gives phone_online and [""] gives online. No
     * entry, or an empty list, gives offline.
     */
    public String getAvailablePlatform(String userName) {
        if(TextUtils.isEmpty(userName)){
            return StringUtils.getStrByResId(StringRes.offline);
        }
        List<Resourcepart> p = resourcesByJid.get(getBareJid(userName));
        if(p == null){
            return StringUtils.getStrByResId(StringRes.offline);
        }else {
            boolean hasDesktop = false;
            boolean hasMobile = false;
            boolean bNoResource = false;
            for (Resourcepart resource : p) {
                String desc = resource.toString();
                if (desc.startsWith("desktop.")) {
                    hasDesktop = true;
                }else if(!TextUtils.isEmpty(desc)){
                    hasMobile = true;
                }else{
                    bNoResource = true;
                }
            }
            if(hasDesktop){
                return StringUtils.getStrByResId(StringRes.desktop_online);
            }else if(hasMobile){
                return StringUtils.getStrByResId(StringRes.phone_online);
            }else if(bNoResource) {
                return StringUtils.getStrByResId(StringRes.online);
            }else{
                return StringUtils.getStrByResId(StringRes.offline);
            }
        }
    }

    /**
     * Counts friends without the "operator" entry, and also without "customerservice" while its UI
     * is hidden. Example: keys {u1, customerservice, operator} give 1 when hidden and 2 otherwise.
     */
    public int getContactCount(){
        if(contacters == null){
            return 0;
        }
        // The "operator" (feedback) entry is never listed, so it is not counted; with customer service
        // hidden, the "customerservice" entry present is not counted either.
        if(AccountManager.isNeedHideCustomServiceUI() && contacters.keySet().size() != 0) {
            return contacters.keySet().size() - (contacters.containsKey("customerservice") ? 1:0) - (contacters.containsKey("operator") ? 1:0);
        }else{
            return contacters.keySet().size() - (contacters.containsKey("operator") ? 1:0);
        }
    }


    /**
     * Exact key lookup, so JIDs must be mapped with getUserNameByJid first.
     */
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

    /**
     * Raw map size, including the assistant and operator entries.
     */
    public int getFriendCount() {
        if (contacters == null) {
            return 0;
        } else
            return contacters.size();

    }

    /**
     * Rebuilds one sync record per friend from the cache, skipping the assistant and the own
     * account. A single builder is cleared and reused. Optional strings are set only when
     * non-empty, while version, nickname, sex, platform and the switches are always set. Returns
     * null without a map.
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

    /**
     * Throws when the map is gone. Returns every friend except the own JID, the assistant and
     * operator included.
     */
    public List<User> getFriendList() {
        if (contacters == null) {
            throw new RuntimeException("mFriendsMap is null");
        }
        List<User> ret = new ArrayList<>();
        for (Object o : contacters.keySet()) {
            User u = contacters.get(o);
            if (u == null)
                continue;
            if (!isUserMebyJID(u.getJID()))
                ret.add(u);
        }


        return ret;
    }

    /**
     * Skips the assistant by name and any feedback master.
     */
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

    /**
     * Returns meUser when no helper exists. Otherwise getLocalMyUser maps the my_info row, filling
     * meUser in place when it exists, and the stored security phone is attached. Null means there
     * is no row for that name.
     */
    public User getLocalUserMe(String host_user) {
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

        if (phone != null && curUser != null) {
            curUser.setSecurityPhone(phone);
        }
        return curUser;
    }

    /**
     * Creates an empty stranger when none is cached.
     */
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
        if (null == name) {
            new Exception("check invoke stack-user name is null").printStackTrace();
            return null;
        }
        // Lookup is by the name's hashCode, so a different name with the same hash returns that
        // other user. With create set, a missing name gets a bare User with name and JID,
        // registered in userMap and ramUsers. The nested synchronized call re-enters the same
        // lock.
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

    /**
     * The reply map is looked up with the same string that was queried, so the argument must match
     * the keys of the server reply.
     */
    public User getOneStrangerFormServer(String jid) {
        Map<String, User> ret = getStrangerFromServer(jid);
        if (ret != null) {
            //get one user
            return ret.get(jid);
        } else
            return null;
    }

    /**
     * Returns only users stored by addOneTempUser; nothing is created.
     */
    public User getOneTempUser(String name) {
        if (name == null) {
            Log.w("UserManager", "name is null get tmp user fialed");
            return null;
        }
        return tempUsers.get(name.hashCode());
    }

    /**
     * The argument is used directly as an orgNodeMap key, and that map is keyed by username.
     */
    public OrgNode getOrgNode(String departmentId) {
        return orgNodeMap.get(departmentId);
    }

    public Map<String, String> getPhoneContacters() {
        return jidToName;
    }

    /**
     * Returns the same object after the first call, so later nickname or account changes do not
     * reach it.
     */
    @NonNull
    public User getPrivateCloud() {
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

    /**
     * Each value is the inverse of the friend's push status: push on gives false. The assistant
     * and missing users are skipped.
     */
    public List<Akeychat.UserPrivateWithBoolean> getPushSwitchList() {
        List<Akeychat.UserPrivateWithBoolean> list = new ArrayList<>();
        if (contacters == null) {
            Log.w("UserManager", "contacter is null get null push status list");
            return list;
        }
        Akeychat.UserPrivateWithBoolean.Builder pushSwitchBuilder = Akeychat.UserPrivateWithBoolean.newBuilder();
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
            pushSwitchBuilder.clear();
            pushSwitchBuilder.setWithId(getJidByName(username));
            pushSwitchBuilder.setValue(!user.getPushStatus());
            list.add(pushSwitchBuilder.build());

        }
        return list;
    }

    /**
     * Creates the list on demand, so callers never get null.
     */
    public synchronized ArrayList<Object> getSelectedUserList() {
        if (selectedUsers2 == null)
            selectedUsers2 = new ArrayList<>();
        return selectedUsers2;
    }

    public List<User> getSelectedUsers() {
        return this.selectedUsers;
    }

    /**
     * Example: name "u1#s2" with akey id "a1" gives "a1:s2". Names without "#" give "".
     */
    public String getShowServerIdWithAkeyIdByUserName(User user) {
        if (user == null)
            return "";
        String includeBoxInfo = user.getName();
        if (!TextUtils.isEmpty(includeBoxInfo) && includeBoxInfo.contains("#")) {
            String[] array = includeBoxInfo.split("#");
            if (array.length > 1)
                return user.getAkeyId() + ":" + array[1];
        }
        return "";
    }

    /**
     * The second argument is used as a server id to pick the destination domain. Blocking; returns
     * null on every failure.
     */
    public HashMap<String, User> getStrangerFromOtherServer
            (String userQueryOtherServer, final String akeyId) {
        IQFromTo ic = getIQFromToByServerId(akeyId);
        UserBasicIQ request = new UserBasicIQ(userQueryOtherServer, ic);

        XMPPConnection xmppConnection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        UserBasicIQ response;
        if (xmppConnection == null) {
            Log.w("UserManager", "connection is null query user failed");
            return null;
        }
        StanzaCollector collector = xmppConnection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        try {
            xmppConnection.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query user ");
            collector.cancel();
            return null;
        }
        try {
            response = (UserBasicIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) whenquery user result");
            collector.cancel();
            return null;
        }
        if (response == null) {
            Log.w("UserManager", "response is null when  query user result");
            return null;
        }

        return response.getmQueryedUsers();
    }

    /**
     * When StringUtils.isContainsSplicer accepts the text, it is split on "#" into keyword and
     * server id and searched on that server. Found users are cached as strangers unless they are
     * friends or the own account. Otherwise a UserBasicIQ is sent and the reply's user map is
     * returned. Null on any failure.
     */
    public HashMap<String, User> getStrangerFromServer(String userQuery) {
        Log.i("UserManager", "getStrangerFromServer key is " + userQuery);
        UserBasicIQ request;
        // special user or user from other server
        final boolean SAPRATOR = StringUtils.isContainsSplicer(userQuery);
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
        StanzaCollector collector = xmppConnection.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        try {
            xmppConnection.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query user ");
            collector.cancel();
            return null;
        }
        try {
            response = (UserBasicIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) whenquery user result");
            collector.cancel();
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

    /**
     * A missing row or empty text counts as version 0.
     */
    public long getSyncInfoVersionCode(String infoKey) {
        DatabaseHelper helper = getDbHelper();
        long ret = 0;
        String versionCode = helper.queryForObject(
                (c, i) ->
                        getSyncVerCode(c, i),
                "select * from sync_info where sync_type=?",
                new String[]{infoKey});
        if (StringUtils.isEmptyString(versionCode))
            versionCode = "0";
        ret = Long.parseLong(versionCode);
        return ret;
    }

    /**
     * Fetches one user from the server; a result without JID or nickname counts as not found. With
     * isSave, the result is merged into the cached stranger and queued for storage.
     */
    public User getUserByName(String user_name, boolean isSave) {
        User ret = null;
        Map<String, User> userMap = getStrangerFromServer(user_name);
        if (userMap != null) {
            ret = userMap.get(user_name);
        }
        if (ret == null || ret.getJID() == null || ret.getNickName() == null) {
            ret = null;
            Log.w("UserManager", "get one user from server failed,name:" + user_name);
        } else {
            if (isSave)
                addOrUpdateStrangerInRamAndDB(ret);

        }
        return ret;
    }

    /**
     * Never queries the server. It checks the own profile, then friends, then the stranger cache,
     * which creates an empty entry for unknown names.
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


    /**
     * Returns the first friend whose phone text equals the argument, in map iteration order.
     */
    public User getUserByPhone(String phone) {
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

    /**
     * Accepts a JID or a plain username. A null map is replaced by an empty one, and the lookup
     * then returns null.
     */
    public User getUserIncontacters(String jid) {
        if (StringUtils.empty(jid)) {
            Log.e("UserManager", "jid is empty.");
            return null;
        }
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
            contacters = new ConcurrentHashMap<>();
            return null;
        }
    }

    /**
     * Checks friends first, then the stranger cache, which creates an empty stranger for unknown
     * names. The server query after it runs only if that lookup returns null.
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

    /**
     * Checks the own profile, friends, then the stranger cache (creating an empty entry) before
     * asking the server.
     */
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

    /**
     * Calls getUserInfoByName with both flags false, so unknown names are skipped rather than
     * fetched or created.
     */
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

    /**
     * Loads from my_info when nothing is cached. Without a row, a bare User with the account name
     * and JID is cached. Returns null only when the account username is empty.
     */
    public User getUserMe() {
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

    /**
     * Returns the local part, adding "#serverId" for JIDs of another domain. Example: "u1@" + the
     * current domain gives "u1". "u1@d2" gives "u1#" plus the id AccountManager has for d2, and
     * "u1" gives "u1". Conference, feedback and bot JIDs keep the bare local part.
     */
    public String getUserNameByJid(String jid) {
        String userName = "";
        String[] strArr;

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

    /**
     * Anything that is not a Group or a GroupUser is cast to User.
     */
    public String getUserSelectedNickName(Object o) {
        if (o == null)
            return "";
        String ret = "";
        if (o instanceof Group)
            ret = ((Group) o).getNickName();
        else if (o instanceof GroupUser) {
            ret = ((GroupUser) o).getmNickname();
        } else {
            ret = ((User) o).getNickName();
        }
        return ret;
    }

    /**
     * Returns the live map, not a copy.
     */
    public ConcurrentHashMap<String, User> getmFriendsMap() {
        return contacters;
    }

    /**
     * Builds a detached User from a sync record without touching the caches. The version code is
     * always copied, so an unset field gives protobuf's default of 0. Setting a department fills
     * organization names without touching the org tree.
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
            user.formatLabels();
        }
        return user;
    }
    private ArrayList<Object> selectedItems;

    /**
     * Sets the static field, so every UserManager shares the helper.
     */
    public void initDbhelper(DbHelper dbHelper) {
        UserManager.dbHelper = dbHelper;
    }

    /**
     * Ids of 0 or less are ignored. Organization names are copied only when the department is
     * known; otherwise the old names stay. With notifyUI, the user's org node is removed (walking
     * up empty parents) and re-added under the new department.
     */
    public void inflateUserDepartmentInfoAfterSetDepartmentId(User u, boolean notifyUI) {
        if (u == null) {
            Log.w("UserManager", "null user");
            return;
        }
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
            removeOrgNode(u.getName());
            addUserToOrgTree(u);
        }
    }

    /**
     * Pure prefix test: "bot1" and "channel9" match, as does any other name that starts with those
     * letters.
     */
    public boolean isBotOrChannel(String userName) {
        if (TextUtils.isEmpty(userName)) {
            return false;
        }
        return userName.startsWith("bot") || userName.startsWith("channel");
    }

    /**
     * First tries a friend key or JID, then any friend whose phone text equals the input.
     */
    public boolean isMyFriend(String input) {
        if (TextUtils.isEmpty(input)) {
            Log.w("UserManager", "name is empty:" + input);
            return false;
        }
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

    /**
     * Returns the insert result, or -1 while the static helper is null.
     */
    public long insert(String table, ContentValues values) {
        if (dbHelper != null) {
            return getDbHelper().insert(table, values);
        } else {
            Log.w("UserManager", "db helper is null,insert failed");
            return -1;
        }
    }

    /**
     * When the server no longer supports the assistant, removes it from memory and posts
     * UserRemovedEvent. Otherwise loads it from akey_assistant and posts FriendAddedEvent.
     * Exceptions are logged, not thrown.
     */
    public void processCustomerServiceSwitch() {
        try {
            if (!AccountManager.getInstance().isSupportCustomService()) {
                User customerServiceUser = contacters.get("customerservice");
                if (customerServiceUser != null) {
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

    /**
     * Compares the argument with each entry's local part, so it expects a username. Returns the
     * pending-subscription flag of the first match.
     */
    public boolean isAddedUser(String jid) {
        if (jid == null) {
            Log.w("UserManager", "jid is null");
            return false;
        }
        Collection<RosterEntry> entries = XMPPConnectionManager.Companion.getInstance().getRoster().getEntries();
        for (RosterEntry entry : entries) {
            if (jid.equals(entry.getJid().getLocalpartOrNull().toString())) {
                return entry.isSubscriptionPending();
            }
        }
        return false;
    }

    /**
     * True for the assistant, the own account, or a bot or channel name.
     */
    public boolean isMeOrAssistant(String userName) {
        return AkeyChatUtils.isAKeyAssistant(userName)
            || UserManager.getInstance().isUserMebyJID(userName)
            || isBotOrChannel(userName);
    }

    /**
     * Reloads friends from the contacts table. The map is emptied first, so a feedback login ends
     * with no friends. The own row is skipped. The assistant is added last, so its akey_assistant
     * row replaces any contacts row with the same name.
     */
    public void initLocalFriends() {
        if (contacters != null) {
            contacters.clear();
        } else {
            contacters = new ConcurrentHashMap<>();
        }
        checkUserMe();
        if (AccountManager.getInstance().isLoginByFeedBack()) {
            return;
        }
        List<User> users = queryAllContacts();
        if (users != null) {
            for (User u : users) {
                if (!AccountManager.getInstance().getUsername().equals(u.getName())) {
                    addOneUserIntoContacters(u);
                }
            }
            Log.i("UserManager", "load friends count:" + users.size());
        } else {
            Log.i("UserManager", "load empty friends list");
        }
        User customerServiceUser = getCustomerServiceUser();
        if (customerServiceUser != null) {
            addOneUserIntoContacters(customerServiceUser);
        }
    }

    public void initLocalStrangers() {
        loadLocalStrangers();
    }

    /**
     * Rebuilds the phone-number map from the device contacts, holding the map's lock during the
     * query. Example: "+86 123-45" loses "-", then spaces, then "+86", giving "12345". Blank
     * numbers are skipped, and a number that appears twice keeps the later name. A failing query
     * leaves the map empty.
     */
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
                    if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(number.trim())) {
                        String name = cursor.getString(0);
                        // normalize the number: drop separators and the country prefix
                        if (number.contains("-")) {
                            number = number.replace("-", "");
                        }
                        if (number.contains(" ")) {
                            number = number.replace(" ", "");
                        }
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

    /**
     * True when any resource of the bare JID starts with "desktop.".
     */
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

    /**
     * The second and third arguments reach queryPublicUserDepartments as page index and page size.
     * The query runs when subscribed.
     */
    public Observable<PublicUserDepartmentIq> queryDepartment(long departNumber, int subDepartCount, int publicUserCount,
                                                     boolean onlyGetSubDepartmentUserList) {
        return Observable.create(e -> queryPublicUserDepartments(departNumber, subDepartCount, publicUserCount,
                onlyGetSubDepartmentUserList, e));
    }

    /**
     * Sends the request through sendIQWithRx and turns each stranger entry into a cached User.
     */
    public Observable<List<User>> queryApprovalList(String username) {
        IQFromTo callback = getIQFromTo();
        GetApprovalListIQ iq = new GetApprovalListIQ(callback, username);
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(iq)
                .flatMap(UserManager::approvalListObservable).map(this::convertStrangers);
    }

    /**
     * The requested names also decide which server domain the reply is attributed to.
     */
    public Observable<List<User>> queryStrangerUser(List<String> contactersUserName) {
        PublicUserIq otherCompanyUserInfoRequestIq = new PublicUserIq(contactersUserName);
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(otherCompanyUserInfoRequestIq)
                .flatMap(e -> wrapStanzaTask(contactersUserName, e));
    }

    /**
     * Compares the text before "@" with the account username. Anything containing "_" is never the
     * own account, and a bare name without "@" is compared whole.
     */
    public boolean isUserMebyJID(String jid) {
        try {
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

    /**
     * Matches by name: a Group by its simple name, a GroupUser or User by its name.
     */
    public boolean isUserSelected(Object item) {
        if (item != null && selectedUsers2 != null) {
            String name = item instanceof Group ? ((Group) item).getSimpleName()
                    : item instanceof GroupUser ? ((GroupUser) item).getName() : ((User) item).getName();
            for (Object selected : selectedUsers2) {
                if (selected != null && (selected instanceof Group ? ((Group) selected).getSimpleName()
                        : selected instanceof GroupUser ? ((GroupUser) selected).getName()
                        : ((User) selected).getName()).equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 after the fetched user is added to friends and queued for storage, or -1 when the
     * server did not return the user.
     */
    public int loadAndUpdateContacter(String jid) {
        String userName = StringUtils.getUserNameByJid(jid);
        HashMap<String, User> found = getStrangerFromServer(userName);
        User user = found == null ? null : found.get(userName);
        if (user != null) {
            addOneUserIntoContacters(user);
            saveOrUpdateUserInfoInDBWithWorker(user);
            return 0;
        }
        return -1;
    }

    /**
     * Builds the feedback contact "operator" at the org root with the lowest sort number. Nothing
     * is stored or cached.
     */
    public User loadFeedBackUser() {
        User user = new User();
        user.setName("operator");
        user.setJID("operator@feedback." + AccountManager.getInstance().getServer().getXmppDomain());
        user.setGender("Male");
        user.loadNicknameAndNamePY(AppContextHolder.get()
                .getString(StringRes.feedback_session_title, AccountManager.getInstance().getServer().getEnterpriseId()),
                "@", "@", "1", "@", null);
        user.setmDepartment(0L);
        user.setmSortNumber(-Float.MAX_VALUE);
        return user;
    }

    /**
     * Refreshes organization data in order. Nodes without a user are cleared and the own
     * organization names refreshed. Friends with a known department are re-added to the tree and
     * renamed. Strangers are then reloaded from the table and renamed, but not added to the tree.
     * Friends with an unknown department keep their old names.
     */
    public void notifyOrganizationsDataSetUpdated() {
        clearOrgNodes();
        User userMe = getUserMe();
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

    /**
     * Blocking. Returns the peer user only when the return code is 0, otherwise null.
     */
    public Akeychat.SimpleUserInfo queryFeedbackUserInfo(String userName) {
        SimpleUserInfoIq request = new SimpleUserInfoIq(userName);
        try {
            Stanza stanza = XMPPConnectionManager.Companion.getInstance().sendIQDirectly(request);
            if (stanza instanceof SimpleUserInfoIq) {
                SimpleUserInfoIq response = (SimpleUserInfoIq) stanza;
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

    /**
     * Emits the status for return code 0, and an error otherwise.
     */
    public Observable<Akeychat.UserStatusType> queryFeedbackUserStatus(String userName) {
        UserStatusQuery query = new UserStatusQuery(userName);
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(query)
                .flatMap(stanza -> userStatusObservable(stanza));
    }

    /**
     * Searches another server; an unknown server id fails the domain lookup and returns null. A
     * send failure is only logged, and the reply is still awaited. A non-zero return code with a
     * description posts a TextPayload, but the users are still returned.
     */
    public ArrayList<User> queryOtherBoxUser(String keyword, String serverId, Akeychat.UserSearchType type) {
        String domain;
        try {
            domain = AccountManager.getInstance().getBundServers().get(serverId).getDomain();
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
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(stanza.getStanzaId()));
        try {
            connection.sendStanza(stanza);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query public user ");
        }
        UserSearchIq result = null;
        try {
            result = (UserSearchIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (result != null && !TextUtils.isEmpty(serverId)) {
                result.setFrom(domain);
            }
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query public user result");
            collector.cancel();
        }
        if (result == null) {
            Log.w("UserManager", "encounter excp (no resp) when send public user info.");
            return null;
        }
        if (result.getError() != null) {
            Log.w("UserManager", "encounter excp (err code) when send public user info." + result.getError().toString());
            return null;
        }
        if (result.getReturnCode() != 0 && !TextUtils.isEmpty(result.getDes())) {
            EventBusUtils.sendEvent(new TextPayload(result.getDes()));
        }
        return result.getPublicUser();
    }

    /**
     * Fetches one page of the address book; the totals and users come from the reply. Returns null
     * when there is no connection, no reply or an error reply.
     */
    public AddressBookInfo queryPublicUser(String keyword, int offset, int count, Boolean flag, String serverId) {
        AddressBookInfo info = new AddressBookInfo();
        Stanza stanza = new PublicUserQueryIQ(keyword, offset, count, flag, getIQFromToByServerId(serverId));
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w("UserManager", "connection is null query public user failed");
            return null;
        }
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
            if (result != null && !TextUtils.isEmpty(serverId)) {
                result.setFrom(stanza.getTo());
            }
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when query public user result");
            collector.cancel();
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

    /**
     * Looks up a user by asim id; the last matching entry wins. It resolves to the friend, the own
     * profile or a stranger fetched from the server. Any failure is logged and returns what was
     * found so far, and the collector is always cancelled.
     */
    public User queryUserFromServer(String asimId) {
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w("UserManager", "connection is null query user failed");
            return null;
        }
        Stanza stanza = new AsimIdSearchIQ(asimId);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(stanza.getStanzaId()));
        User user = null;
        try {
            connection.sendStanza(stanza);
            AsimIdSearchIQ result = (AsimIdSearchIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (result == null) {
                Log.w("UserManager", "server_unavaiable");
                return null;
            }
            List<FriendInfo> asimIdAndPhoneNumbers = result.getAsimIdAndPhoneNumbers();
            if (asimIdAndPhoneNumbers != null && asimIdAndPhoneNumbers.size() > 0) {
                for (int i = 0; i < asimIdAndPhoneNumbers.size(); i++) {
                    String name = asimIdAndPhoneNumbers.get(i).getmName();
                    String foundAsimId = asimIdAndPhoneNumbers.get(i).getmAsimId();
                    if (foundAsimId != null && foundAsimId.equals(asimId)) {
                        user = contactersContainsKey(name) ? getUserIncontacters(getJidByName(name))
                                : getUserMe().getName().equals(name) ? getUserMe() : getOneStrangerFormServer(name);
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure is logged, and whatever user was found so far is returned
            // (usually null).
            Log.w("UserManager", "not find user");
        } finally {
            collector.cancel();
        }
        return user;
    }

    /**
     * Fetches a user's key bundle and stores it on the cached user. A contacts save is queued for
     * friends, a strangers save otherwise. getUserInfoByName may create the stranger entry first.
     * Returns null on failure or a reply of another type.
     */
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
                user.setmPubKeyBundle(protoResponse.getKeybundle());
                if (isMyFriend(userName)) {
                    saveOrUpdateUserInfoInDBWithWorker(user);
                } else {
                    saveStrangerIntoDB(user);
                }
            }
            return protoResponse.getKeybundle();
        }
        Log.w("UserManager",
                "can't get friend: " + userName + "'s key bundle,time diff:" + (System.currentTimeMillis() - startTime));
        return null;
    }

    /**
     * Creates the list on the first registration; duplicates are allowed.
     */
    public void registerUserSelectListener(UserSelectListener listener) {
        if (userSelectListeners == null) {
            userSelectListeners = new ArrayList<>();
        }
        userSelectListeners.add(listener);
    }

    public void removeFeedbackUser() {
        if (contacters == null) {
            return;
        }
        contacters.remove("operator");
    }

    /**
     * Roster removal failures are only printed; the local org node and contacters entry are
     * removed anyway.
     */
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
        String key = getUserNameByJid(jid);

        //删除用户和集合中的key
        removeOrgNode(key);
        contacters.remove(key);
    }

    /**
     * Deletes by name hash, so a colliding name is removed too.
     */
    public void removeOneStrangerFromRam(String name){
        if (TextUtils.isEmpty(name)){
            Log.w("UserManager","user name is empty,do not delete stranger");
            return;
        }
        SparseArray<User> strangerses = getUsersById();
        strangerses.delete(name.hashCode());
    }

    /**
     * First tries to remove the same object; otherwise removes the first entry with the same name.
     */
    public void removeSelectedUser(Object obj) {
        if (selectedUsers2 != null && obj != null) {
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

    /**
     * Removes the org node, the draft text keyed by the JID as given, and the friend entry. The
     * database rows are untouched.
     */
    public void removeUserFromRAM(String uJid) {
        if (uJid == null) {
            return;
        }
        String name = getUserNameByJid(uJid);
        //删除用户和集合中的key
        removeOrgNode(name);
        if (contacters == null) return;
        Map<String, CharSequence> saveMap = TempSaveMessage.getInstance().getTempSaveMapList();
        if (saveMap != null) {
            saveMap.remove(uJid);
        }
        contacters.remove(name);
    }

    /**
     * The request is cold: nothing is sent until subscribed, and each subscription sends again. It
     * is also kept for checkRequestAddFriend.
     */
    public Observable<Akeychat.OpBaseResult> requestAutoAddFriend(String name, String msg, String srcType) {
        Log.i("UserManager", "check auto add friend,add user:" + name);
        addFriendRequest = Observable.create(emitter -> sendAddUserRequest(name, msg, srcType, emitter));
        return addFriendRequest;

    }

    /**
     * Turns a friend back into a stranger and removes the friendship. The user is first saved as a
     * stranger. Then notices, the contacts row and chat history are removed, unstable messages are
     * cleared when the friend owns that chat, and the draft is dropped. The in-memory removal and
     * UserRemovedEvent happen only when a roster entry exists and the JID is still a friend.
     * Roster removal comes last, and its errors are only logged.
     */
    public void safeDeleteAFriend(User friend) {
        if (friend == null) {
            Log.w("UserManager", "user not exist in list,delete user encounter error");
            return;
        }
        UserManager.getInstance().addOrUpdateStrangerInRamAndDB(friend);
        String jid = friend.getJID();
        String name = friend.getName();
        NoticeManager.getInstance().clearIMMessageNotify(name);
        getInstance().delUserLocal(name);
        MessageManager.getInstance().delChatHisByName(jid);
        if (UnstableChatManager.getIntance().getUnstableChatOwner(getInstance().getUserMe().getJID(), jid) != null) {
            NoticeManager.getInstance().clearUnstableMessageNotify();
            UnstableChatManager.getIntance().deleteAllUnstableMessage();
        }
        Map<String, CharSequence> saveMap = TempSaveMessage.getInstance().getTempSaveMapList();
        if (saveMap != null) {
            saveMap.remove(jid);
        }

        RosterEntry entry = XMPPConnectionManager.ConnectionHolder.getInstance().getRoster().getEntry(getBareJid(jid));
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
        VoIpManager.getInstance().handleUserDelete(friend);
        try {
            removeFriendFromRoster(jid);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "remove error");
        }
    }

    /**
     * Writes every assistant column, updating or inserting the akey_assistant row.
     */
    public long saveOrUpdateCustomerServiceInDBWithoutWorker (User customerService){

        return updateSpecifiedCustomerServiceInDB(customerService,
                "akey_assistant_name", "akey_assistant_nickname",
                "akey_assistant_remark", "akey_assistant_gender",
                "akey_assistant_location", "akey_assistant_avatar_url",
                "akey_assistant_ver_code", "akey_assistant_thumbnail_url");
    }

    /**
     * Blocking full save of a friend; see getUserColumns for what is left out.
     */
    public long saveOrUpdateUserInDBWithoutWorker(User user) {
        return updateUserColumns(user, getUserColumns());
    }

    public void saveOrUpdateUserInfoInDBWithWorker(final User user) {
        addUserManagerWork(() -> saveOrUpdateUser(user));
    }

    /**
     * 将陌生人信息保存到数据库
     *
     * @param user 陌生人信息
     */
    public void saveStrangerIntoDB(final User user) {
        if (user == null) {
            Log.w("UserManager", "save user to local failed for null user");
            return;
        }
        // The write runs later on the DB handler and logs its result there.
        addUserManagerWork(() -> saveStrangerAndLog(user));
    }

    /**
     * Sends a presence of the given type to the bare JID. Parse and connection errors are only
     * printed.
     */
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

    /**
     * Accepts a subscription and, if the server accepts that, subscribes back; otherwise posts
     * ForbiddenEvent.
     */
    public void sendSubscribeWithResponse(String destJid) throws Exception {
        org.jivesoftware.smack.packet.Presence presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.subscribed);
        presence.setTo(JidCreate.bareFrom(destJid));
        if (XMPPConnectionManager.ConnectionHolder.getInstance().sendPresenceWithResponse(presence)) {
            presence = new Presence(Presence.Type.subscribe);
            presence.setTo(JidCreate.bareFrom(destJid));
            XMPPConnectionManager.ConnectionHolder.getInstance().sendPresence(presence);
        } else {
            EventBusUtils.sendEvent(new ForbiddenEvent());
        }
    }


    /**
     * Sends one private setting as JSON. Switches become "on"/"off". appLock maps lock mode 0 to
     * "ABKey", 1 to "pattern" and any other mode to "close", and sends the pattern code with it.
     * Unknown names, and appLockPattern on its own, send an empty object. The result follows
     * sendMyPrivateInfo's convention.
     */
    public String setMyPropertiesToServer(String propertiesName) {
        if (TextUtils.isEmpty(propertiesName)) {
            Log.w("UserManager", "illegal key:" + propertiesName);
            return "empty key";
        }
        JSONObject jsonObject = new JSONObject();
        if ("publicSwitch".equals(propertiesName)) {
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
            String value = AppConfigManager.getInstance().isClosePushWhenDesktopActive() ? "close" : "open";
            jsonObject.put("closePushWhenDesktopActive", value);
        }
        return sendMyPrivateInfo(jsonObject);
    }

    /**
     * Renames local counter keys to server keys and sends the value as text. Unknown keys return
     * "unkown" without sending anything.
     */
    public String setPrivateProperty(String key, long value) {
        JSONObject object = new JSONObject();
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

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setSelectedUsers(List<User> selectedUsers) {
        new ArrayList<>();
        this.selectedUsers = selectedUsers;
    }

    /**
     * Same return convention as sendMyPrivateInfo, except that feature_not_implemented is not
     * counted as success and a missing reply returns net_err_op_failed.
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
            collector.cancel();
            return StringUtils.getStrByResId(StringRes.net_err_op_failed);
        }
        UserExpPropertiesSetIQ resultIq;
        try {
            //等待并取结果
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
            resultIq = (UserExpPropertiesSetIQ) result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("UserManager", "encounter excp(fail) when set ex-properties result");
            if (e instanceof ClassCastException) {
                org.jivesoftware.smack.packet.IQ iqError = (IQ) result;
                if (iqError.getError().getCondition() == StanzaError.Condition.internal_server_error) {
                    String conditionText = iqError.getError().getConditionText();//解析出错误原因
                    Log.w("UserManager", "query user ex pro text:" + conditionText);
                    return conditionText;
                } else if (iqError.getError().getCondition() == StanzaError.Condition.jid_malformed) {
                    return StringUtils.getStrByResId(StringRes.server_error_try_later);
                }
            }
            return null;
        }
        if (resultIq == null) {
            Log.w("UserManager", "response is null when  set ex-properties result");
            return StringUtils.getStrByResId(StringRes.net_err_op_failed);
        }
        if (resultIq.getError() != null) {
            Log.w("UserManager", "encounter excp (err code) when  set ex-properties:" + resultIq.getError().toString());
            return resultIq.getError().toString();
        }
        if (resultIq.isSuccess()) {
            SyncManager.getSingleton().updateSyncInfo("my_private_info", resultIq.getVersionCode());
            return "success";
        } else {
            return StringUtils.getStrByResId(StringRes.unkown_error);
        }

    }

    /**
     * Rejects a user without a nickname or JID. The first valid user becomes meUser, with a
     * default role filled in; later ones are merged into it. The my_info row is written from the
     * passed object, then updated or inserted. Optional text is written only when non-null, the
     * platform is always "Android", booleans go in as "true"/"false" and friend lists as
     * comma-joined text.
     */
    public void setUserMe(User user) {
        if (user == null || user.userNickNameIsempty() || user.getJID() == null) {
            Log.w("UserManager", "Invalid user, can not put into local db");
            return;
        }
        if (meUser == null) {
            if (TextUtils.isEmpty(user.getUser_role_id())) {
                user.setUser_role_id(Role.DEFAULT);
            }
            meUser = user;
        } else {
            updateOldUserByNewUser(meUser, user);
        }

        ContentValues contentValues = new ContentValues();
        if (user.getName() != null) {
            contentValues.put("my_info_name", user.getName());
        }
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
        contentValues.put("my_info_f_friend_list", TextUtils.join(",", user.getfFriendList()));
        contentValues.put("my_info_f_no_read_friend_list", TextUtils.join(",", user.getfRFriendList()));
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

    /**
     * Changes a friend's alias on the server first; the cached alias changes only when the reply
     * is "success". Other-server friends are sent by JID. Non-friends and empty names return
     * false. The database is not touched here.
     */
    public boolean setUserRemarkNickName(String name, String newRemarkName) {
        Log.i("UserManager", "setRemarkNickName IN > jid :" + name + " newname remark :" + newRemarkName);
        if (StringUtils.empty(name) || newRemarkName == null) {
            return false;
        }
        if (contactersContainsKey(name)) {
            User user = getUserIncontacters(name);
            if (user != null) {
                JSONObject object = new JSONObject();
                object.put("name", StringUtils.isContainsSplicer(user.getName()) ? user.getJID() : user.getName());
                object.put("alias", newRemarkName);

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
        addUserManagerWork(() -> queryLocalUser(name, createTime));
    }

    /**
     * Emits the row count from updateStick, or -1 for non-friends.
     */
    public Observable<Integer> stickFriendSessionWithRx(String name, long createTime) {
        return Observable.create(emitter -> emitStickResult(name, createTime, emitter));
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
        // Writes the alias together with the pinyin and sort columns, as the User currently holds
        // them.
        ContentValues values = new ContentValues();
        values.put("alias", user.getRemarkNickName());
        values.put("contact_namepy", user.getNamepy());
        values.put("contact_namefirstchar", user.getNameFirstChar());
        values.put("contact_sortletters", user.getSortLetters());
        values.put("contact_namecode", user.getNamecode());
        return updateRows("contacts", values, "contact_name=?", new String[]{user.getName()});
    }

    /**
     * Push status is stored as "true"/"false" text.
     */
    public long updateContactPushStatus(User user) {
        ContentValues values = new ContentValues();
        values.put("push_status", user.getPushStatus() + "");
        return updateRows("contacts", values, "contact_name=?", new String[]{user.getName()});
    }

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
        // Name and JID are copied before the version check, so even a rejected older record
        // renames the old object. Example: old version 5 and new version 3 copy name and JID, then
        // return -1.
        old.setName(newUser.getName());
        old.setJID(newUser.getJID());
        if (old.getVersionCode() > newUser.getVersionCode()) {
            Log.w("UserManager", "old-ver-code:" + old.getVersionCode() + ",new-ver-code:" + newUser.getVersionCode());
            return -1;
        }
        old.setVersionCode(newUser.getVersionCode());
        // Nickname and avatars are replaced only by non-empty values. Remark, region and most
        // other fields are overwritten even with null.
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
        // The own account keeps its platform.
        if (!AccountManager.getInstance().getUsername().equals(newUser.getName())) {
            old.setmPlatform(newUser.getmPlatform());
        }
        old.setAppVer(newUser.getAppVer());
        old.setShowPhoneNumber("" + newUser.isShowPhoneNumber());
        if (null != newUser.getAkeyId()) old.setAkeyId(newUser.getAkeyId());
        old.setPasscodeSwitch(newUser.getPasscodeSwitch());
        old.setScreenShotPunish(newUser.isScreenShotPunish());
        // A department change re-links the org node.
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
        if (!TextUtils.isEmpty(newUser.getUser_role_id())) {
            old.setUser_role_id(newUser.getUser_role_id());
        } else if (TextUtils.isEmpty(old.getUser_role_id())) {
            // The default role is also written into newUser.
            newUser.setUser_role_id(Role.DEFAULT);
            old.setUser_role_id(newUser.getUser_role_id());
        }

        if (!TextUtils.isEmpty(newUser.accountStatus)) {
            old.setAccountStatus(newUser.accountStatus);
        }
        return 0;
    }


    /**
     * Upserts akey_assistant columns for the given names. Name and nickname are checked in one
     * if-chain and the remaining columns in another, so each name matches at most one column.
     * Returns -1 for a null user or helper, and 0 when nothing matched.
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
        if (!values.containsKey("akey_assistant_name")) {
            values.put("akey_assistant_name", u.getName());
        }
        if (isAkeyAssistant(u.getName())) {
            return updateRows("akey_assistant", values,
                    "akey_assistant_name=?", new String[]{u.getName()});
        } else {
            return insert("akey_assistant", values);
        }
    }

    /**
     * Adopts the user when none is cached; otherwise merges into the cached object so existing
     * references stay valid.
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

    /**
     * Single-field form of the list version.
     */
    public Akeychat.UserPublicSetResponse updateUserPublicInfo(User u, int fieldKey, ErrorInfoListener listener) {
        List<Integer> fields = new ArrayList<>();
        fields.add(fieldKey);
        return updateUserPublicInfo(u, fields, listener);
    }

    /**
     * Builds a public-info update from a map of field keys to values. Keys 4 and 1 throw
     * AKStrException to the caller at once, before any request is built. Unknown keys are ignored.
     * Key 8 always sends the Android platform. For key 35, a true value also adds a readonly entry
     * for the same username. The reply is mapped with parsePublicSetResponse.
     */
    public Observable<Akeychat.UserPublicSetResponse> updateUserPublicInfoWithRX(Map<Integer, Object> fields) {
        Akeychat.UserPublicSetRequest.Builder builder = Akeychat.UserPublicSetRequest.newBuilder();
        for (Map.Entry<Integer, Object> entry : fields.entrySet()) {
            switch (entry.getKey()) {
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
        // meUser gets the new version and platform before the server confirms, and the update is
        // queued. Nothing is sent when both already match.
        ArrayList<Integer> updateList = new ArrayList<>();
        Log.w("UserManager", "current version:" + AccountManager.getInstance().getVersion() + ",user ver:" + meUser.getAppVer());
        if (!AccountManager.getInstance().getVersion().equals(meUser.getAppVer())) {
            //需要更新软件版本号
            updateList.add(Integer.valueOf(9));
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
            addUserManagerWork(() -> updateMyPublicInfo(updateList));
        }
    }

    /**
     * The maps exist from construction, so they are null only after destroy.
     */
    private UserManager() {
        contacters = new ConcurrentHashMap<String, User>();
        jidToName = new HashMap<String, String>();
        cachedUsersById = new SparseArray<User>();
    }

    private void reserved(String s) {
    }

    /**
     * Blocking update of the selected public fields from the User. Returns the server response, or
     * null when arguments or connection are missing, or on send failure, timeout or an error
     * reply. For key 4, sex is sent only for the Female or Male strings. A reply of another type
     * is parsed as an error and reported to the listener.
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
            StanzaCollector collector = conn.createStanzaCollector(
                    new StanzaIdFilter(updateInfoIq.getStanzaId()));
            try {
                conn.sendStanza(updateInfoIq);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("UserManager", "encounter exception(fail) when update info ");
                collector.cancel();
                return null;
            }
            IQ result = null;
            try {
                result = (IQ) collector.nextResult(
                        SmackConfiguration.getDefaultReplyTimeout());
                collector.cancel();
                UserPublicInfoIq response = (UserPublicInfoIq) result;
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

    /**
     * Sends to the domain after "@" in sendTo, or to the current domain when there is none.
     */
    public static IQFromTo getIQFromTo(String sendTo) {
        String serverDomain;
        if (TextUtils.isEmpty(sendTo) || !sendTo.contains("@") || sendTo.split("@").length <= 1) {
            serverDomain = AccountManager.getInstance().getServer().getXmppDomain();
        } else {
            serverDomain = sendTo.split("@")[1];
        }

        DomainBareJid domain = getDomainJid(serverDomain);
        BareJid from = getMyJid();

        return new IQFromTo(from, domain);
    }

    /**
     * @param isQueryIfNotFound if true, falls back to getUserByName when not found in ram
     */
    public User getUserInfoByName(String userID, boolean isQueryIfNotFound, boolean searchIfNotGot) {
        // Looks in friends, then the own account, then the stranger cache, where searchIfNotGot is
        // passed as the create flag. Only with isQueryIfNotFound does it ask the server.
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

    /**
     * Tracks online resources per bare JID. Conference JIDs and presences with status "feedback"
     * are ignored, and only full JIDs with a resource are recorded. The list allows duplicates:
     * two available presences for one resource add it twice, and one unavailable presence removes
     * one copy.
     */
    class PresenceListener implements PresenceEventListener{

        @Override
        public void presenceAvailable(FullJid jid, Presence presence) {
            if (jid == null) {
                Log.w("UserManager", "address is null");
                return;
            }
            BareJid bareJid = jid.asBareJid();
            if(jid.getDomain().toString().startsWith("conference.")){
                return;
            }
            if("feedback".equals(presence.getStatus())){
                Log.i("UserManager", "presenceAvailable " + presence.getStatus() + ",drop online");
                return;
            }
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

        /**
         * Removes one copy of the resource. A JID with no list posts nothing.
         */
        @Override
        public void presenceUnavailable(FullJid jid, Presence presence) {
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
}
