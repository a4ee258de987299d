package ak.im.sdk.manager

import ak.im.module.UpdateBean
import android.os.Build
import androidx.lifecycle.MutableLiveData
import api.ApiProvider
import im.utils.Log
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * Asks the statistics server whether a newer version of the app exists for this device. The
 * answer is published in updateBeanLiveData; its observers offer the update (upgrade 0: none).
 */
class UpdateManager private constructor() {

    companion object {
        private const val TAG = "UpdateManager"

        @get:JvmName("instanceValue")
        val instance: UpdateManager by lazy { UpdateManager() }

        @JvmStatic
        fun getInstance(): UpdateManager = instance
    }

    /** The same instance, under the name some screens use. */
    object updater {
        @JvmStatic
        fun getInstance(): UpdateManager = UpdateManager.getInstance()
    }

    val updateBeanLiveData = MutableLiveData<UpdateBean?>()

    /** Set once an update was offered without being asked for, so it is offered once a run. */
    var hasShownAuto: Boolean = false

    /** "6.2.1" of "6.2.1.305": the version without its build part. */
    fun getBigVersion(version: String?): String {
        if (version == null) return ""
        val parts = version.split(".")
        return if (parts.size <= 3) version else parts.subList(0, 3).joinToString(".")
    }

    /**
     * Checks for an update of this app on the server serverId (the current one when null or
     * empty). manual tells a check the user asked for.
     */
    fun checkUpdate(manual: Boolean, serverId: String?) {
        val config = AppConfigManager.getInstance()
        if (config.ossCenterHost.isEmpty()) {
            Log.w(TAG, "no update server set, no update check")
            return
        }
        val locale = Locale.getDefault()
        val params = hashMapOf(
            "current_version" to config.version,
            "product_type" to "luobo",
            "device_system" to "android",
            "device_version" to (Build.VERSION.RELEASE ?: ""),
            "device_language" to locale.language + "_" + locale.country,
            "server_id" to (if (serverId.isNullOrEmpty()) config.serverId else serverId),
            "package_name" to "me.carrot",
            "manufacturer" to (Build.BRAND ?: "").uppercase()
        )
        ApiProvider(AppConfigManager.getCountServerURL(), false, false).getAKAPI(10).getUpdateRole(params)
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it.returnCode == 0) {
                    if (it.updateBean != null && it.updateBean.upgrade > 0) {
                        config.cacheUpdateStrategy(it.updateBean)
                    }
                    updateBeanLiveData.postValue(it.updateBean)
                } else {
                    Log.w(TAG, "update check refused:" + it.description)
                }
            }, {
                Log.w(TAG, "update check failed (manual $manual):" + it.message)
            })
    }

    /** Compares two dotted versions part by part as numbers: below 0, 0 or above 0. */
    fun compareVersion(a: String?, b: String?): Int {
        val left = (a ?: "").split(".")
        val right = (b ?: "").split(".")
        for (i in 0 until maxOf(left.size, right.size)) {
            val l = left.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val r = right.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (l != r) return l.compareTo(r)
        }
        return 0
    }
}
