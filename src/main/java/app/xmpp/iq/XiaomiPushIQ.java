/*
 * Builds a set IQ, from the user's JID to the XMPP domain, that tells the server how to reach this
 * device by push or whether the user is active. With a push type set, serialization registers the
 * device's push token and capabilities when online is true, or asks for removal when it is false.
 * With no push type but online true, it only reports chat or away status. Capability flags come
 * from app configuration at construction, and the setters can override them before serialization,
 * because serialization reads the fields at that point.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;
import im.utils.StringUtils;
import ak.push.AKPushManager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;

/**
 * 小米推送信息
 */
public class XiaomiPushIQ extends IQ {

    private static String pushServiceTypeKey = "pushServiceType";

    private final String logTag = "PushClientExtension";
    private final String usernameKey = "username";
    private final String phoneTypeKey = "phonetype";
    private final String operationKey = "operation";
    private final String platform = "android";
    private final String addOperation = "add";
    private final String removeOperation = "remove";
    private final String chatOperation = "chat";
    private final String awayOperation = "away";
    private String deviceTokenKey = "deviceToken";
    private String pushKitTokenKey = "pushKitDeviceToken";
    private String supportMcuKey = "supportMCU";

    /**
     * With a push type, false means unregister; with no push type, false means the stanza carries
     * no request.
     */
    private boolean online = false;
    private boolean goChat = true;
    private boolean supportVoIP = true;
    private boolean supportIM = true;
    private boolean supportMcu = true;

    private String pushType;
    private boolean normalPush = true;//是否是普通的push类型
    private boolean feedback = false;//是否有反馈

    /**
     * Leaves the type, addressing and push type unset and online false, so serialization writes an
     * empty element and logs the parameters.
     */
    public XiaomiPushIQ() {
        super("xiaomipush", "http://akey.im/protocol/xmpp/iq/xiaomipush");
    }

    /**
     * supportMcu and supportVoIP both follow the SIP message switch, and supportIM follows the
     * normal message switch.
     */
    void refreshSwitches() {
        this.supportIM = AppConfigManager.getInstance().isNormalMessageSwitch();
        this.supportMcu = AppConfigManager.getInstance().isSipMessageSwitch();
        this.supportVoIP = AppConfigManager.getInstance().isSipMessageSwitch();
    }

    /**
     * The names huawei, oppo, vivo, meizu and fcm pass through unchanged; any other value, null
     * included, maps to "xiaomi".
     */
    String normalizePushType(String pushType) {
        if ("huawei".equals(pushType) || "oppo".equals(pushType) || "vivo".equals(pushType) || "meizu".equals(pushType) || "fcm".equals(pushType)) {
            return pushType;
        } else {
            return "xiaomi";
        }
    }



    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.append(">");
        if (!TextUtils.isEmpty(pushType)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(usernameKey, AppConfigManager.getInstance().getUsername());
            if (online) {
                jsonObject.put(operationKey, addOperation);
                jsonObject.put(phoneTypeKey, platform);
                jsonObject.put(pushKitTokenKey, "");
                jsonObject.put("product_type","luobo");
                // The service type is sent only for non-xiaomi types, so a "huawei" registration
                // carries pushServiceType "huawei" while a "xiaomi" one omits the key.
                if (!"xiaomi".equals(normalizePushType(pushType))) {
                    jsonObject.put(pushServiceTypeKey, normalizePushType(pushType));
                }
                String pushToken = AKPushManager.Companion.getInstance().obtainId();
                jsonObject.put(deviceTokenKey, pushToken);

                jsonObject.put("supportDesktopVoip", true);

                jsonObject.put("im_push_type", normalizePushType(pushType));
                jsonObject.put("im_push_token", pushToken);

                jsonObject.put("cp_resend_count", 2);
                jsonObject.put("cp_resend_interval", 20);

                // The call push fields depend on the raw type. For "fcm" they are "fcm_data" and
                // the token, with an empty xiaomi token. For "xiaomi" they are "xiaomi" and an
                // empty token, with the token under call_push_token_xiaomi.
                jsonObject.put("call_push_type", "fcm".equals(pushType)?"fcm_data":"xiaomi");
                jsonObject.put("call_push_token", "fcm".equals(pushType) ? pushToken : "");
                jsonObject.put("supportIM", supportIM);
                jsonObject.put("supportVoIP", supportVoIP);
                jsonObject.put(supportMcuKey, supportMcu);
                jsonObject.put("call_push_token_xiaomi", "xiaomi".equals(pushType) ? pushToken : "");
                jsonObject.put("version",AppConfigManager.getInstance().getVersion());
                jsonObject.put("package","me.carrot");

                // Only a true flag adds the key, and it is sent as the string "true" rather than a
                // boolean.
                if(feedback){
                    jsonObject.put("feedback","true");
                }
            } else {
                // Removal sends just the username and the operation "remove".
                jsonObject.put(operationKey, removeOperation);
            }
            Log.debug("xiaomipush", jsonObject.toJSONString());
            builder.optElement("req", jsonObject.toString());
        } else if (online) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(usernameKey, AppConfigManager.getInstance().getUsername());
            // goChat true reports "chat"; false reports "away".
            String operation = goChat ? chatOperation: awayOperation;
            jsonObject.put(operationKey, operation);
            jsonObject.put(phoneTypeKey, platform);
            builder.optElement("req", jsonObject.toString());
            Log.i(logTag, "generate online status push iq " + goChat);
        } else {
            Log.i(logTag, "invalid push iq params: online " + online + ", type " + pushType + ", gochat " + goChat);
        }
        return builder;
    }

    public XiaomiPushIQ(boolean goChat) {
        super("xiaomipush", "http://akey.im/protocol/xmpp/iq/xiaomipush");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(StringUtils.getJidByName(AppConfigManager.getInstance().getUsername()));

        this.online = true;
        this.goChat = goChat;
        // The switches are read here, so setters called afterwards take precedence.
        refreshSwitches();
    }

    public XiaomiPushIQ(boolean online, String pushType) {
        super("xiaomipush", "http://akey.im/protocol/xmpp/iq/xiaomipush");

        this.pushType = pushType;

        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(StringUtils.getJidByName(AppConfigManager.getInstance().getUsername()));

        this.online = online;
        refreshSwitches();
    }


    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public void setNormalPush(boolean normalPush) {
        this.normalPush = normalPush;
    }

    public void setSupportIM(boolean supportIM) {
        this.supportIM = supportIM;
    }

    public void setSupportMcu(boolean supportMcu) {
        this.supportMcu = supportMcu;
    }

    public void setSupportVoIP(boolean supportVoIP) {
        this.supportVoIP = supportVoIP;
    }
}
