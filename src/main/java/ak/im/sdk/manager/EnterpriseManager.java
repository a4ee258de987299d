package ak.im.sdk.manager;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.module.EnterpriseInfo;
import ak.im.module.OrganizationBean;
import ak.im.module.Server;

/**
 * The enterprise (server) the account belongs to, the one being chosen on the login screens, and
 * the enterprise's organizations (departments) by id.
 */
public class EnterpriseManager {
    private static final String KEY_ENTERPRISE = "current_enterprise_info";

    /** The server found by the last lookup on the choose-enterprise screens, not yet chosen. */
    public Server mTmpServer;

    private EnterpriseInfo currentEnterpriseInfo;
    private final ConcurrentHashMap<String, OrganizationBean> organizations = new ConcurrentHashMap<>();

    private static class Holder {
        static final EnterpriseManager INSTANCE = new EnterpriseManager();
    }

    public static EnterpriseManager getInstance() {
        return Holder.INSTANCE;
    }

    private EnterpriseManager() {
    }

    public Server getTmpServer() {
        return mTmpServer;
    }

    /**
     * The chosen enterprise; read from MMKV after a restart, or made from the server in use.
     */
    public EnterpriseInfo getCurrentEnterpriseInfo() {
        if (currentEnterpriseInfo == null) {
            String json = AppConfigManager.getInstance().getMMKV().getString(KEY_ENTERPRISE, null);
            if (!TextUtils.isEmpty(json)) {
                currentEnterpriseInfo = EnterpriseInfo.fromJsonString(json);
            } else if (AppConfigManager.getInstance().getServer() != null) {
                currentEnterpriseInfo = parseEnterpriseInfo(AppConfigManager.getInstance().getServer());
            }
        }
        return currentEnterpriseInfo;
    }

    public EnterpriseInfo parseEnterpriseInfo(Server server) {
        EnterpriseInfo info = new EnterpriseInfo();
        info.enterpriseID = server.getEnterpriseId();
        info.enterpriseName = server.getEnterpriseName();
        info.enterpriseLogoUrl = server.getEnterpriseLogo();
        info.discoverServerIP = Server.getTmpDiscoverUrl();
        return info;
    }

    /** Makes the enterprise the account's; the server found with it becomes the one in use. */
    public void chooseEnterprise(EnterpriseInfo info) {
        currentEnterpriseInfo = info;
        AppConfigManager config = AppConfigManager.getInstance();
        config.getMMKV().putString(KEY_ENTERPRISE, info.toJsonString());
        config.setServerId(info.enterpriseID);
        if (mTmpServer != null && info.enterpriseID != null && info.enterpriseID.equals(mTmpServer.getEnterpriseId())) {
            config.setAndSaveServerInfo(mTmpServer);
        }
    }

    /** Forgets the organizations of a previous account before this one's are synced. */
    public void initOrganizations() {
        organizations.clear();
    }

    public OrganizationBean getOrganizationById(String id) {
        return id == null ? null : organizations.get(id);
    }

    /** Fills list with the known organizations, by priority; virtual ones only when asked. */
    public void inflateOrganizationData(List<OrganizationBean> list, boolean withVirtual) {
        List<OrganizationBean> all = new ArrayList<>(organizations.values());
        Collections.sort(all, (a, b) -> Long.compare(a.getmPriority(), b.getmPriority()));
        for (OrganizationBean bean : all) {
            if (withVirtual || !bean.isVirtual()) {
                list.add(bean);
            }
        }
    }

    /** How many known organizations sit directly under the organization id. */
    public int getChildOrgCount(String id) {
        int count = 0;
        for (OrganizationBean bean : organizations.values()) {
            if (id != null && id.equals(bean.getmParentId())) {
                count++;
            }
        }
        return count;
    }
}
