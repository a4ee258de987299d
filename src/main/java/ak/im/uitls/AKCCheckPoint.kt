package ak.im.uitls

import checkpoint.CheckAction
import im.utils.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Timing check points and event logs. A check action (login, one message send) is opened by name,
 * its steps are timed with actionPointStart and actionPointEnd, and endCheckAction hands it back
 * for logging. The log service these entries are meant for cannot be reached here: aliyunLog
 * writes each entry to the app log under its topic, while AKCAppConfiguration allows it.
 */
object AKCCheckPoint {
    private const val TAG = "AKCCheckPoint"
    private val actions = ConcurrentHashMap<String, CheckAction>()

    enum class AKCSLSLogTopic(val value: String) {
        AKCSLSLogTopic_APPERROR("app_error"),
        AKCSLSLogTopic_ASM("asm"),
        AKCSLSLogTopic_DALY("daily"),
        AKCSLSLogTopic_FEEDBACK("feedback"),
        AKCSLSLogTopic_FEEDBACK_AVG("feedback_avg"),
        AKCSLSLogTopic_FRIENDSHIP("friendship"),
        AKCSLSLogTopic_IDPARSENODE("id_parse_node"),
        AKCSLSLogTopic_IMG_RECOGNITION("img_recognition"),
        AKCSLSLogTopic_LOGIN_TYPE("login_type"),
        AKCSLSLogTopic_MSGSEND("msg_send")
    }

    enum class AKCReportException(val value: Int) {
        AKCReportException_SYNCERROR(1),
        AKCReportException_XMPPPING(2)
    }

    @JvmStatic
    fun aliyunLog(map: Map<String, String>, topic: String) {
        if (!AKCAppConfiguration.canSLSLog()) return
        Log.i(TAG, "[$topic] $map")
    }

    @JvmStatic
    fun reportException(type: Int, info: String?) {
        aliyunLog(mapOf("t" to type.toString(), "msg" to (info ?: "")), AKCSLSLogTopic.AKCSLSLogTopic_APPERROR.value)
    }

    /**
     * Opens the named check action, replacing one still open under that name.
     */
    @JvmStatic
    fun initCheckAction(name: String) {
        actions[name] = CheckAction(name)
    }

    /**
     * The id of the named check action while it is open, else null.
     */
    @JvmStatic
    fun isChecking(name: String): String? = actions[name]?.id

    @JvmStatic
    fun actionPointStart(name: String, point: String) {
        actions[name]?.pointStart(point)
    }

    @JvmStatic
    fun actionPointEnd(name: String, point: String) {
        actions[name]?.pointEnd(point)
    }

    /**
     * Closes the named check action and returns it, or null when none is open.
     */
    @JvmStatic
    fun endCheckAction(name: String): CheckAction? = actions.remove(name)
}
