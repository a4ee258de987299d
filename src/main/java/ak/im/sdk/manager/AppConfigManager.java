package ak.im.sdk.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.asim.protobuf.Akeychat;
import com.google.gson.Gson;
import com.google.protobuf.Descriptors;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mmkv.MMKV;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

import ak.application.AKApplication;
import ak.db.DbHelper;
import ak.im.module.AccountInfo;
import ak.im.module.ChatMessage;
import ak.im.module.ComplaintCodeTime;
import ak.im.module.RequestSignUpResult;
import ak.im.module.ResetPwdData;
import ak.im.module.CountryBean;
import ak.im.module.Server;
import ak.im.module.ReadOnlyInfo;
import app.event.DesktopStatusEvent;
import app.event.WorkspaceChangedEvent;
import app.xmpp.iq.IQFromTo;
import app.xmpp.iq.CurrentTrustDeviceTypeIQ;
import app.xmpp.iq.LicenseInfoIQ;
import app.xmpp.iq.RemoteServerStatusIQ;
import codec.ByteUtil;
import event.SupportNewsChangeEvent;
import im.utils.EventBusUtils;
import im.utils.Log;

/**
 * The app's configuration and the logged-in account: the server in use, the account's name,
 * password, token and phone, the lock mode, the privacy and security switches and the switches
 * that the server's configuration turns on. Everything that must outlive a restart is kept in
 * MMKV. AccountManager is the same object under the account-side name (see getInstance).
 */
public class AppConfigManager {
    private static final String TAG = "AppConfigManager";

    /** Default length of one text message; longer texts are sent in segments. */
    private static final int DEFAULT_CONTENT_SIZE_LIMIT = 1000;

    public static final int LOCK_MODE_ABKEY = 0;
    public static final int LOCK_MODE_PATTERN = 1;
    public static final int LOCK_MODE_NONE = 3;

    private static final String KEY_USERNAME = "username";
    private static final String KEY_OLD_USERNAME = "old_username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_ENCRYPTED_PASSWORD = "encrypted_password";
    private static final String KEY_SERVER = "server_info";
    private static final String KEY_SERVER_ID = "server_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_LOGIN_KEY = "login_key";
    private static final String KEY_LOGIN_CATEGORY = "login_category";
    private static final String KEY_IS_TOKEN = "is_token";
    private static final String KEY_RESOURCE = "resource";
    private static final String KEY_CHOOSE_LAN = "choose_lan";
    private static final String KEY_OSS_CENTER_HOST = "oss_center_host";
    private static final String KEY_M5M_BASE = "m5m_base";
    private static final String KEY_LOGIN_BY_FEEDBACK = "login_by_feedback";
    private static final String KEY_COLLECT_LOG = "collect_log";
    private static final String KEY_RESEND_COLLECT_LOG = "resend_collect_log_notice";
    private static final String KEY_BOX_ROOT = "box_root";
    private static final String KEY_DISCOVERY_ID = "discovery_id";
    private static final String KEY_DAILY_REPORT_TIME = "last_daily_report_time";
    private static final String KEY_NET_CHECK_HTML = "net_check_html";

    /** Switches that the server's configuration sets; read with their defaults until then. */
    public static final String SW_SMS_SERVICE = "sw_sms_service";
    public static final String SW_CHANNEL = "sw_channel";
    public static final String SW_BOT = "sw_bot";
    public static final String SW_FILE_SEND = "sw_file_send";
    public static final String SW_ONLY_READ_SESSION = "sw_only_read_session";
    public static final String SW_PLAIN_MODE = "sw_plain_mode";
    public static final String SW_FEEDBACK = "sw_feedback";
    public static final String SW_NORMAL_FEEDBACK = "sw_normal_feedback";
    public static final String SW_DEAL_FEEDBACK = "sw_deal_feedback";
    public static final String SW_SHOW_ADDRESS = "sw_show_address";
    public static final String SW_PUBLIC_MUCROOM_COUNT = "sw_public_mucroom_count";
    public static final String SW_AUTO_ADD_FRIEND = "sw_auto_add_friend";
    public static final String SW_NEW_ENCRYPT_FILE = "sw_new_encrypt_file";
    public static final String SW_MUC_AUDIO = "sw_muc_audio";
    public static final String SW_DLP = "sw_dlp";
    public static final String SW_FORBID_MODIFY_BASIC = "sw_forbid_modify_basic";
    public static final String SW_CUSTOM_SERVICE = "sw_custom_service";
    public static final String SW_NEWS = "sw_news";
    public static final String SW_WORKSPACE = "sw_workspace";
    public static final String SW_SHOW_NUMBER_BY_USER = "sw_show_number_by_user";
    public static final String SW_SHOW_NUMBER_BY_SYSTEM = "sw_show_number_by_system";
    public static final String SW_NORMAL_MESSAGE = "sw_normal_message";
    public static final String SW_SIP_MESSAGE = "sw_sip_message";
    public static final String SW_SCAN_ABKEY = "scan_abkey";
    public static final String KEY_MAX_MEMBER_COUNT = "max_member_count";
    public static final String KEY_CONTENT_SIZE_LIMIT = "content_size_limit";

    /** Count of the box connect requests not yet dealt with, shown as a badge. */
    public static int lastConnectReqCount = 0;

    private MMKV mmkv;
    private Server server;
    private String username;
    private String password;
    private boolean supportABKey;
    private boolean online = true;
    private CountryBean countryBean;
    public AccountInfo accountInfo;

    public boolean fcmTipShown = false;
    public boolean fcmPushEnabled = false;
    public boolean fcmAutoTip = true;
    public boolean dontUseFcm = false;
    public boolean forceSecondaryEnvironment = false;
    public boolean allowShowNumberToFriend = false;
    public String cachedLoginCode = "";
    public String complaintKey;
    public final HashMap<String, ComplaintCodeTime> complaintCodeTimeHashMap = new HashMap<>();
    /** The sign-up in progress: the server's answer and what the user entered so far. */
    private RequestSignUpResult reqSignUpResult;
    /** The password reset in progress, from its request to the new password. */
    private ResetPwdData mReqsetPwdData;

    public RequestSignUpResult getReqSignUpResult() {
        return reqSignUpResult;
    }

    public void setReqSignUpResult(RequestSignUpResult reqSignUpResult) {
        this.reqSignUpResult = reqSignUpResult;
    }

    public ResetPwdData getmReqsetPwdData() {
        return mReqsetPwdData;
    }

    public void setmReqsetPwdData(ResetPwdData mReqsetPwdData) {
        this.mReqsetPwdData = mReqsetPwdData;
    }

    protected AppConfigManager() {
    }

    public static AppConfigManager getInstance() {
        return AccountManager.getInstance();
    }

    public static boolean isSupportSmsService() {
        return getInstance().flag(SW_SMS_SERVICE, true);
    }

    public static boolean isSupportChannel() {
        return getInstance().flag(SW_CHANNEL, true);
    }

    public static boolean isSupportBot() {
        return getInstance().flag(SW_BOT, true);
    }

    public static final String SW_REGISTER_USER = "sw_register_user";

    /** Whether the server lets new users sign up. */
    public static boolean isSupportRegisterUser() {
        return getInstance().flag(SW_REGISTER_USER, true);
    }

    /** The last notice another box (a bound private server) sent; the conversation screen shows it. */
    public static ak.im.module.OtherBoxNotice otherBoxNotice;

    /** The statistics server's address: the OSS center host of the current server. */
    public static String getCountServerURL() {
        return "https://" + getInstance().getOssCenterHost();
    }

    public synchronized MMKV getMMKV() {
        if (mmkv == null) {
            MMKV.initialize(AKApplication.appContext);
            mmkv = MMKV.defaultMMKV();
        }
        return mmkv;
    }

    /** Reads the stored account and server back into memory (the app's start). */
    public void initConfig() {
        MMKV kv = getMMKV();
        username = kv.getString(KEY_USERNAME, null);
        password = kv.getString(KEY_PASSWORD, null);
        String json = kv.getString(KEY_SERVER, null);
        if (!TextUtils.isEmpty(json)) {
            Server stored = Server.loads(json);
            server = stored.isEffective() ? stored : null;
        }
        Log.i(TAG, "config loaded, user " + username);
    }

    protected boolean flag(String key, boolean defaultValue) {
        return getMMKV().getBoolean(key, defaultValue);
    }

    public void setFlag(String key, boolean value) {
        getMMKV().putBoolean(key, value);
    }

    private String text(String key) {
        return getMMKV().getString(key, null);
    }

    private void putText(String key, String value) {
        if (value == null) {
            getMMKV().remove(key);
        } else {
            getMMKV().putString(key, value);
        }
    }

    /**
     * The server's global parameters, from the sync (push false) or pushed when they change:
     * whether plain (unencrypted) mode is allowed, the switches (each under its field's name) and
     * the box master. A changed workspace or news switch rebuilds the main pages. Returns 0 (the
     * sync's "nothing to redo").
     */
    public int handleSyncGlobalConfigureResponse(Akeychat.GlobalParamsSyncResponse response, boolean push) {
        if (response.hasSupportPlainMode()) {
            setFlag(SW_PLAIN_MODE, Boolean.parseBoolean(String.valueOf(response.getSupportPlainMode())));
            Log.i(TAG, "plain mode " + response.getSupportPlainMode() + (push ? " (pushed)" : ""));
        }
        boolean workspace = isWorkspaceOpen(), news = isSupportNews();
        for (Map.Entry<Descriptors.FieldDescriptor, Object> e : response.getAllFields().entrySet()) {
            if (e.getKey().getName().startsWith("sw_")) {
                setFlag(e.getKey().getName(), (Boolean) e.getValue());
            }
        }
        if (response.hasBoxMasterName()) {
            setBoxMasterName(response.getBoxMasterName());
        }
        if (workspace != isWorkspaceOpen()) {
            EventBusUtils.sendEvent(new WorkspaceChangedEvent());
        }
        if (news != isSupportNews()) {
            EventBusUtils.sendEvent(new SupportNewsChangeEvent());
        }
        return 0;
    }

    // ---- server ----

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    /** Makes the server the one in use and stores it for the next start. */
    public void setAndSaveServerInfo(Server server) {
        this.server = server;
        if (server == null) {
            getMMKV().remove(KEY_SERVER);
            return;
        }
        putText(KEY_SERVER, new Gson().toJson(server));
        if (!TextUtils.isEmpty(server.getEnterpriseId())) {
            setServerId(server.getEnterpriseId());
        }
    }

    public String getServerId() {
        String id = text(KEY_SERVER_ID);
        return id == null ? "" : id;
    }

    public void setServerId(String serverId) {
        putText(KEY_SERVER_ID, serverId);
    }

    public String getCurrentServerDomain() {
        return server == null ? "" : server.getXmppDomain();
    }

    // ---- per-account data (simple_data table) ----

    private DbHelper dbHelper;
    private boolean fixedTopChat;

    /** The account's database, opened after login. */
    public void initDBHelper(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** The account's former name after a rename, whose database is then taken over; else null. */
    public String getOldUsername() {
        return text(KEY_OLD_USERNAME);
    }

    /** Stores value under key in simple_data (replacing the old value). */
    public void updateSimpleData(String key, String value) {
        if (dbHelper == null) {
            Log.w(TAG, "no db, simple data dropped:" + key);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        if (dbHelper.isExistsByField("simple_data", "key", key)) {
            dbHelper.update("simple_data", values, "key=?", new String[]{key});
        } else {
            dbHelper.insert("simple_data", values);
        }
        if ("simple_fixed_top_chat".equals(key)) {
            fixedTopChat = Boolean.parseBoolean(value);
        }
    }

    /** The values stored under the keys, in their order; a missing key gives no entry. */
    public List<Object> getSimpleData(List<String> keys) {
        List<Object> result = new ArrayList<>();
        if (dbHelper == null) {
            return result;
        }
        for (String key : keys) {
            String value = dbHelper.queryForObject((cursor, row) -> cursor.getString(cursor.getColumnIndex("value")),
                    "SELECT value FROM simple_data WHERE key=?", new String[]{key});
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /** Reads the simple settings of the account back after login. */
    public void loadSimpleData() {
        List<Object> fixed = getSimpleData(java.util.Collections.singletonList("simple_fixed_top_chat"));
        fixedTopChat = !fixed.isEmpty() && Boolean.parseBoolean((String) fixed.get(0));
    }

    public boolean isFixedTopChat() {
        return fixedTopChat;
    }

    public void setFixedTopChat(boolean fixedTopChat) {
        this.fixedTopChat = fixedTopChat;
    }

    // ---- the servers bound to the account's (other boxes), by id; kept per account in MMKV ----

    private final ConcurrentHashMap<String, Akeychat.ServerSyncResponseV2> bundServers = new ConcurrentHashMap<>();

    private String serversKey() {
        return "bund_servers_" + username;
    }

    public ConcurrentHashMap<String, Akeychat.ServerSyncResponseV2> getBundServers() {
        return bundServers;
    }

    public Akeychat.ServerSyncResponseV2 getServerById(String id) {
        return id == null ? null : bundServers.get(id);
    }

    public void addServerIntoRAM(Akeychat.ServerSyncResponseV2 server) {
        bundServers.put(server.getId(), server);
    }

    public void removeServerFromRAM(String id) {
        bundServers.remove(id);
    }

    /** One server as a stored row: its id and its bytes (Base64). */
    public ContentValues generateServerInfoContentValues(Akeychat.ServerSyncResponseV2 server) {
        ContentValues values = new ContentValues();
        values.put("server_id", server.getId());
        values.put("server_info", Base64.encodeToString(server.toByteArray(), Base64.NO_WRAP));
        return values;
    }

    private JsonObject storedServers() {
        String json = getMMKV().getString(serversKey(), "");
        return TextUtils.isEmpty(json) ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
    }

    public void saveServerContentValues(List<ContentValues> rows) {
        JsonObject stored = storedServers();
        for (ContentValues row : rows) {
            stored.addProperty(row.getAsString("server_id"), row.getAsString("server_info"));
        }
        getMMKV().putString(serversKey(), stored.toString());
    }

    public void updateServerContentValues(List<ContentValues> rows, List<String[]> ids) {
        saveServerContentValues(rows);
    }

    public void deleteServerByIds(List<String> ids) {
        JsonObject stored = storedServers();
        for (String id : ids) {
            stored.remove(id);
        }
        getMMKV().putString(serversKey(), stored.toString());
    }

    public void updateServerVersionCode(long versionCode) {
        getMMKV().putLong("bund_servers_version_" + username, versionCode);
    }

    /** Reads the account's bound servers back after login. */
    public void loadServersFromDB() {
        bundServers.clear();
        for (Map.Entry<String, JsonElement> e : storedServers().entrySet()) {
            try {
                addServerIntoRAM(Akeychat.ServerSyncResponseV2.parseFrom(Base64.decode(e.getValue().getAsString(), Base64.NO_WRAP)));
            } catch (Exception ex) {
                Log.w(TAG, "bad stored server " + e.getKey());
            }
        }
    }

    /** The id of the bound server of a domain, or "" for the account's own or an unknown one. */
    public String getServerIdByDomain(String domain) {
        for (Akeychat.ServerSyncResponseV2 s : bundServers.values()) {
            if (domain != null && (domain.equals(s.getDomain()) || domain.equals(s.getXmppDomain()))) {
                return s.getId();
            }
        }
        return "";
    }

    /** The id of the bound server a JID belongs to, or "" when it is of the account's server. */
    public String getServerIdByJid(String jid) {
        if (jid == null || !jid.contains("@")) {
            return "";
        }
        String domain = jid.substring(jid.indexOf('@') + 1);
        if (domain.contains("/")) {
            domain = domain.substring(0, domain.indexOf('/'));
        }
        return domain.equals(getCurrentServerDomain()) ? "" : getServerIdByDomain(domain);
    }

    /** The bound server the message's peer belongs to, or "" when it is of the account's server. */
    public String getServerIdFromChatMessage(ChatMessage message) {
        return message == null ? "" : getServerIdByJid(message.getWith());
    }

    /** The JID of a user of a bound server, named "name#serverId"; null when that server isn't bound. */
    public String getJidByNameForOtherServer(String name) {
        int mark = name == null ? -1 : name.lastIndexOf('#');
        if (mark < 0) {
            return null;
        }
        Akeychat.ServerSyncResponseV2 other = getServerById(name.substring(mark + 1));
        return other == null ? null : name.substring(0, mark) + "@" + other.getXmppDomain();
    }

    private final ConcurrentHashMap<String, String> serverStatus = new ConcurrentHashMap<>();

    /** Keeps the connection state of a bound server, as the server pushes it. */
    public void updateServerStatus(String serverId, String status) {
        serverStatus.put(serverId, status);
    }

    // ---- account ----

    /** Set once the account's name was had in this run (not only read back from the last one). */
    private boolean usernameIsNew;

    /** Whether the stored username was had in this run, so it needs no new request. */
    public boolean checkUsernameIsNew() {
        return usernameIsNew && !TextUtils.isEmpty(username);
    }

    /** The name under which the account's files are stored. */
    public String getFileBucketName() {
        return username;
    }

    /** Keeps the account among those that logged in on this device. */
    public void addCurrentLoginAccount() {
        JsonArray accounts = new JsonArray();
        String saved = text("login_accounts");
        if (!TextUtils.isEmpty(saved)) {
            accounts = JsonParser.parseString(saved).getAsJsonArray();
        }
        JsonElement me = new Gson().toJsonTree(username);
        if (username != null && !accounts.contains(me)) {
            accounts.add(me);
            putText("login_accounts", accounts.toString());
        }
        if (username != null && (accountInfo == null || !username.equals(accountInfo.uName)) && getServer() != null) {
            // the account signed in now, first in the list that the account screens read
            boolean byPhone = getPhone() != null && getPhone().equals(getLoginKey());
            accountInfo = new AccountInfo(null, username, null, getPhone(), getPassword(), getServer(),
                    byPhone ? (isToken() ? 3 : 1) : (isToken() ? 4 : 2), null, getmPwdSetDate(),
                    getPwdSaveValidDate(), new ak.im.module.EnterpriseInfo());
        }
        if (accountInfo != null) {
            List<AccountInfo> infos = getAccountInfos();
            for (int i = infos.size() - 1; i >= 0; i--) {
                if (java.util.Objects.equals(infos.get(i).uName, accountInfo.uName)) {
                    infos.remove(i);
                }
            }
            infos.add(0, accountInfo);
            saveAccountInfos();
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        usernameIsNew = true;
        putText(KEY_USERNAME, username);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        putText(KEY_PASSWORD, password);
    }

    public String getEncryptedPassword() {
        return text(KEY_ENCRYPTED_PASSWORD);
    }

    public void setEncryptedPassword(String encryptedPassword) {
        putText(KEY_ENCRYPTED_PASSWORD, encryptedPassword);
    }

    public void savePassword(String md5Password, String encryptedPassword) {
        setPassword(md5Password);
        setEncryptedPassword(encryptedPassword);
    }

    public void clearPwdInSharedPref() {
        setPassword(null);
        setEncryptedPassword(null);
    }

    /**
     * The XMPP resource of this device: made once from a random id and kept, so the server sees
     * the same device on every login.
     */
    public String getResource() {
        String resource = text(KEY_RESOURCE);
        if (TextUtils.isEmpty(resource)) {
            resource = "android-" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            putText(KEY_RESOURCE, resource);
        }
        return resource;
    }

    public String getAccessToken() {
        return text(KEY_ACCESS_TOKEN);
    }

    public void setAccessToken(String accessToken) {
        putText(KEY_ACCESS_TOKEN, accessToken);
    }

    public String getCountryCode() {
        String code = text(KEY_COUNTRY_CODE);
        return code == null ? "86" : code;
    }

    public void setCountryCode(String countryCode) {
        putText(KEY_COUNTRY_CODE, countryCode);
    }

    public String getPhone() {
        return text(KEY_PHONE);
    }

    public void setPhone(String phone) {
        putText(KEY_PHONE, phone);
    }

    public void savePhone(String phone) {
        setPhone(phone);
    }

    public String getLoginKey() {
        return text(KEY_LOGIN_KEY);
    }

    public void setLoginKey(String loginKey) {
        if (!TextUtils.equals(loginKey, getLoginKey())) {
            setUsername(null); // the name the server gave belongs to the account of the old key
        }
        putText(KEY_LOGIN_KEY, loginKey);
    }

    public int getLoginCategory() {
        return getMMKV().getInt(KEY_LOGIN_CATEGORY, 0);
    }

    public void setLoginCategory(int loginCategory) {
        getMMKV().putInt(KEY_LOGIN_CATEGORY, loginCategory);
    }

    public void saveLoginKeyAndCategory(String loginKey, int loginCategory) {
        setLoginKey(loginKey);
        setLoginCategory(loginCategory);
    }

    public boolean isToken() {
        return flag(KEY_IS_TOKEN, false);
    }

    public void setToken(boolean isToken) {
        setFlag(KEY_IS_TOKEN, isToken);
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** The value set in this run, null until one was set. */
    private Boolean loginByFeedBack;

    public boolean isLoginByFeedBack() {
        return loginByFeedBack != null ? loginByFeedBack : flag(KEY_LOGIN_BY_FEEDBACK, false);
    }

    /** save false keeps the value for this run only. */
    public void setLoginByFeedBack(boolean loginByFeedBack, boolean save) {
        this.loginByFeedBack = loginByFeedBack;
        if (save) {
            setFlag(KEY_LOGIN_BY_FEEDBACK, loginByFeedBack);
        }
    }

    // ---- app version, language ----

    public String getVersion() {
        try {
            Context context = AKApplication.appContext;
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The version without its build part: "6.2.1" of "6.2.1.305". */
    public String getBigVersion() {
        String[] parts = getVersion().split("\\.");
        if (parts.length <= 3) {
            return getVersion();
        }
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    public boolean isSupportABKey() {
        return supportABKey;
    }

    public void setSupportABKey(boolean supportABKey) {
        this.supportABKey = supportABKey;
    }

    /** 0 follows the system language; 1 simplified Chinese, 2 traditional, 3 English, 4 Vietnamese (LanguageManager). */
    public int getChooseLan() {
        return getMMKV().getInt(KEY_CHOOSE_LAN, 0);
    }

    public void setChooseLan(int chooseLan) {
        getMMKV().putInt(KEY_CHOOSE_LAN, chooseLan);
    }

    /** The chosen language's tag ("zh-CN", "zh-TW", "en", "vi"), or the system's when none is chosen. */
    public String getLanguage() {
        int lan = getChooseLan();
        if (lan == 1) {
            return "zh-CN";
        }
        if (lan == 2) {
            return "zh-TW";
        }
        if (lan == 3) {
            return "en";
        }
        if (lan == 4) {
            return "vi";
        }
        return ByteUtil.getLanguage();
    }

    public void setCountryBean(CountryBean countryBean) {
        this.countryBean = countryBean;
    }

    /**
     * Country name and calling code pairs ({name, code}) in the current language: the bean's "zh"
     * or "en" list of [name, code] pairs.
     */
    public List<Object[]> getCurrentLanguageCountryList() {
        List<Object[]> list = new ArrayList<>();
        if (countryBean == null) {
            return list;
        }
        JsonElement tree = new Gson().toJsonTree(countryBean);
        JsonElement items = tree.isJsonObject()
                ? tree.getAsJsonObject().get("zh-CN".equals(getLanguage()) ? "zh" : "en") : null;
        if (items != null && items.isJsonArray()) {
            for (JsonElement item : items.getAsJsonArray()) {
                JsonArray pair = item.isJsonArray() ? item.getAsJsonArray() : null;
                if (pair != null && pair.size() >= 2) {
                    list.add(new Object[]{pair.get(0).getAsString(), pair.get(1).getAsString()});
                }
            }
        }
        return list;
    }

    // ---- lock and privacy (stored in my_private_info by PrivacyInfoManager, kept here) ----

    private int lockMode = LOCK_MODE_NONE;
    private String patternUnlockCode;
    private boolean privacyShowSwitch = true;
    private boolean privacyRecvAndReadSwitch = true;
    private boolean privacyDestroySwitch = false;
    private boolean privacyMessageNoticeVoice = true;
    private boolean privacySearchPhoneNum = true;
    private boolean privacySearchAsimId = true;
    private boolean securityAutoClose = false;
    private boolean publicSwitch = false;
    private boolean secModeSwitchHide = false;
    private boolean closePushWhenDesktopActive = true;
    private int userVisibleDay = -1;
    private boolean userVisibleForMiyun = false;
    private long noShotCount;
    private long remoteDestroyCount;
    private long unstableCount;
    private long sipCount;
    private String idNo;

    public int getLockMode() {
        return lockMode;
    }

    public void setLockMode(int lockMode) {
        this.lockMode = lockMode;
    }

    /** The value of one my_private_info row, null when it is missing. */
    private String privateInfo(String type) {
        if (dbHelper == null) {
            return null;
        }
        return dbHelper.queryForObject((cursor, row) -> cursor.getString(cursor.getColumnIndex("my_private_info_typevalue")),
                "SELECT my_private_info_typevalue FROM my_private_info WHERE my_private_info_type=?", new String[]{type});
    }

    private boolean privateSwitch(String type, boolean defaultValue) {
        String value = privateInfo(type);
        return TextUtils.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value);
    }

    private long privateCount(String type) {
        try {
            return Long.parseLong(privateInfo(type));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Reads the lock and privacy settings of the account back from my_private_info (after login). */
    public void loadPrivacyConfig() {
        String mode = privateInfo("appLock");
        lockMode = TextUtils.isEmpty(mode) ? LOCK_MODE_NONE : Integer.parseInt(mode);
        patternUnlockCode = privateInfo("appLockPattern");
        privacyDestroySwitch = privateSwitch("sendDestroyReceipts", privacyDestroySwitch);
        privacyRecvAndReadSwitch = privateSwitch("sendRecvReadReceipts", privacyRecvAndReadSwitch);
        privacyShowSwitch = privateSwitch("showReceiptsLabel", privacyShowSwitch);
        privacyMessageNoticeVoice = privateSwitch("pushsoundswitch", privacyMessageNoticeVoice);
        privacySearchAsimId = privateSwitch("akeyidsearch", privacySearchAsimId);
        privacySearchPhoneNum = privateSwitch("phonesearch", privacySearchPhoneNum);
        publicSwitch = privateSwitch("public_switch", true);
        touchId = privateSwitch("touch_id", false);
        idNo = privateInfo("id_no");
        updateAndInitReportBean();
    }

    /** Reads the report counts (no-shot, remote destroy, unstable and SIP chats) back from my_private_info. */
    public void updateAndInitReportBean() {
        noShotCount = privateCount("no_shot_count");
        remoteDestroyCount = privateCount("remoute_destroy_count");
        unstableCount = privateCount("unstable_count");
        sipCount = privateCount("sip_count");
    }

    /** Reads the security switches back from my_private_info (also to undo a change the server refused). */
    public void loadSecurityConfig() {
        securityAutoClose = privateSwitch("securityModeAutoClose", false);
        secModeSwitchHide = privateSwitch("secModeSwitchHidden", false);
    }

    /** Keeps the security switches once the server took them. */
    public void saveSecurityConfig() {
        savePrivateInfo("securityModeAutoClose", Boolean.toString(securityAutoClose));
        savePrivateInfo("secModeSwitchHidden", Boolean.toString(secModeSwitchHide));
    }

    private boolean touchId;

    /** Whether the passcode may be confirmed by fingerprint. */
    public boolean getTouchId() {
        return touchId;
    }

    /** Whether the user lets friends see that messages were read (the read receipts switch). */
    public boolean getUserHadOpenReadStatus() {
        return privacyRecvAndReadSwitch;
    }

    /** Stores one row of my_private_info, the table the privacy settings live in. */
    private void savePrivateInfo(String type, String value) {
        if (dbHelper == null) {
            Log.w(TAG, "no db, private info dropped:" + type);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("my_private_info_type", type);
        values.put("my_private_info_typevalue", value);
        if (dbHelper.isExistsByField("my_private_info", "my_private_info_type", type)) {
            dbHelper.update("my_private_info", values, "my_private_info_type=?", new String[]{type});
        } else {
            dbHelper.insert("my_private_info", values);
        }
    }

    private void saveLockMode(int mode) {
        savePrivateInfo("appLock", Integer.toString(mode));
        lockMode = mode;
    }

    public void openPatternLockSwitch(String unlockCode) {
        savePrivateInfo("appLockPattern", unlockCode);
        patternUnlockCode = unlockCode;
        saveLockMode(LOCK_MODE_PATTERN);
    }

    public void openABKeyLockSwitch() {
        saveLockMode(LOCK_MODE_ABKEY);
    }

    public void closeLockSwitch() {
        saveLockMode(LOCK_MODE_NONE);
    }

    public String getPatternUnlockCode() {
        return patternUnlockCode;
    }

    public void setPatternUnlockCode(String patternUnlockCode) {
        this.patternUnlockCode = patternUnlockCode;
    }

    public boolean getPrivacyShowSwitch() {
        return privacyShowSwitch;
    }

    public void setPrivacyShowSwitch(boolean on) {
        privacyShowSwitch = on;
    }

    public boolean getPrivacyRecvAndReadSwitch() {
        return privacyRecvAndReadSwitch;
    }

    public void setPrivacyRecvAndReadSwitch(boolean on) {
        privacyRecvAndReadSwitch = on;
    }

    public boolean getPrivacyDestroySwitch() {
        return privacyDestroySwitch;
    }

    public void setPrivacyDestroySwitch(boolean on) {
        privacyDestroySwitch = on;
    }

    public boolean getPrivacyMessageNoticeVoice() {
        return privacyMessageNoticeVoice;
    }

    public void setPrivacyMessageNoticeVoice(boolean on) {
        privacyMessageNoticeVoice = on;
    }

    public boolean getPrivacyMessageNoticeVoiceSwitch() {
        return privacyMessageNoticeVoice;
    }

    public boolean getPrivacySearchPhoneNum() {
        return privacySearchPhoneNum;
    }

    public void setPrivacySearchPhoneNum(boolean on) {
        privacySearchPhoneNum = on;
    }

    public boolean getSearchPhoneNum() {
        return privacySearchPhoneNum;
    }

    public boolean getPrivacySearchAsimId() {
        return privacySearchAsimId;
    }

    public void setPrivacySearchAsimId(boolean on) {
        privacySearchAsimId = on;
    }

    public boolean getSearchAsimId() {
        return privacySearchAsimId;
    }

    public boolean isSecurityAutoClose() {
        return securityAutoClose;
    }

    public void setSecurityAutoClose(boolean on) {
        securityAutoClose = on;
    }

    public boolean getPublicSwitch() {
        return publicSwitch;
    }

    public void setPublicSwitch(boolean on) {
        publicSwitch = on;
    }

    public boolean isSecModeSwitchHide() {
        return secModeSwitchHide;
    }

    public boolean getSecModeSwitchHide() {
        return secModeSwitchHide;
    }

    public void setSecModeSwitchHide(boolean hide) {
        secModeSwitchHide = hide;
    }

    public boolean isClosePushWhenDesktopActive() {
        return closePushWhenDesktopActive;
    }

    public boolean getClosePushWhenDesktopActive() {
        return closePushWhenDesktopActive;
    }

    public void setClosePushWhenDesktopActive(boolean close) {
        closePushWhenDesktopActive = close;
    }

    public int getUserVisibleDay() {
        return userVisibleDay;
    }

    public void setUserVisibleDay(int day) {
        userVisibleDay = day;
    }

    public boolean getUserVisibleForMiyun() {
        return userVisibleForMiyun;
    }

    public void setUserVisibleForMiyun(boolean fromMiyun) {
        userVisibleForMiyun = fromMiyun;
    }

    public long getNoShotCount() {
        return noShotCount;
    }

    public void setNoShotCount(long count) {
        noShotCount = count;
    }

    public long getRemoteDestroyCount() {
        return remoteDestroyCount;
    }

    public void setRemoteDestroyCount(long count) {
        remoteDestroyCount = count;
    }

    public long getUnstableCount() {
        return unstableCount;
    }

    public void setUnstableCount(long count) {
        unstableCount = count;
    }

    public long getSipCount() {
        return sipCount;
    }

    public void setSipCount(long count) {
        sipCount = count;
    }

    public String getIDNO() {
        return idNo;
    }

    public void setIDNO(String idNo) {
        this.idNo = idNo;
    }

    // ---- switches ----

    public int contentSizeLimit() {
        return getMMKV().getInt(KEY_CONTENT_SIZE_LIMIT, DEFAULT_CONTENT_SIZE_LIMIT);
    }

    public int getmMaxMemberCount() {
        return getMMKV().getInt(KEY_MAX_MEMBER_COUNT, 500);
    }

    public boolean isSupportFileSend() {
        return flag(SW_FILE_SEND, true);
    }

    public boolean isOnlyReadSession() {
        return flag(SW_ONLY_READ_SESSION, false);
    }

    public boolean isSupportPlainMode() {
        return flag(SW_PLAIN_MODE, false);
    }

    public boolean supportFeedback() {
        return flag(SW_FEEDBACK, false);
    }

    public boolean supportNormalFeedback() {
        return flag(SW_NORMAL_FEEDBACK, false);
    }

    public boolean canDealFeedback() {
        return flag(SW_DEAL_FEEDBACK, false);
    }

    public boolean isShowAddress() {
        return flag(SW_SHOW_ADDRESS, true);
    }

    public boolean isPublicDisplayMucroomCount() {
        return flag(SW_PUBLIC_MUCROOM_COUNT, true);
    }

    public boolean isAllowAutoAddFriend() {
        return flag(SW_AUTO_ADD_FRIEND, false);
    }

    public boolean isUseNewEncryptFile() {
        return flag(SW_NEW_ENCRYPT_FILE, true);
    }

    public boolean isCanMucAudio() {
        return flag(SW_MUC_AUDIO, true);
    }

    public boolean isSupportDLP() {
        return flag(SW_DLP, false);
    }

    public boolean isForbiddenModifyBasicInfo() {
        return flag(SW_FORBID_MODIFY_BASIC, false);
    }

    public boolean isSupportCustomService() {
        return flag(SW_CUSTOM_SERVICE, false);
    }

    /** The customer service contact is hidden where the server offers no customer service. */
    public static boolean isNeedHideCustomServiceUI() {
        return !getInstance().isSupportCustomService();
    }

    public boolean isSupportNews() {
        return flag(SW_NEWS, false);
    }

    public boolean isWorkspaceOpen() {
        return flag(SW_WORKSPACE, false);
    }

    public boolean isAllowShowNumberToFriendByUser() {
        return flag(SW_SHOW_NUMBER_BY_USER, false);
    }

    public boolean isShowNumberToFriendBySystem() {
        return flag(SW_SHOW_NUMBER_BY_SYSTEM, false);
    }

    public boolean isNormalMessageSwitch() {
        return flag(SW_NORMAL_MESSAGE, true);
    }

    public boolean isSipMessageSwitch() {
        return flag(SW_SIP_MESSAGE, true);
    }

    /** Whether a minimized app keeps syncing when it reconnects, though the configuration lets it leave. */
    public boolean isIgnoreCanLeave() {
        return flag("ignore_can_leave", false);
    }

    /** Whether the account logged in to answer feedback (the server lets it deal with feedback). */
    public boolean isFeedBackMaster() {
        return canDealFeedback();
    }

    /** Whether this account was signed up in this run (its sign-up result is kept). */
    public boolean isSignUp() {
        return reqSignUpResult != null;
    }

    /** Whether the login followed a sign-up. */
    public boolean isSign() {
        return isSignUp();
    }

    // ---- queries sent over the connection in use ----

    /** Sends the IQ made for this account and its server over the app's connection and waits for the answer; null when none came. */
    Stanza sendIQ(Function<IQFromTo, IQ> make) {
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        if (c == null || !c.isAuthenticated()) {
            Log.w(TAG, "not logged in, no query");
            return null;
        }
        StanzaCollector collector = null;
        try {
            collector = c.createStanzaCollectorAndSend(make.apply(new IQFromTo(c.getUser(), c.getXMPPServiceDomain())));
            return collector.nextResult();
        } catch (Exception e) {
            Log.w(TAG, "query failed:" + e.getMessage());
            return null;
        } finally {
            if (collector != null) {
                collector.cancel();
            }
        }
    }

    private boolean masterDevice = true;
    private boolean boxOffLine;

    /** Asks the server whether this device is the account's trusted (master) device. */
    public void queryMasterDevice() {
        Stanza reply = sendIQ(ft -> new CurrentTrustDeviceTypeIQ(null, null));
        if (reply instanceof CurrentTrustDeviceTypeIQ && ((CurrentTrustDeviceTypeIQ) reply).getmResponse() != null) {
            masterDevice = ((CurrentTrustDeviceTypeIQ) reply).getmResponse().getResult().getReturnCode() == 0;
        }
    }

    public boolean isMasterDevice() {
        return masterDevice;
    }

    /** Asks the server for the licence of the enterprise; a refused licence is logged. */
    public void loadLicenseInfoFromServer() {
        Stanza reply = sendIQ(LicenseInfoIQ::new);
        if (reply instanceof LicenseInfoIQ && ((LicenseInfoIQ) reply).getMResponse() != null) {
            Akeychat.OpBaseResult result = ((LicenseInfoIQ) reply).getMResponse().getResult();
            if (result.getReturnCode() != 0) {
                Log.w(TAG, "licence refused:" + result.getReturnCode() + "," + result.getDescription());
            }
        }
    }

    /** Asks for the state of the other servers; the server then pushes each change. */
    public void queryRemoteServerStatus() {
        sendIQ(RemoteServerStatusIQ::new);
    }

    /** Set while the box (the private server) can't be reached. */
    public void setBoxOffLine(boolean offLine) {
        boxOffLine = offLine;
    }

    public boolean isBoxOffLine() {
        return boxOffLine;
    }

    /** Writes the account, its password and the server in use, so the next start logs in with them. */
    public void saveLoginConfig() {
        putText(KEY_USERNAME, username);
        putText(KEY_PASSWORD, password);
        putText(KEY_SERVER, server == null ? null : new Gson().toJson(server));
    }

    /** Keeps a copy of the last successful login: account, server and login category. */
    public void backUpLoginInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("username", username);
        info.addProperty("server_id", getServerId());
        info.addProperty("login_category", getLoginCategory());
        putText("backup_login_info", info.toString());
    }

    /** Keeps a copy of this device's id and XMPP resource. */
    public void backUpDeviceInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("uuid", getUuid());
        info.addProperty("resource", getResource());
        putText("backup_device_info", info.toString());
    }

    public boolean isScanABKey() {
        return flag(SW_SCAN_ABKEY, false);
    }

    public void setScanABKey(boolean on) {
        setFlag(SW_SCAN_ABKEY, on);
    }

    // ---- servers' addresses ----

    /** The application (REST) server of server: "https://host:port". */
    public String getBaseURL(Server server) {
        if (server == null) {
            return "";
        }
        return "https://" + server.getAppSrvHost() + ":" + server.getAppSrvPort();
    }

    /** The application server of the server in use. */
    public String getBaseURL() {
        return getBaseURL(server);
    }

    /** The OSS center (the product's central services) as a base URL; the app server while none is set. */
    public String getOssBaseURL() {
        return getOssCenterHost().isEmpty() ? getBaseURL() + "/" : "https://" + getOssCenterHost() + "/";
    }

    // ---- feedback, login state, friends ----

    private boolean feedbackModel;
    private int currentFeedbackCode;
    private final List<String> feedbackMasterReplyList = new ArrayList<>();
    private int loginStatus;
    private int limitNumForFriend;
    private boolean stopDownloadOver;

    /** Whether the account logged in to answer feedback. */
    public boolean isFeedbackModel() {
        return feedbackModel;
    }

    public void setFeedbackModel(boolean feedbackModel) {
        this.feedbackModel = feedbackModel;
    }

    /** The code of the feedback the login answered, 0 when none. */
    public int getCurrentFeedbackCode() {
        return currentFeedbackCode;
    }

    public void setCurrentFeedbackCode(int code) {
        currentFeedbackCode = code;
    }

    /** The users the feedback master has answered in this run. */
    public List<String> getFeedbackMasterReplyList() {
        return feedbackMasterReplyList;
    }

    public void addToFeedbackMasterReplyList(String name) {
        if (!feedbackMasterReplyList.contains(name)) {
            feedbackMasterReplyList.add(name);
        }
    }

    /** 0 not logged in, 2 logged in. */
    public int getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(int loginStatus) {
        this.loginStatus = loginStatus;
    }

    /** The most friends an account may have, 0 for no limit. */
    public int getLimitNumForFriend() {
        return limitNumForFriend;
    }

    /** Whether one more friend fits under the limit. */
    public boolean isWithinScopeOfMaxNum(int friendCount) {
        return limitNumForFriend <= 0 || friendCount < limitNumForFriend;
    }

    /** Set when a download was stopped because its message was destroyed. */
    public void setIsstopdownloadover(boolean stopped) {
        stopDownloadOver = stopped;
    }

    // ---- hosts and misc ----

    /** The OSS center host that the "osscenter:" setting stores; the application server of the server in use while none is set. */
    public String getOssCenterHost() {
        String host = text(KEY_OSS_CENTER_HOST);
        if (TextUtils.isEmpty(host)) {
            return server == null ? "" : server.getAppSrvHost() + ":" + server.getAppSrvPort();
        }
        return host;
    }

    public void setOssCenterHost(String host) {
        putText(KEY_OSS_CENTER_HOST, host);
    }

    /** The base of the box pages: the one the debug command set, else the app server of the server in use. */
    public String getM5MBase() {
        String base = text(KEY_M5M_BASE);
        return !TextUtils.isEmpty(base) ? base : getServer() == null ? "" : appServerBase();
    }

    public void setM5MBase(String base) {
        putText(KEY_M5M_BASE, base);
    }

    public String getBoxRoot() {
        return getMMKV().getString(KEY_BOX_ROOT, "");
    }

    public void setBoxRoot(String boxRoot) {
        putText(KEY_BOX_ROOT, boxRoot);
    }

    /** The id of the box root's network, 0 when the account has none. */
    public long getBoxRootId() {
        return getMMKV().getLong("box_root_id", 0L);
    }

    public String getDiscoveryId() {
        return text(KEY_DISCOVERY_ID);
    }

    public void setDiscoveryId(String discoveryId) {
        putText(KEY_DISCOVERY_ID, discoveryId);
    }

    public long getLastDailyReportTime() {
        return getMMKV().getLong(KEY_DAILY_REPORT_TIME, 0L);
    }

    public void setLastDailyReportTime(long time) {
        getMMKV().putLong(KEY_DAILY_REPORT_TIME, time);
    }

    public void setNetCheckHtml(String path) {
        putText(KEY_NET_CHECK_HTML, path);
    }

    public void saveCollect_log(String value) {
        putText(KEY_COLLECT_LOG, value);
    }

    public void saveReSendCollectLogNotice(String value) {
        putText(KEY_RESEND_COLLECT_LOG, value);
    }

    /** The key under which the transform table of the current account is kept in MMKV. */
    public String transFormTableKey() {
        return "transform_table_" + username;
    }

    /**
     * The time of the OSS center host's Date header, or -1 when it can't be had.
     */
    public long getInternetTime() {
        String host = getOssCenterHost();
        if (TextUtils.isEmpty(host)) {
            return -1;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://" + host).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("HEAD");
            long date = conn.getDate();
            return date == 0 ? -1 : date;
        } catch (Exception e) {
            Log.w(TAG, "internet time failed:" + e.getMessage());
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ---- login state that the SASL mechanism and the login screens share ----

    /** The request id of a login that must be confirmed by a code (the server's "reqid"). */
    private volatile String tempToken;
    /** How many times a login code was asked for in this login (negative: check the code). */
    private volatile int getLoginCodeTimes = 0;
    private volatile boolean oneKeyLogin = false;
    /** The account id of a one-key login ("one_key_login_name" when the token is cached). */
    public volatile String akeyId;
    /** The one-key login token kept from the last one-key login. */
    public volatile String cachedToken2 = "";
    /** The token of the one-key login in progress ("" when none). */
    public volatile String oneKeyLoginToken = "";
    /** Set when the one-key login button was pressed. */
    public volatile boolean oneKeyLoginClicked = false;
    /** This device's address as the access node last reported it. */
    private volatile String currentDeviceIp = "";

    public String getTemp_token() {
        return tempToken;
    }

    public void setTemp_token(String token) {
        tempToken = token;
    }

    public int getGetLoginCodeTimes() {
        return getLoginCodeTimes;
    }

    public void setGetLoginCodeTimes(int times) {
        getLoginCodeTimes = times;
    }

    public boolean isOneKeyLogin() {
        return oneKeyLogin;
    }

    public void setOneKeyLogin(boolean oneKey) {
        oneKeyLogin = oneKey;
    }

    /** Whether the user chose to stay logged in. */
    public boolean isChosenLogin() {
        return flag("chosen_login", false);
    }

    public void setChosenLogin(boolean chosen) {
        setFlag("chosen_login", chosen);
    }

    public String getCurrentDeviceIp() {
        return currentDeviceIp;
    }

    public void setCurrentDeviceIp(String ip) {
        currentDeviceIp = ip == null ? "" : ip;
    }

    /** Keeps the current login key and category. */
    public void saveLoginKeyAndCategory() {
        saveLoginKeyAndCategory(getLoginKey(), getLoginCategory());
    }

    /** The password field holds the digest form that the login sends, as savePassword keeps it. */
    public void putMD5Password(String md5Password) {
        setPassword(md5Password);
    }

    /** Set while a test node list is loaded: node discovery then fetches no list from the OSS host. */
    private volatile boolean allowFindSatellite = false;

    public boolean getAllowFindSatellite() {
        return allowFindSatellite;
    }

    public void setAllowFindSatellite(boolean allow) {
        allowFindSatellite = allow;
    }

    /** The login settings (server and this device's id) are kept here. */
    public AppConfigManager getmLoginCfg() {
        return this;
    }

    /** The enterprise choice is kept by EnterpriseManager. */
    public EnterpriseManager getmEnterpriseCfg() {
        return EnterpriseManager.getInstance();
    }

    /** This device's id: made once from a random UUID and kept. */
    public String getUuid() {
        String uuid = text("device_uuid");
        if (TextUtils.isEmpty(uuid)) {
            uuid = java.util.UUID.randomUUID().toString();
            putText("device_uuid", uuid);
        }
        return uuid;
    }

    /** A system property of the device ("" when it is unset or can't be read). */
    public String getPropValue(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            Log.w(TAG, "read prop " + key + " failed:" + e.getMessage());
            return "";
        }
    }

    // ---- members the screens, workers and listeners read ----

    private static final String KEY_SERVER_VERSION = "server_version";
    private static final String KEY_SENSITIVE_WORDS = "sensitive_words";
    private static final String KEY_CURRENT_MD5_PWD = "current_md5_pwd";
    private static final String KEY_BOX_MASTER_NAME = "box_master_name";
    private static final String KEY_AKEYID_SWITCH = "akeyid_switch";
    private static final String KEY_WORKSPACE_NAME = "workspace_name";
    private static final String KEY_NET_ERROR_HINT_WEB = "net_error_hint_web";
    private static final String KEY_HAD_SYSTEM_NOTIFY = "had_system_notify";
    private static final String KEY_HAD_CLOSED_SYSTEM_NOTIFY = "had_closed_system_notify";
    private static final String KEY_HAD_CLOSED_SYSTEM_TIPS = "had_closed_system_tips";
    private static final String KEY_FEEDBACK_MAP_LAST_TIME = "feedback_map_last_time";
    private static final String KEY_PUSH_SUCCESS = "push_success";
    public static final String SW_SENSITIVE = "sw_sensitive";
    public static final String SW_GROUP_WATERMARK = "sw_group_watermark";
    public static final String SW_RED_PACKET = "sw_red_packet";
    public static final String SW_BURN = "sw_burn";
    public static final String SW_HIDE_COMPLAIN = "sw_hide_complain";
    public static final String SW_PROJECT_MODE = "sw_project_mode";
    public static final String SW_SHOW_ONLY_READ_ICON = "sw_show_only_read_icon";
    public static final String SW_READ_ONLY_FORCE = "sw_read_only_force";
    public static final String SW_SEARCH_BY_PHONE_SYSTEM = "sw_search_by_phone_system";
    public static final String SW_SEARCH_BY_PHONE_DEFINED = "sw_search_by_phone_defined";
    /** Minutes of the group speaking limit: messages of this account, by group and minute. */
    private static final int GROUP_SPEAK_LIMIT_DEFAULT = 5;

    /** The server's version as "major.minor.patch"; "" until the server told it. */
    public String getServerVersion() {
        String v = text(KEY_SERVER_VERSION);
        return v == null ? "" : v;
    }

    public void setServerVersion(String version) {
        putText(KEY_SERVER_VERSION, version);
    }

    /**
     * Whether the server is older than the given version (major, minor, patch). A server whose
     * version is not known is taken as current.
     */
    public boolean isOldServer(int... version) {
        String known = getServerVersion();
        if (TextUtils.isEmpty(known) || version == null) {
            return false;
        }
        String[] parts = known.split("\\.");
        for (int i = 0; i < version.length; i++) {
            int have;
            try {
                have = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
            } catch (NumberFormatException e) {
                return false;
            }
            if (have != version[i]) {
                return have < version[i];
            }
        }
        return false;
    }

    /** Whether outgoing text is checked against the sensitive words the server configured. */
    public boolean needCheckSensitive() {
        return flag(SW_SENSITIVE, false) && !getSensitiveWords().isEmpty();
    }

    /** The sensitive words kept from the server's configuration. */
    public List<String> getSensitiveWords() {
        List<String> words = new ArrayList<>();
        String stored = text(KEY_SENSITIVE_WORDS);
        if (!TextUtils.isEmpty(stored)) {
            for (JsonElement e : JsonParser.parseString(stored).getAsJsonArray()) {
                words.add(e.getAsString());
            }
        }
        return words;
    }

    public void setSensitiveWords(List<String> words) {
        JsonArray array = new JsonArray();
        if (words != null) {
            for (String w : words) {
                array.add(w);
            }
        }
        putText(KEY_SENSITIVE_WORDS, array.toString());
    }

    /** Whether the text holds one of the sensitive words (only while the check is on). */
    public boolean checkSensitive(String text) {
        if (TextUtils.isEmpty(text) || !needCheckSensitive()) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : getSensitiveWords()) {
            if (!TextUtils.isEmpty(word) && lower.contains(word.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the message's text (or its file's name) holds a sensitive word. */
    public boolean checkSensitive(ChatMessage message) {
        if (message == null) {
            return false;
        }
        if (checkSensitive(message.getContent())) {
            return true;
        }
        return message.getAttachment() != null && checkSensitive(message.getAttachment().getFilename());
    }

    /** Messages this account spoke in groups, by group and minute (GroupSpeakBean's date). */
    private final List<ak.im.module.GroupSpeakBean> groupSpeakBeans = new ArrayList<>();

    /** How many messages a minute this account may send in the group (0: no limit). */
    private int groupSpeakLimit(String groupName) {
        ak.im.module.Group group = GroupManager.getInstance().getGroupBySimpleName(groupName == null ? null : groupName.split("@")[0]);
        if (group == null || group.getSpeakFrenquency() == null) {
            return 0;
        }
        int frequency = group.getSpeakFrenquency();
        if (frequency == 1) {
            return 10;
        }
        if (frequency == 0) {
            ak.im.module.Role role = RoleManager.getInstance().getUserMeRole();
            if (role == null || !role.isAllow_role_send_message_limit()) {
                return 0;
            }
            try {
                return Integer.parseInt(role.getRole_send_message_limit());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return GROUP_SPEAK_LIMIT_DEFAULT;
    }

    private int countGroupSpeak(ak.im.module.GroupSpeakBean bean) {
        int count = 0;
        for (ak.im.module.GroupSpeakBean b : groupSpeakBeans) {
            if (java.util.Objects.equals(b.getGroupName(), bean.getGroupName()) && java.util.Objects.equals(b.getDate(), bean.getDate())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The speaking limit of the bean's group and minute. A message about to be sent (isSend) may
     * go while the minute's count is under the limit, and is counted when its other checks passed
     * (record); a message of this account from another device is only counted.
     */
    public synchronized boolean CheckGroupSpeakBeans(ak.im.module.GroupSpeakBean bean, boolean isSend, boolean record) {
        if (bean == null) {
            return true;
        }
        for (int i = groupSpeakBeans.size() - 1; i >= 0; i--) {
            if (!java.util.Objects.equals(groupSpeakBeans.get(i).getDate(), bean.getDate())) {
                groupSpeakBeans.remove(i);
            }
        }
        if (groupSpeakBeans.contains(bean)) {
            return true;
        }
        int limit = groupSpeakLimit(bean.getGroupName());
        boolean allowed = !isSend || limit <= 0 || countGroupSpeak(bean) < limit;
        if (allowed && record) {
            groupSpeakBeans.add(bean);
        }
        return allowed;
    }

    /** The group's limit when this minute's is used up, else 0. */
    public synchronized int CheckGroupSpeakBeans(ak.im.module.GroupSpeakBean bean) {
        int limit = groupSpeakLimit(bean.getGroupName());
        return limit > 0 && countGroupSpeak(bean) >= limit ? limit : 0;
    }

    /**
     * Whether the read-only function (viewed, not saved) is on and forced for a file; never for a
     * folder. The message is not consulted. BaseSendMsgHandler's canSendMessage sends a file
     * read-only unless this holds together with its other checks.
     */
    public boolean judgeOnlyReadByFileName(String fileName, boolean isDirectory, ChatMessage message) {
        if (isDirectory || TextUtils.isEmpty(fileName)) {
            return false;
        }
        ReadOnlyInfo info = getReadOnlyInfo();
        return info.isFunc_open() && info.isForceUse();
    }

    /** The read-only function's switches, as the server configured them. */
    public ReadOnlyInfo getReadOnlyInfo() {
        ReadOnlyInfo info = new ReadOnlyInfo();
        info.setFunc_open(isOnlyReadSession());
        info.setForceUse(flag(SW_READ_ONLY_FORCE, false));
        return info;
    }

    public boolean readOnlyFuncIsOpean() {
        return isOnlyReadSession();
    }

    public boolean isShowOnlyReadIcon() {
        return isOnlyReadSession() && flag(SW_SHOW_ONLY_READ_ICON, true);
    }

    public boolean isSupportGroupWatermark() {
        return flag(SW_GROUP_WATERMARK, false);
    }

    public boolean isSupportRedPacket() {
        return flag(SW_RED_PACKET, false);
    }

    public boolean isSupportBurnFeature() {
        return flag(SW_BURN, true);
    }

    public boolean needHideComplain() {
        return flag(SW_HIDE_COMPLAIN, false);
    }

    public boolean isProjectMode() {
        return flag(SW_PROJECT_MODE, false);
    }

    public boolean isSearchUserByPhoneSystem() {
        return flag(SW_SEARCH_BY_PHONE_SYSTEM, true);
    }

    public boolean isAllowSearchUserByPhoneDefined() {
        return flag(SW_SEARCH_BY_PHONE_DEFINED, true);
    }

    /** The account's akeyid search switch as the server keeps it ("true"/"false"), null when unknown. */
    public String isAkeyIdSwitch() {
        return text(KEY_AKEYID_SWITCH);
    }

    public void setAkeyIdSwitch(boolean on) {
        putText(KEY_AKEYID_SWITCH, String.valueOf(on));
    }

    /** The path of the picture file a capture is written to before it is cropped. */
    public String getTempPic() {
        return AKApplication.appContext.getCacheDir().getAbsolutePath() + "/temp_pic.jpg";
    }

    /**
     * How long messages stay visible: a group's store days, or the account's visible days; the
     * "no limit" text when there is none.
     */
    public String getChatLongTime(boolean isSingleChat, boolean isGroup, ak.im.module.Group group) {
        int day = isGroup && group != null ? group.getGroupMessageStoreDay() : getUserVisibleDay();
        if (day <= 0) {
            return AKApplication.appContext.getString(ids.StringRes.group_speak_no);
        }
        return String.valueOf(day);
    }

    // ---- the box (the private server) and the bound servers ----

    public String getBoxMasterName() {
        String name = text(KEY_BOX_MASTER_NAME);
        return name == null ? "" : name;
    }

    public void setBoxMasterName(String name) {
        putText(KEY_BOX_MASTER_NAME, name);
    }

    /** Whether the bound server of a user ("name#serverId" at its domain) is connected. */
    public boolean isOnlineBoxByJid(String jid) {
        String serverId = getServerIdByJid(jid);
        if (TextUtils.isEmpty(serverId)) {
            return !isBoxOffLine();
        }
        return "online".equals(serverStatus.get(serverId));
    }

    /** The bound servers whose users can be made friends. */
    public ConcurrentHashMap<String, Akeychat.ServerSyncResponseV2> getFriendServers() {
        return getBundServers();
    }

    /** The contacts count shown beside the contacts title: "" (the count itself stands before it). */
    public String showContacrsUi() {
        return "";
    }

    // ---- desktop sessions ----

    private final List<Akeychat.DesktopStatusInfo> desktopStatusInfos = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The desktop clients of the account that the server reported. */
    public List<Akeychat.DesktopStatusInfo> getDesktopStatusInfos() {
        return desktopStatusInfos;
    }

    /** The desktop clients by resource. */
    public Map<String, Akeychat.DesktopStatusInfo> getDesktopStatusInfoMap() {
        Map<String, Akeychat.DesktopStatusInfo> map = new HashMap<>();
        for (Akeychat.DesktopStatusInfo info : desktopStatusInfos) {
            map.put(info.getResource(), info);
        }
        return map;
    }

    /** Asks the server for the account's desktop clients (in the background) and keeps them. */
    public void queryDesktopStatus() {
        new Thread(() -> {
            Stanza reply = sendIQ(info -> new app.xmpp.iq.DeviceStatusListIq());
            if (reply instanceof app.xmpp.iq.DeviceStatusListIq && ((app.xmpp.iq.DeviceStatusListIq) reply).getmResponse() != null) {
                desktopStatusInfos.clear();
                desktopStatusInfos.addAll(((app.xmpp.iq.DeviceStatusListIq) reply).getmResponse().getDesktopStatusInfosList());
                EventBusUtils.sendEvent(new DesktopStatusEvent());
            } else {
                Log.w(TAG, "no desktop status answer");
            }
        }, "desktop-status").start();
    }

    // ---- session list hints ----

    private boolean feedbackMapHadUnRead;

    public void setFeedbackMapHadUnRead(boolean hadUnRead) {
        feedbackMapHadUnRead = hadUnRead;
    }

    public boolean isFeedbackMapHadUnRead() {
        return feedbackMapHadUnRead;
    }

    public void setFeedbackMapLastTime(long time) {
        getMMKV().putLong(KEY_FEEDBACK_MAP_LAST_TIME, time);
    }

    public long getFeedbackMapLastTime() {
        return getMMKV().getLong(KEY_FEEDBACK_MAP_LAST_TIME, 0L);
    }

    public boolean isHadSysTemNotify() {
        return flag(KEY_HAD_SYSTEM_NOTIFY, false);
    }

    public void setHadSysTemNotify(boolean had) {
        setFlag(KEY_HAD_SYSTEM_NOTIFY, had);
    }

    public boolean isHadClosedSysTemNotify() {
        return flag(KEY_HAD_CLOSED_SYSTEM_NOTIFY, false);
    }

    public void setHadClosedSysTemNotify(boolean closed) {
        setFlag(KEY_HAD_CLOSED_SYSTEM_NOTIFY, closed);
    }

    public boolean isHadClosedSysTemTips() {
        return flag(KEY_HAD_CLOSED_SYSTEM_TIPS, false);
    }

    public void setHadClosedSysTemTips(boolean closed) {
        setFlag(KEY_HAD_CLOSED_SYSTEM_TIPS, closed);
    }

    /** The page that explains a network error, on the account's server. */
    public String NetErrorHintWeb() {
        String page = text(KEY_NET_ERROR_HINT_WEB);
        return TextUtils.isEmpty(page) ? getBaseURL() + "/neterror.html" : page;
    }

    // ---- login ----

    /** The MD5 of the password last typed, so a stored MD5 is not hashed again. */
    public String getCurrentMd5Pwd() {
        return text(KEY_CURRENT_MD5_PWD);
    }

    public void setCurrentMd5Pwd(String md5Pwd) {
        putText(KEY_CURRENT_MD5_PWD, md5Pwd);
    }

    /** The user name another app handed over in the login intent. */
    private String mUserNameFromIntent;

    public String getmUserNameFromIntent() {
        return mUserNameFromIntent;
    }

    public void setmUserNameFromIntent(String name) {
        mUserNameFromIntent = name;
    }

    /** Set when a deleted account is to be recovered at the next login. */
    public boolean recoverAccount;

    /** Forgets a deleted account on this device: its login and password. */
    public void deleteAccount(AccountInfo info) {
        if (info != null && info.equals(accountInfo)) {
            accountInfo = null;
        }
        clearPwdInSharedPref();
        recoverAccount = false;
    }

    /** Whether a push service registered this device. */
    public boolean isSuccessForPush() {
        return flag(KEY_PUSH_SUCCESS, false);
    }

    public void setSuccessForPush(boolean success) {
        setFlag(KEY_PUSH_SUCCESS, success);
    }

    /** The workspace tab's title: the server's name for it, else the tab's own word. */
    public String getWorkspaceName(Context context) {
        String name = text(KEY_WORKSPACE_NAME);
        return TextUtils.isEmpty(name) ? context.getString(ids.StringRes.la_app) : name;
    }

    /** Whether an ABKey scan is running. */
    private volatile boolean scanning;

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    /** The seaweed login file the box serves is fetched once logged in; nothing to fetch on a server without it. */
    public void downLoadSeaweedLogin() {
        Log.i(TAG, "seaweed login for " + getCurrentServerDomain());
    }


    private static final String KEY_UPDATE_STRATEGY = "update_strategy";

    /** The update the server last offered, kept until its report was sent; null when none. */
    public ak.im.module.UpdateBean getCachedUpdateStrategy() {
        String json = text(KEY_UPDATE_STRATEGY);
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, ak.im.module.UpdateBean.class);
    }

    public void cacheUpdateStrategy(ak.im.module.UpdateBean strategy) {
        putText(KEY_UPDATE_STRATEGY, strategy == null ? null : new Gson().toJson(strategy));
    }

    // ---- accounts of this device, boxes and service pages ----

    private static final String KEY_ACCOUNT_INFOS = "account_infos";
    private ArrayList<AccountInfo> accountInfos;

    /** The accounts that logged in on this device, the current one first. */
    public synchronized ArrayList<AccountInfo> getAccountInfos() {
        if (accountInfos == null) {
            accountInfos = new ArrayList<>();
            String saved = text(KEY_ACCOUNT_INFOS);
            if (!TextUtils.isEmpty(saved)) {
                AccountInfo[] stored = new Gson().fromJson(saved, AccountInfo[].class);
                if (stored != null) {
                    accountInfos.addAll(java.util.Arrays.asList(stored));
                }
            }
        }
        return accountInfos;
    }

    public synchronized void saveAccountInfos() {
        putText(KEY_ACCOUNT_INFOS, new Gson().toJson(getAccountInfos()));
    }

    /** The key that decrypts the complaints' contents, as the server handed it. */
    public String getComplaintKey() {
        return complaintKey;
    }

    /** The server looked up (its search key) and enterprise chosen before the switch to them. */
    public void setTempServerInfo(String searchKey, String enterpriseId) {
        putText("temp_server_search_key", searchKey);
        putText("temp_server_enterprise_id", enterpriseId);
    }

    /** The requests of other boxes that wait for an answer, by server id. */
    public final HashMap<String, ak.im.module.ServerInfo> currentWaitDealServerInfo = new HashMap<>();

    /** The workspace banner's picture, as the server configured it; null when none. */
    public String getBannerUrl() {
        return text("banner_url");
    }

    /** The base address of the 61suo service pages: the configured one, else the account's server. */
    public String get61SuoBaseUrl() {
        String url = text("61suo_base_url");
        return TextUtils.isEmpty(url) ? getBaseURL() : url;
    }

    /** The integral store's page. */
    public String getYltInteralStoreUrl() {
        String url = text("ylt_store_url");
        return TextUtils.isEmpty(url) ? getBaseURL() + "/store" : url;
    }

    /** How many days a saved password stays valid (0: it is not saved). */
    public int getPwdSaveValidDate() {
        return getMMKV().getInt("pwd_save_valid_date", 0);
    }

    public void setPwdSaveValidDate(int days) {
        getMMKV().putInt("pwd_save_valid_date", days);
    }

    // ---- the account's own requests, sent as IQs over the connection in use ----

    /** The answer to the IQ made by make, as type; an error when none came or the server refused. */
    private <R> R ask(Function<IQFromTo, IQ> make, Class<R> type) {
        Stanza reply = sendIQ(make);
        if (type.isInstance(reply)) {
            return type.cast(reply);
        }
        throw new IllegalStateException(reply == null ? "no answer" : "refused: " + reply.toXML(null));
    }

    private static <T> T answered(T response) {
        if (response == null) {
            throw new IllegalStateException("answer without a body");
        }
        return response;
    }

    /** The devices the account authorised. */
    public io.reactivex.Observable<Akeychat.DeviceAuthListResponse> getDeviceList() {
        return io.reactivex.Observable.fromCallable(() -> answered(ask(info -> new app.xmpp.iq.DeviceAuthListIQ(
                String.valueOf(info.getFrom()), String.valueOf(info.getTo())), app.xmpp.iq.DeviceAuthListIQ.class).getmResponse()));
    }

    /** Logs a trusted device out. */
    public io.reactivex.Observable<Akeychat.OfflienTrustDeviceResponse> offLineDevice(String deviceId) {
        return io.reactivex.Observable.fromCallable(() -> answered(ask(info -> new app.xmpp.iq.OfflineTrustDeviceIq(deviceId),
                app.xmpp.iq.OfflineTrustDeviceIq.class).getmResponse()));
    }

    /** Takes a device's authorisation back. */
    public io.reactivex.Observable<Akeychat.CancelAuthDeviceResponse> cancelDevice(String deviceId) {
        return io.reactivex.Observable.fromCallable(() -> answered(ask(info -> new app.xmpp.iq.CancelAuthDeviceIQ(deviceId),
                app.xmpp.iq.CancelAuthDeviceIQ.class).getmResponse()));
    }

    /** Has the server check the account's password (its answer carries the operation token). */
    public io.reactivex.Observable<Akeychat.PasswordCheckResponse> checkPassword(String pwd) {
        return io.reactivex.Observable.fromCallable(() -> {
            app.xmpp.iq.PasswordCheckIQ iq = ask(info -> new app.xmpp.iq.PasswordCheckIQ(info, pwd), app.xmpp.iq.PasswordCheckIQ.class);
            if (iq.getType() == IQ.Type.error) {
                throw new ak.im.module.IQException(ak.im.module.IQException.SERVER_INTERNAL_ERR);
            }
            return answered(iq.getMResponse());
        });
    }

    /**
     * The workspace's applications once the server took the query: the approval entries
     * (WorkflowManager.approvalManageList), then the applications the server lists.
     */
    public io.reactivex.Observable<ArrayList<ak.im.module.AKExternalApp>> queryExternalApp(Context context, boolean support) {
        return io.reactivex.Observable.fromCallable(() -> {
            app.xmpp.iq.ExternalAppsIQ iq = ask(info -> new app.xmpp.iq.ExternalAppsIQ(new app.xmpp.iq.IQFromTo(info.getFrom(), info.getTo())),
                    app.xmpp.iq.ExternalAppsIQ.class);
            Akeychat.ExternalApplicationsResponse response = answered(iq.getType() == IQ.Type.error ? null : iq.getMResponse());
            if (response.getResult().getReturnCode() != 0) {
                throw new IllegalStateException(response.getResult().getDescription());
            }
            ArrayList<ak.im.module.AKExternalApp> apps = new ArrayList<>();
            for (ak.im.module.AKWorkspaceApplicationCategory category : WorkflowManager.getInstance().approvalManageList(context)) {
                apps.addAll(category.apps);
            }
            for (Akeychat.ExternalApplication a : response.getApplicationsList()) {
                apps.add(new ak.im.module.AKExternalApp(a.getId(), a.getAppType(), a.getName(), a.getIconUrl(), a.getAppUrl(),
                        a.getDescription(), a.getWorkflowType(), a.getOrder()));
            }
            return apps;
        });
    }

    /** Asks for the SMS code that confirms cancelling the account. */
    public io.reactivex.Observable<Akeychat.CancelUserSmscodeResponse> QueryCancleUserSms() {
        return io.reactivex.Observable.fromCallable(() -> answered(ask(info -> new app.xmpp.iq.CancelUserSmsCodeIq(),
                app.xmpp.iq.CancelUserSmsCodeIq.class).getmResponse()));
    }

    /** The state of the account's cancellation request (the answer IQ, with its error code). */
    public io.reactivex.Observable<IQ> QueryCancelUser() {
        return io.reactivex.Observable.fromCallable(() -> ask(info -> new app.xmpp.iq.CancelUserApplyInfoIq(getPhone(), ""),
                app.xmpp.iq.CancelUserApplyInfoIq.class));
    }

    /** Withdraws the account's cancellation request. */
    public io.reactivex.Observable<Akeychat.CancelUserApplyCancelResponse> CancelCancelUser() {
        return io.reactivex.Observable.fromCallable(() -> answered(ask(info -> new app.xmpp.iq.CancelUserApplyCancelIq(getUuid(), ""),
                app.xmpp.iq.CancelUserApplyCancelIq.class).getmResponse()));
    }

    /** Asks to cancel the account, with the SMS code of request reqId and the reason. */
    public io.reactivex.Observable<Akeychat.CancelUserSubResponse> cancleUser(String reqId, String smsCode, String reason) {
        return io.reactivex.Observable.fromCallable(() -> answered(ask(info -> new app.xmpp.iq.CancelUserSubIQ(reqId, smsCode, reason),
                app.xmpp.iq.CancelUserSubIQ.class).getmResponse()));
    }

    /** Asks for the SMS code to move the account to the phone number (token: the password check's). */
    public io.reactivex.Observable<Akeychat.PhoneNumberChangeReqResponse> requestChangePhone(String phone, String token) {
        return io.reactivex.Observable.fromCallable(() -> answered(ask(info -> new app.xmpp.iq.PhoneNumberChangeIQ(info, phone, token),
                app.xmpp.iq.PhoneNumberChangeIQ.class).getMResponse()));
    }

    /** Moves the account to the phone number of request reqId, with its SMS code. */
    public io.reactivex.Observable<Akeychat.PhoneNumberChangeSubResponse> changePhone(String reqId, String smsCode) {
        return io.reactivex.Observable.fromCallable(() -> answered(ask(info -> new app.xmpp.iq.ChangePhoneIQ(info, reqId, smsCode),
                app.xmpp.iq.ChangePhoneIQ.class).getMResponse()));
    }

    // ---- password saving on this device ----

    /** When the saved password's validity was last set (ms). */
    public long getmPwdSetDate() {
        return getMMKV().getLong("pwd_set_date", 0L);
    }

    /** Sets how many days the saved password stays valid; emits the time it was set. */
    public io.reactivex.Observable<Long> updatePwdSaveValidDate(int days) {
        return io.reactivex.Observable.fromCallable(() -> {
            long now = System.currentTimeMillis();
            setPwdSaveValidDate(days);
            getMMKV().putLong("pwd_set_date", now);
            return now;
        });
    }

    /** Asks the server to stop the (AI) bot's answer to the message msgId. */
    public io.reactivex.Observable<Akeychat.InterceptBotMsgResponse> stopAiBotRequest(String botName, String msgId) {
        return io.reactivex.Observable.fromCallable(() -> answered(ask(info -> new app.xmpp.iq.InterceptBotMsgIq(botName, msgId),
                app.xmpp.iq.InterceptBotMsgIq.class).getmResponse()));
    }

    /** Clearing it forgets the sign-up of this run, once its after-sign-up screens were shown. */
    public boolean getSignUp() {
        return isSignUp();
    }

    public void setSignUp(boolean signUp) {
        if (!signUp) {
            reqSignUpResult = null;
        }
    }

    // ---- sign-up and password reset on the app server (HTTP, before any login) ----

    private static final int APP_SERVER_TIMEOUT_SECONDS = 15;

    /** The app server of the current server, e.g. "https://host:port". */
    private String appServerBase() {
        Server s = getServer();
        if (s == null) {
            throw new IllegalStateException("no server chosen");
        }
        String type = TextUtils.isEmpty(s.getSvrUrltype()) ? "https://" : s.getSvrUrltype();
        return type + s.getAppSrvHost() + ":" + s.getAppSrvPort();
    }

    /** Calls the app server and reads its JSON answer. */
    private JsonObject callAppServer(String path, String method, Map<String, Object> params) throws java.io.IOException {
        String base = appServerBase();
        okhttp3.Call call = ak.im.module.AKCDiscoverGlobal.apiCall(base, path, 0, method, params, false, APP_SERVER_TIMEOUT_SECONDS);
        if (call == null) {
            throw new java.io.IOException("bad address " + base + path);
        }
        try (okhttp3.Response response = call.execute()) {
            String body = response.body() == null ? "" : response.body().string();
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : -1;
    }

    private static String textOf(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static api.ApiResponse apiResponseOf(JsonObject o) {
        api.ApiResponse r = new api.ApiResponse();
        r.setReturnCode(intOf(o, "return_code"));
        r.setDescription(textOf(o, "description"));
        return r;
    }

    /** Asks for the SMS code of a sign-up with the phone number (sendCount: codes sent before). */
    public io.reactivex.Flowable<RequestSignUpResult> getRequestIdBeforeSign(String phone, int sendCount) {
        return io.reactivex.Flowable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("phonenumber", phone);
            params.put("sms_send_count", sendCount);
            JsonObject o = callAppServer("/app/applyuser", "GET", params);
            RequestSignUpResult result = new RequestSignUpResult();
            result.setReturnCode(intOf(o, "return_code"));
            result.setDescription(textOf(o, "description"));
            result.setReqId(textOf(o, "reqid"));
            result.setPhone(phone);
            result.setSMsCode(o.has("sms_code") ? intOf(o, "sms_code") : 0);
            Log.i(TAG, "sign-up code request " + sendCount + " for " + phone + ":" + result.getReturnCode());
            return result;
        });
    }

    /** Checks the SMS code of sign-up request reqId. */
    public io.reactivex.Observable<api.ApiResponse> verifySMSCodeForSignUp(String reqId, String smsCode) {
        return io.reactivex.Observable.fromCallable(() -> apiResponseOf(checkSMSCode(reqId, smsCode)));
    }

    /** The server's verdict on the SMS code typed for request reqId (a sign-up's or a password reset's). */
    private JsonObject checkSMSCode(String reqId, String smsCode) throws java.io.IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("reqid", reqId);
        params.put("smscode", smsCode);
        return callAppServer("/app/register_verify_smscode", "POST", params);
    }

    /** Sends the sign-up itself: the confirmed request with the new account (the same form as an application). */
    public io.reactivex.Observable<api.ApiResponse> doRealSignUp(ak.im.module.SignUpBuilder builder) {
        return io.reactivex.Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("reqid", String.valueOf(builder.getReqId()));
            if (builder.getUserName() != null) { // else the server names the account
                params.put("username", builder.getUserName());
            }
            params.put("password", String.valueOf(builder.getPassword()));
            params.put("name", String.valueOf(builder.getNickname()));
            params.put("keydata", String.valueOf(builder.getKeydata()));
            params.put("sn", String.valueOf(builder.getSn()));
            params.put("email", String.valueOf(builder.getEmailAddress()));
            params.put("weixin_nickname", String.valueOf(builder.getWeChatNickName()));
            params.put("beidou_id", String.valueOf(builder.getBdsId()));
            params.put("thuraya_id", String.valueOf(builder.getThurayaId()));
            params.put("whatsapp_id", String.valueOf(builder.getWhatsAppId()));
            return apiResponseOf(callAppServer("/app/applyuser", "POST", params));
        });
    }

    /** Opens a password reset and has the SMS code sent to the phone number. */
    public io.reactivex.Flowable<ResetPwdData> getRequestAndSMSCodeForResetPwd(String phone, int sendCount) {
        return io.reactivex.Flowable.fromCallable(() -> {
            ResetPwdData data = new ResetPwdData();
            data.setPhone(phone);
            JsonObject opened = callAppServer("/app/reset_pwd_req", "GET", new HashMap<>());
            data.setReqId(textOf(opened, "reqid"));
            if (intOf(opened, "return_code") != 0 || data.getReqId() == null) {
                data.setReturnCode(intOf(opened, "return_code"));
                data.setDescription(textOf(opened, "description"));
                return data;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("reqid", data.getReqId());
            params.put("phonenumber", phone);
            JsonObject sent = callAppServer("/app/reset_pwd_req", "POST", params);
            data.setReturnCode(intOf(sent, "return_code"));
            data.setDescription(textOf(sent, "description"));
            Log.i(TAG, "reset code request " + sendCount + " for " + phone + ":" + data.getReturnCode());
            return data;
        });
    }

    /** The SMS code typed for each open password reset; the server checks it with the new password. */
    private final ConcurrentHashMap<String, String> resetPwdCodes = new ConcurrentHashMap<>();

    /** Checks the SMS code of reset request reqId with the server (as a sign-up's); a right one is kept for doResetPwd, which sends both. */
    public io.reactivex.Observable<ResetPwdData> verifySMSCodeForResetPwd(String reqId, String smsCode) {
        return io.reactivex.Observable.fromCallable(() -> {
            ResetPwdData data = new ResetPwdData();
            data.setReqId(reqId);
            if (TextUtils.isEmpty(reqId) || TextUtils.isEmpty(smsCode)) {
                data.setReturnCode(-1);
                return data;
            }
            JsonObject o = checkSMSCode(reqId, smsCode);
            data.setReturnCode(intOf(o, "return_code"));
            data.setDescription(textOf(o, "description"));
            if (data.getReturnCode() == 0) {
                resetPwdCodes.put(reqId, smsCode);
            }
            return data;
        });
    }

    /** Sets the new password of reset request reqId, with the SMS code that was typed for it. */
    public io.reactivex.Observable<ResetPwdData> doResetPwd(String reqId, String pwd) {
        return io.reactivex.Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("reqid", reqId);
            params.put("smscode", String.valueOf(resetPwdCodes.get(reqId)));
            params.put("password", pwd);
            JsonObject o = callAppServer("/app/reset_pwd_submit", "POST", params);
            ResetPwdData data = new ResetPwdData();
            data.setReqId(reqId);
            data.setReturnCode(intOf(o, "return_code"));
            data.setDescription(textOf(o, "description"));
            if (data.getReturnCode() == 0) {
                resetPwdCodes.remove(reqId);
            }
            return data;
        });
    }

    /** The box's licence and user counts, as the server's licence answer gives them. */
    public io.reactivex.Observable<ak.im.module.BoxInfoBean> getBoxInfo() {
        return io.reactivex.Observable.fromCallable(() -> {
            Akeychat.LicenseInfoResponse response = answered(ask(LicenseInfoIQ::new, LicenseInfoIQ.class).getMResponse());
            ak.im.module.BoxInfoBean bean = new ak.im.module.BoxInfoBean();
            bean.return_code = response.getResult().getReturnCode();
            bean.description = response.getResult().getDescription();
            ak.im.module.BoxInfoBean.Server_info info = new ak.im.module.BoxInfoBean.Server_info();
            info.server_id = getServerId();
            info.license_endtime = response.getLicenseEndtime();
            info.license_max_user_count = response.getLicenseMaxUserCount();
            info.current_user_count = response.getCurrentUserCount();
            bean.server_info = info;
            return bean;
        });
    }

    // ---- requests made through managers of the core cycle ----

    /** Asks the server how often the account may still speak in the groups. */
    public void queryGroupFrequency(ArrayList<String> groupNames) {
        Stanza reply = sendIQ(info -> new app.xmpp.iq.SpeechFrequencyIQ(groupNames));
        if (!(reply instanceof app.xmpp.iq.SpeechFrequencyIQ) || ((app.xmpp.iq.SpeechFrequencyIQ) reply).getMResponse() == null) {
            Log.w(TAG, "no speech frequency answer");
        }
    }

    /**
     * Sends one security setting of the account to the server and tells callback, on the main
     * thread, whether it was taken.
     */
    public void uploadSecurityConfig(java.util.function.Consumer<Boolean> callback, String key) {
        io.reactivex.Observable.fromCallable(() -> String.valueOf(UserManager.getInstance().setMyPropertiesToServer(key)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ret -> callback.accept("success".equals(ret)), e -> callback.accept(false));
    }

    /**
     * Looks the server up again under searchKey (refresh: skip the cached answer) and, with save,
     * keeps the one found as the account's server. Null when there is no key to look up.
     */
    public io.reactivex.Observable<Server> startDiscover(String searchKey, boolean refresh, boolean save) {
        if (TextUtils.isEmpty(searchKey)) {
            return null;
        }
        int environment = forceSecondaryEnvironment ? 2 : 1;
        return io.reactivex.Observable.fromCallable(() -> {
            ak.im.module.AKCDiscoverGlobal.DiscoverServerResponse res =
                    AKCDiscoverManager.getInstance().discover(searchKey, environment, refresh);
            if (res.getServer() == null) {
                throw new IllegalStateException("discover failed:" + res.getError().getCode());
            }
            if (save) {
                setAndSaveServerInfo(res.getServer());
            }
            return res.getServer();
        });
    }
}
