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
import com.google.protobuf.b_2;
import event.NamedEvent;
import fc.z;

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

/**
 * Holds the signed-in user's contacts, strangers, organization tree nodes and selection state,
 * backed by the contacts, strangers, akey_assistant and my_info tables of DbHelper.
 */
public class UserManager {
    private static final String TAG = "UserManager";
    private static DbHelper dbHelper = null;

    private User meUser = null;

    private User cachedUser = null;
    private ConcurrentHashMap<String, User> contacters = null;
    private List<User> selectedUsers = null;
    private SparseArray<User> ramUsers = null;//存储陌生人
    private SparseArray<User> tempUsers = new SparseArray<>();

    private ConcurrentMap<String, OrgNode> orgNodeMap;

    ArrayList<OrgNode> letterNodes;
    ArrayList<OrgNode> departmentNodes;
    ArrayList<OrgNode> hashNodes;

    public ArrayList<UserSelectListener> userSelectListeners;

    private ArrayList<Object> selectedUsers2;

    z<Akeychat.OpBaseResult> addFriendRequest;

    private Map<String, String> jidToName = null;

    private SparseArray<User> cachedUsersById = null;

    private static final String[] CONTACT_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
    };

    private ArrayMap<BareJid, ArrayList<Resourcepart>> resourcesByJid = new ArrayMap<>();

    private Map<String, User> userMap;
    private PresenceEventListener presenceEventListener = null;

    /**
     * The cached contact is changed first, then "stick-user-event" is posted, and only then is the
     * row written. Returns -1 when username is not a contact, otherwise the updateStickInDb
     * result.
     */
    private int updateStick(String username, long t) {
        User u = getContacterByUserName(username);
        if (u == null) {
            Log.w(TAG, "the user is not friend:" + username);
            return -1;
        }
        u.setStick(t);
        EventBusUtils.sendEvent(new NamedEvent("stick-user-event"));
        int i = updateStickInDb(username, t);
        Log.i(TAG, "check update user stick time ret:" + i + ",time:" + t + ",name:" + username);
        return i;
    }

    /**
     * Tests the static field rather than calling getDbHelper(), so a helper that was never fetched
     * is not fetched here and -1 is returned.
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
    private int updateStickInDb(String username, long t) {
        ContentValues values = new ContentValues();
        //客服没有在联系人中存储
        if ("customerservice".equals(username)) {
            values.put("stick", t);
            return getDbHelper().update("akey_assistant", values, "akey_assistant_name=?", new String[]{username});

        } else {
            values.put("stick", t);//修改 stick 时间
            return getDbHelper().update("contacts", values, "contact_name=?", new String[]{username});
        }

    }

    private boolean isMyInfo(String name) {
        return getDbHelper().isExistsByField("my_info", "my_info_name", name);
    }

    private boolean isStrangerExists(String name) {
        return getDbHelper().isExistsByField("strangers", "stg_name", name);
    }

    /**
     * Every column read here must be in the cursor. getColumnIndex gives -1 for a missing column,
     * and the getter then throws.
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
        // Avatar URLs and akey_id are set only when the column is non-null; otherwise the User
        // keeps the value it was created with.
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
        // parseBoolean gives true only for "true" in any case; null and any other text give false.
        u.setScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("screen_shot_punish"))));
        u.setmDepartment(cursor.getLong(cursor.getColumnIndex("department")));
        u.setStick(cursor.getLong(cursor.getColumnIndex("stick")));
        u.setmGroup(cursor.getString(cursor.getColumnIndex("contact_group")));
        u.setmSortNumber(cursor.getFloat(cursor.getColumnIndex("contact_sort_number")));
        byte[] bytes = cursor.getBlob(cursor.getColumnIndex("pub_key"));
        // A null or unparsable key blob leaves the bundle unset, and the user is still returned.
        try {
            if (bytes == null) {
                Log.w(TAG, "illegal pub-key,need check code:" + u.getName());
            } else
                u.setmPubKeyBundle(Akeychat.E2EKeysPublicBundle.parseFrom(bytes));
        } catch (InvalidProtocolBufferException e) {
            AkeyChatUtils.logException(e);
        }
        u.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
        String label = cursor.getString(cursor.getColumnIndex("label"));
        // formatLabels runs only after a non-empty label has been set.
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
        // Gson returns null for a null string, so a row without new_group gives a null group list.
        u.setNewGroup(GsonUtil.akGson().fromJson(newGroup, new TypeToken<List<OrgDepBean>>() {
        }.getType()));
        u.setPushStatus(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("push_status"))));
        u.setAccountStatus(cursor.getString(cursor.getColumnIndex("user_status")));
        return u;
    }

    /**
     * Files user under its name in orgNodeMap, reusing any existing node, and sets the node's
     * parent. The signed-in user is never added. Department 0 gets parent "0" and skips reserved.
     * An unknown department also gets parent "0", but reserved still receives the original id.
     */
    private void addUserToOrgTree(User user) {
        // The map is created before the null check, so even a call with a null user leaves an
        // empty map.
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
     * Returns 0 when no helper can be obtained, which looks the same as "nothing deleted".
     */
    private int deleteByField2(String tableName, String key, String value) {
        int ret = 0;
        if (getDbHelper() == null) {
            Log.w(TAG, "delete by field is failed for null db helper");
            return ret;
        }
        return getDbHelper().deleteByField(tableName, key, value);
    }

    private void deleteByFieldList(String tableName, String key, ArrayList<String> list) {
        if (getDbHelper() == null) {
            Log.w(TAG, "delete by field is failed for null db helper");
            return;
        }
        getDbHelper().deleteByField(tableName, key, list);

    }

    /**
     * Starts from the User that getOneStrangerByName returns and overwrites its fields from the
     * row. The strangers table supplies no alias, so null is passed for it.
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
        // On a null or unparsable blob, the key stays as it was on that User.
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

    private List<User> queryAllContacts() {
        return queryForListSafe((cursor, index) -> cursorToUser(cursor, index), "SELECT * FROM contacts");
    }

    /**
     * Scans every node in the map. Returns an empty list for a null key or when no node has been
     * added yet.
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
     * Never returns null: a null query result becomes an empty list.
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
     * Fetches the shared static helper on first use, and again whenever the field is null.
     */
    private DbHelper getDbHelper() {
        if (dbHelper == null) {
            Log.w(TAG, "dbhelper is null get again");
            dbHelper = DbHelper.getDataBaseHelper();
        }
        return dbHelper;
    }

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
        // The group list is stored as JSON, and strangerFromCursor parses it back with the same
        // Gson setup.
        values.put("stg_new_group", GsonUtil.akGson().toJson(user.getNewGroup()));
        values.put("role_id", user.getUser_role_id());
        b_2 bundle = user.getmPubKeyBundle();
        // Without a bundle, stg_pub_key is left out, so an update keeps the stored key.
        if (bundle != null) {
            values.put("stg_pub_key", bundle.toByteArray());
        } else {
            Log.w(TAG, "user:" + user.getName() + "'s pub-key is null pls check code");
        }
        return values;
    }

    private boolean isAkeyAssistant(String name) {
        return getDbHelper().isExistsByField("akey_assistant", "akey_assistant_name", name);
    }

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
     * Allocates ramUsers with room for 50 entries and runs the stranger query only while ramUsers
     * is still null. The list the query returns is not kept here.
     */
    private SparseArray<User> getUsersById() {
        if (ramUsers == null) {
            ramUsers = new SparseArray<>(50);
            queryAllStrangers();
        }
        return ramUsers;
    }

    /**
     * Writes only the named columns of user to the contacts table, and inserts a row when no row
     * has this name. Returns -1 for a null user or a null dbHelper field, 0 when no column yields
     * a value, and otherwise the updated row count or the result of insert.
     */
    private long updateUserColumns(User user, String... params) {
        if (user == null) {
            Log.w(TAG, "update user failed,user is null");
            return -1;
        }
        // Only the static field is checked here, so a helper that was never fetched is not fetched
        // now.
        if (dbHelper == null) {
            Log.w(TAG, "update user failed,db is null,name:" + user.getName());
            return -1;
        }
        if (params == null || params.length == 0) {
            Log.w(TAG, "column is empty,update user failed,u:" + user.getName());
            return 0;
        }
        ContentValues cv = new ContentValues();
        // An unknown column name is skipped with no message, so a misspelled name just leaves that
        // column unchanged.
        for (int i = 0; i < params.length; i++) {
            String col = params[i];
            if ("contact_name".equals(col)) {
                cv.put("contact_name", user.getName());//用户名
            } else if ("contact_nickname".equals(col)) {
                // An empty nickname is only reported; the empty value is still written.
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
                // Booleans are stored as the strings "true" or "false". userFromCursor reads
                // push_status and screen_shot_punish back with Boolean.parseBoolean, so any other
                // text reads as false.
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
                // With no bundle the key stays out of cv, so an update keeps the stored pub_key
                // and an insert leaves that column at its default.
                b_2 bundle = user.getmPubKeyBundle();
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
        if (cv.size() == 0) {
            Log.w(TAG, "update user:" + user.getName() + "'s nothing");
            return 0;
        }
        // contact_name is always written so a new row gets its key column. For example, columns
        // {"duty"} write both duty and contact_name.
        if (!cv.containsKey("contact_name")) {
            cv.put("contact_name", user.getName());
        }
        // Update or insert by name. The existence check and the write are two separate calls.
        if (isContactExists(user.getName())) {
            return updateRows("contacts", cv, "contact_name=?", new String[]{user.getName()});
        }
        return insert("contacts", cv);
    }
}
