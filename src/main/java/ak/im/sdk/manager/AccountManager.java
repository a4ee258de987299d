package ak.im.sdk.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import ak.db.KeyValueStorage;
import ak.im.module.Server;
import ak.application.AKApplication;
import im.utils.Log;

/**
 * The account side of AppConfigManager: one object serves both names, so a value set through one
 * is read through the other.
 */
public class AccountManager extends AppConfigManager {

    public static final AccountManager instance = new AccountManager();

    /** Whether the bot switch was read from the server in this run. */
    public static boolean botSupportCached = false;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /** Whether this is the ASIM edition of the app (its package is named so). */
    public static boolean isAsim() {
        return AKApplication.appContext != null && AKApplication.appContext.getPackageName().contains("asim");
    }

    private static final String KEY_BLACKLIST = "license_blacklist";
    private static final String KEY_NEED_UPLOAD_BLACKLIST = "license_blacklist_need_upload";

    /** License keys whose servers may not be used; kept across runs. */
    private List<String> blacklist;
    /** Accesses to blacklisted servers not reported yet: serverId, serverIp, accessTime, licenseKey. */
    private JSONArray needUploadBlacklist;

    public synchronized List<String> getBlacklist() {
        if (blacklist == null) {
            blacklist = new ArrayList<>();
            JSONArray saved = JSON.parseArray(KeyValueStorage.KV().getString(KEY_BLACKLIST, "[]"));
            if (saved != null) {
                for (int i = 0; i < saved.size(); i++) {
                    blacklist.add(saved.getString(i));
                }
            }
        }
        return blacklist;
    }

    public synchronized void saveBlackList() {
        KeyValueStorage.KV().putString(KEY_BLACKLIST, JSON.toJSONString(getBlacklist()));
    }

    public synchronized JSONArray getNeedUploadBlacklist() {
        if (needUploadBlacklist == null) {
            needUploadBlacklist = JSON.parseArray(KeyValueStorage.KV().getString(KEY_NEED_UPLOAD_BLACKLIST, "[]"));
            if (needUploadBlacklist == null) {
                needUploadBlacklist = new JSONArray();
            }
        }
        return needUploadBlacklist;
    }

    public synchronized void saveNeedUploadListValue() {
        KeyValueStorage.KV().putString(KEY_NEED_UPLOAD_BLACKLIST, getNeedUploadBlacklist().toJSONString());
    }

    /**
     * Reports the blacklist check of a server (null: the current one). The report service can't
     * be reached here: the check is written to the app log.
     */
    public void uploadBlackListToServer(Server server) {
        Server s = server != null ? server : getServer();
        String key = s == null ? null : s.getLicense_key();
        Log.i("AccountManager", "blacklist check, license " + key + " listed:" + (key != null && getBlacklist().contains(key)));
    }

    /**
     * Reports the queued accesses to blacklisted servers, then empties the queue. The OSS log
     * service can't be reached here: each entry is written to the app log.
     */
    public synchronized void uploadBlackListErrorToOSS() {
        JSONArray pending = getNeedUploadBlacklist();
        for (int i = 0; i < pending.size(); i++) {
            Log.w("AccountManager", "blacklisted server access:" + pending.get(i));
        }
        pending.clear();
        saveNeedUploadListValue();
    }
}
