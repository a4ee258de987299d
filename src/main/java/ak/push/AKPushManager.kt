package ak.push

import ak.application.AKApplication
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.XMPPConnectionManager
import android.content.Context
import android.text.TextUtils
import app.xmpp.iq.XiaomiPushIQ
import im.utils.Log
import push.PushHelper
import pushcommon.PushCallback

/**
 * Registers this device with the phone maker's push service (through PushHelper) and hands the
 * token on to the server with XiaomiPushIQ; also reports the away status while the app is in the
 * background. The token and its type are kept in MMKV so that a reconnect can register them again.
 */
class AKPushManager private constructor() : PushCallback {

    companion object {
        private const val TAG = "AKPushManager"
        private const val KEY_TOKEN = "push_token"
        private const val KEY_TYPE = "push_type"

        // The vendor app keys (OPPO, Meizu, Xiaomi order: key, secret) are the product's own
        // registration and are not part of this source.
        private val APP_KEYS = arrayOf("", "")

        private val single: AKPushManager by lazy { AKPushManager() }

        @JvmStatic
        fun getInstance(): AKPushManager = single
    }

    private var pushToken: String? = null
    private var pushType: String? = null

    fun initPush() {
        val mmkv = AppConfigManager.getInstance().getMMKV()
        pushToken = mmkv.getString(KEY_TOKEN, null)
        pushType = mmkv.getString(KEY_TYPE, null)
        val helper = PushHelper.getInstance()
        helper.init(AKApplication.appContext, this)
        try {
            helper.getToken(APP_KEYS, null)
        } catch (e: Exception) {
            Log.e(TAG, "init push failed:" + e.message)
        }
    }

    /**
     * The token of this device, or "" before any push service has answered.
     */
    fun obtainId(): String = pushToken ?: ""

    fun registerSuccess(token: String?, type: String) {
        if (TextUtils.isEmpty(token)) {
            Log.w(TAG, "empty push token from $type")
            return
        }
        pushToken = token
        pushType = type
        val mmkv = AppConfigManager.getInstance().getMMKV()
        mmkv.putString(KEY_TOKEN, token)
        mmkv.putString(KEY_TYPE, type)
        Log.i(TAG, "push registered:$type")
        maybeRegisterPushToServer()
    }

    @JvmOverloads
    fun maybeRegisterPushToServer(isFeedback: Boolean = false) {
        if (TextUtils.isEmpty(pushToken)) {
            Log.i(TAG, "no push token yet, skip register")
            return
        }
        val iq = XiaomiPushIQ(true, pushType)
        iq.setFeedback(isFeedback)
        send(iq)
    }

    fun onlineStatusAway() {
        send(XiaomiPushIQ(false))
    }

    private fun send(iq: XiaomiPushIQ) {
        try {
            val conn = XMPPConnectionManager.getInstance().getConnection()
            if (conn == null || !conn.isAuthenticated) {
                Log.w(TAG, "connection not ready, drop push iq")
                return
            }
            conn.sendStanza(iq)
        } catch (e: Exception) {
            Log.e(TAG, "send push iq failed:" + e.message)
        }
    }

    override fun onSuccess(token: String?) {
        registerSuccess(token, PushHelper.getPushType())
    }

    override fun onError(reason: String?) {
        Log.w(TAG, "push register failed:$reason")
    }

    override fun onLog(tag: String?, msg: String?) {
        Log.i(tag ?: TAG, msg ?: "")
    }

    override fun onNotificationMessageArrived(context: Context?, content: String?, extras: Map<String, String>?) {
        Log.i(TAG, "push arrived:$content")
    }

    override fun onNotificationMessageClicked(context: Context?, content: String?, extras: Map<String, String>?) {
        Log.i(TAG, "push clicked:$content")
    }

    override fun onReceiveMessage(pushType: String?, data: Map<String, String>?) {
        Log.i(TAG, "push message from $pushType:$data")
    }
}
