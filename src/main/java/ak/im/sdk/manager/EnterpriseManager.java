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

    /** The box the discovery service found last, once it was reachable on its own network. */
    private ak.im.module.BoxDiscoverBean currentBoxBean;

    public ak.im.module.BoxDiscoverBean getCurrentBoxBean() {
        return currentBoxBean;
    }

    public void setCurrentBoxBean(ak.im.module.BoxDiscoverBean bean) {
        currentBoxBean = bean;
    }

    /**
     * Asks the discovery service (host[:port], or a full address) about the box searchKey; the
     * first network entry of its answer tells how the box is reached.
     */
    public io.reactivex.Observable<ak.im.module.BoxDiscoverBean> discoverBox(String discoveryService, String searchKey) {
        return io.reactivex.Observable.fromCallable(() -> {
            String base = discoveryService.startsWith("http") ? discoveryService : "https://" + discoveryService;
            java.util.Map<String, Object> params = new java.util.HashMap<>();
            params.put("serverId", searchKey == null ? "" : searchKey);
            params.put("product", "luobo");
            params.put("deviceType", "android");
            okhttp3.Call call = ak.im.module.AKCDiscoverGlobal.apiCall(base, "/discovery", 0, "GET", params, false, 15);
            if (call == null) {
                throw new java.io.IOException("bad discovery address " + discoveryService);
            }
            com.google.gson.JsonObject answer;
            try (okhttp3.Response response = call.execute()) {
                answer = com.google.gson.JsonParser.parseString(response.body() == null ? "" : response.body().string()).getAsJsonObject();
            }
            ak.im.module.BoxDiscoverBean bean = new ak.im.module.BoxDiscoverBean();
            bean.return_code = answer.has("return_code") ? answer.get("return_code").getAsInt() : -1;
            bean.description = answer.has("description") && !answer.get("description").isJsonNull() ? answer.get("description").getAsString() : null;
            if (answer.has("return_ob") && answer.get("return_ob").isJsonObject()) {
                com.google.gson.JsonObject ob = answer.getAsJsonObject("return_ob");
                ak.im.module.BoxDiscoverBean.ReturnOb returnOb = new ak.im.module.BoxDiscoverBean.ReturnOb();
                returnOb.server_id = ob.has("server_id") ? ob.get("server_id").getAsString() : null;
                ak.im.module.ServerNetInfo first = null;
                if (ob.has("server_net_info") && ob.get("server_net_info").isJsonArray() && ob.getAsJsonArray("server_net_info").size() > 0) {
                    first = new com.google.gson.Gson().fromJson(ob.getAsJsonArray("server_net_info").get(0), ak.im.module.ServerNetInfo.class);
                }
                returnOb.network_type = first == null ? null : first.getNet_type();
                returnOb.server_net_info = new ak.im.module.BoxDiscoverBean.NetInfo(first);
                bean.return_ob = returnOb;
            }
            return bean;
        });
    }

    /** Fetches the enterprise's organizations from the server and keeps them; emits a list for the caller to fill. */
    public io.reactivex.Observable<ArrayList<OrganizationBean>> queryOrganizationFromServer() {
        return io.reactivex.Observable.fromCallable(() -> {
            org.jivesoftware.smack.packet.Stanza reply = XMPPConnectionManager.getInstance()
                    .sendIQDirectly(new app.xmpp.iq.PublicUserDepartmentIq(0, 0, 0, true));
            if (!(reply instanceof app.xmpp.iq.PublicUserDepartmentIq) || ((app.xmpp.iq.PublicUserDepartmentIq) reply).getmResponse() == null) {
                throw new IllegalStateException("no answer to the organization query");
            }
            for (com.asim.protobuf.Akeychat.Department d : ((app.xmpp.iq.PublicUserDepartmentIq) reply).getmResponse().getDepartmentList()) {
                String id = String.valueOf(d.getDepartmentId());
                OrganizationBean bean = organizations.get(id);
                if (bean == null) {
                    bean = new OrganizationBean();
                    organizations.put(id, bean);
                }
                bean.mId = id;
                bean.mParentId = String.valueOf(d.getParentDepartmentId());
                bean.mDepartment = d.getName();
                bean.mCount = d.getCount();
                bean.setmPriority(d.getPriority());
                bean.setVirtual(d.getIsVirtual());
            }
            return new ArrayList<OrganizationBean>();
        });
    }
}
