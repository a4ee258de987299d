/*
 * Collects device and app statistics and reports them in two formats: short-key maps sent to the
 * Aliyun log and, when AKCAppConfiguration.reportOldStats() is true, long-key maps posted to the
 * count server. postStatistics gathers device fields on a background thread, then on the main
 * thread adds certificate validity and calls the daily and update reporters in that order. Each
 * report is deduplicated through AppConfigManager: lastDailyReportTime blocks a second daily
 * report on the same day, and cachedUpdateStrategy is cleared once the update has been reported.
 * Server posts retry on 5xx responses, using per-kind counters that live in this singleton.
 */
package ak.im.sdk.manager

import ak.application.AKApplication
import ak.im.module.AkeyChatX509PrivateCA
import ak.im.module.BaseReturn
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import im.utils.AkeyChatUtils
import im.utils.DateUtils
import im.utils.Log
import android.annotation.SuppressLint
import android.os.Build
import android.os.LocaleList
import api.ApiProvider
import app.ids.AppContextHolder
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import java.util.Locale
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Keeps only the retry counters and reportTime itself; the dedupe state is read and written
 * through AppConfigManager, so both report paths see the same marks.
 */
class DailyReportManager private constructor() {
    /**
     * Counts update-report attempts that came back with a 5xx response or an error; it is reset to
     * zero only by a 200 response.
     */
    private var updateRetryCount = 0
    /**
     * Counts daily-report attempts in the same way; it is shared by every call to postDailyReport,
     * not tracked per map.
     */
    private var dailyRetryCount = 0
    @SuppressLint("CheckResult")
    fun logDailyReport(map: HashMap<String, String>) {
        // A report already marked for today ends the call here, so calling postStatistics several
        // times a day logs the daily report at most once after the mark is set.
        if(DateUtils.isTheSameDay(DateUtils.getRightTime(),
                AppConfigManager.getInstance().lastDailyReportTime)){
            Log.i(TAG, "today has daily reported already, return.")
            return
        }
        // Writes "2" for daily into the caller's map; logUpdateReport later overwrites this same
        // key with "1" on the same map.
        map["t"] = "2"
        //log daily message to aliyun
        AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_DALY.value)
        // With old stats on, the day is not marked here, so only a 200 from postDailyReport marks
        // it and a failed server post leaves the daily log free to repeat.
        if(!AKCAppConfiguration.reportOldStats()){
            AppConfigManager.getInstance().lastDailyReportTime = DateUtils.getRightTime()
        }
        AkeyChatUtils.reportNotifySetting()
    }
    @SuppressLint("CheckResult")
    fun postDailyReport(map:HashMap<String,String>){
        if(DateUtils.isTheSameDay(DateUtils.getRightTime(),
                AppConfigManager.getInstance().lastDailyReportTime)){
            Log.i(TAG, "today has daily reported already, return.")
            return
        }
        // Mutates the given map, so postStatisticsOld passes postUpdateReport a copy to keep
        // "type" separate for each request.
        map["type"] = "2"
        //post daily message to appserver
        ApiProvider(url = AppConfigManager.getCountServerURL(), needLog = false,mobileType = false).getAKAPI(10).postStatistics(map)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onDailyReportResult(map,it)
                },{
                    onDailyReportError(it)
                })

    }

    /**
     * Example: three 503 responses in a row raise dailyRetryCount 0 to 1 and retry, then 1 to 2
     * and retry, then 2 < 2 fails and reporting stops, giving three attempts in total; a 4xx
     * response never retries.
     */
    private fun onDailyReportResult(map: HashMap<String, String>,br:BaseReturn) {
        when(br.returnCode){
            200 -> {
                AppConfigManager.getInstance().lastDailyReportTime = DateUtils.getRightTime()
                dailyRetryCount = 0
                Log.i(TAG, "report succeed, type is: daily")
            }
            else -> {
                Log.i(TAG, "report failed, times: ${dailyRetryCount + 1}, type is: dailymsg: ${br.description}")
                // The retry goes through postDailyReport with the same map, so it still passes the
                // same-day check unless the day was already marked.
                if(br.returnCode in 500 .. 599 && dailyRetryCount < MAX_RETRY_ALLOW){
                    dailyRetryCount++
                    postDailyReport(map)
                }
            }
        }
    }

    /**
     * Increments the counter without retrying, so earlier errors use up the retries left for later
     * 5xx responses until a 200 resets the count.
     */
    private fun onDailyReportError(e: Throwable) {
        e.printStackTrace()
        Log.e(TAG, "daily report error:$Unit")
        dailyRetryCount++
    }

    @SuppressLint("CheckResult")
    fun logUpdateReport(map: HashMap<String, String>){
        // A null cached strategy means no pending update, so the call falls through to the log
        // line.
        val cached = AppConfigManager.getInstance().cachedUpdateStrategy
        cached?.let{
            val um = UpdateManager.getInstance()
            val cv = AppConfigManager.getInstance().version
            //localVersion > cachedLast
            if(um.compareVersion(cv,it.lastVersion)>0){
                //cachedTarget == localVersion
                if(um.compareVersion(cv,it.targetVersion)==0){
                    // Daily and update logs share one map, so "t" changes from "2" to "1" here
                    // after logDailyReport has already run.
                    map["t"] = "1"
                    map["upid"] = it.upgradeStrategyId.toString()
                    AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_DALY.value)
                    // Clearing the cache makes later calls skip the update report; with old stats
                    // on, the clear is left to a 200 in onUpdateReportResult.
                    if(!AKCAppConfiguration.reportOldStats()){
                        AppConfigManager.getInstance().cacheUpdateStrategy(null)
                    }
                    return
                }
            }

        }

        Log.i(TAG,"don't need to report update, return.")
    }
    @SuppressLint("CheckResult")
    fun postUpdateReport(map: HashMap<String, String>){
        val cached = AppConfigManager.getInstance().cachedUpdateStrategy
        cached?.let{
            val um = UpdateManager.getInstance()
            val cv = AppConfigManager.getInstance().version
            //localVersion > cachedLast
            if(um.compareVersion(cv,it.lastVersion)>0){
                //cachedTarget == localVersion
                if(um.compareVersion(cv,it.targetVersion)==0){
                    // Example: with a cached lastVersion 1.2.0 and targetVersion 1.3.0, only a
                    // local version 1.3.0 passes both compareVersion checks, which the existing
                    // comments read as newer than lastVersion and equal to targetVersion, and
                    // reaches this post.
                    map["type"] = "1"
                    map["upgrade_strategy_id"] = it.upgradeStrategyId.toString()
                    //post update message to appserver
                    ApiProvider(url = AppConfigManager.getCountServerURL(), needLog = false, mobileType = false).getAKAPI(10).postStatistics(map)
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                onUpdateReportResult(map,it)
                            },{
                                onUpdateReportError(it)
                            })
                    return
                }
            }
        }
        Log.i(TAG,"don't need to report update, return.")
    }

    /**
     * A 200 clears the cached strategy, so a retry that is already pending or a later call finds
     * nothing to report; 5xx handling follows the daily case, with up to two retries.
     */
    private fun onUpdateReportResult(map: HashMap<String, String>,br:BaseReturn) {
        when(br.returnCode){
            200 -> {
                AppConfigManager.getInstance().cacheUpdateStrategy(null)
                updateRetryCount = 0
                Log.i(TAG, "report succeed, type is: updated")
            }
            else ->{
                Log.i(TAG, "report failed, times:${updateRetryCount + 1} type is: updatedmsg: ${br.description}")
                if(br.returnCode in 500 .. 599 && updateRetryCount < MAX_RETRY_ALLOW){
                    updateRetryCount ++
                    //retry update report
                    postUpdateReport(map)
                }
            }
        }
    }
    /**
     * Increments updateRetryCount without retrying, in the same way as the daily error handler.
     */
    private fun onUpdateReportError(e: Throwable) {
        e.printStackTrace()
        Log.e(TAG, "updated report error:$Unit")
        updateRetryCount ++
    }
    @SuppressLint("CheckResult")
    fun  postStatistics(){
        // The old-format report runs in addition to the new one, not instead of it, and both then
        // proceed asynchronously.
        if(AKCAppConfiguration.reportOldStats()) {
            postStatisticsOld()
        }
        // From API 24 onward the first entry of the default LocaleList is used; older devices fall
        // back to Locale.getDefault().
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault()[0]
        } else {
            Locale.getDefault()
        }
        // Example: English in the United States gives "en_US"; a locale with no country gives
        // "en_".
        val defaultLocale = locale.language + "_" + locale.country
        val appCfg = AppConfigManager.getInstance()
        val enterpriseID = appCfg
            .getmEnterpriseCfg()
            .getCurrentEnterpriseInfo()
            ?.enterpriseID
        // The property reads and the Google Play services check run off the main thread; the map
        // is handed back through uiThread.
        doAsync {
            //estimate rom version
            val brand = Build.BRAND.toLowerCase(Locale.getDefault())
            var systemName = "Others"
            //use push type to get rom version
            val pushType = AKApplication.getRealPushType()
            // The push type selects which property holds the ROM version, and systemName records
            // the vendor for d6; any other push type leaves romVersion empty and systemName
            // "Others".
            var romVersion = when (pushType) {
                "huawei" -> {
                    systemName = "Huawei"
                    val hwVersion = appCfg.getPropValue("hw_sc.build.platform.version")
                    if (hwVersion.isEmpty()) {
                        appCfg.getPropValue("ro.build.version.emui")
                    } else {
                        "HarmonyOS-$hwVersion"
                    }
                }
                "xiaomi" -> {
                    systemName = "XiaoMi"
                    appCfg.getPropValue("ro.miui.ui.version.name")
                }
                "oppo" -> {
                    systemName = "OPPO"
                    appCfg.getPropValue("ro.build.version.oplusrom")
                }
                "vivo" -> {
                    systemName = "VIVO"
                    appCfg.getPropValue("ro.vivo.os.version")
                }
                "meizu" -> {
                    systemName = "Meizu"
                    appCfg.getPropValue("ro.build.display.id")
                }
                else -> ""
            }
            // Example: brand "xiaomi" with the MIUI property "V125" gives "xiaomi-V125"; Huawei
            // with a platform version "3.0.0" gives "huawei-HarmonyOS-3.0.0".
            if (romVersion.isNotEmpty()) {
                romVersion = "$brand-$romVersion"
            }
            // An empty romVersion falls back to "android-" plus the release property for d3; d6
            // reports "FCM" when the MMKV flag is_fcm_push is set, and d7 is "1" only when Play
            // services report SUCCESS.
            val post = hashMapOf(
                    "lang" to defaultLocale,
                    "sv" to Build.VERSION.RELEASE,
                    "d1" to appCfg.getPropValue("ro.product.manufacturer"),
                    "d2" to appCfg.getPropValue("ro.build.product"),
                    "d3" to romVersion.ifEmpty {
                        "android-${appCfg.getPropValue("ro.build.version.release")}"
                    },
                    "d4" to appCfg.getPropValue("ro.product.locale"),
                    "d5" to appCfg.getPropValue("ro.product.cpu.abi"),
                    "d6" to if (AppConfigManager.getInstance().getMMKV().getBoolean("is_fcm_push",false)) "FCM" else systemName,
                    "d7" to if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppContextHolder.get()) == ConnectionResult.SUCCESS) "1" else "0"
            )
            uiThread {
                // The pair is added only when exactly two values come back: the first goes to ex1
                // and the second to ex2; otherwise both keys are left out.
                val validate = AkeyChatX509PrivateCA.mtlsValidity()
                if (validate != null) {
                    if (validate.size == 2) {
                        post.put("ex1", validate[0])
                        post.put("ex2", validate[1])
                    }
                }
                //log daily report
                logDailyReport(post)
                //log update strategy report
                logUpdateReport(post)
            }
        }
    }
    @SuppressLint("CheckResult")
    fun  postStatisticsOld(){
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault()[0]
        } else {
            Locale.getDefault()
        }
        val defaultLocale = locale.language + "_" + locale.country
        val appCfg = AppConfigManager.getInstance()
        val enterpriseID = appCfg
                .getmEnterpriseCfg()
                .getCurrentEnterpriseInfo()
                ?.enterpriseID
        doAsync {
            //estimate rom version
            val brand = Build.BRAND.toLowerCase(Locale.getDefault())
            //use push type to get rom version
            val pushType = AKApplication.getRealPushType()
            var romVersion = when (pushType) {
                "huawei" -> {
                    val hwVersion = appCfg.getPropValue("hw_sc.build.platform.version")
                    if (hwVersion.isEmpty()) {
                        appCfg.getPropValue("ro.build.version.emui")
                    } else {
                        "HarmonyOS-$hwVersion"
                    }
                }
                "xiaomi" -> {
                    appCfg.getPropValue("ro.miui.ui.version.name")
                }
                "oppo" -> {
                    // If the oplusrom property is empty, the opporom property is read instead.
                    var value = appCfg.getPropValue("ro.build.version.oplusrom")
                    if (value.isEmpty()) {
                        value = appCfg.getPropValue("ro.build.version.opporom")
                    }
                    value
                }
                "vivo" -> {
                    appCfg.getPropValue("ro.vivo.os.version")
                }
                "meizu" -> {
                    appCfg.getPropValue("ro.build.display.id")
                }
                else -> ""
            }
            if (romVersion.isNotEmpty()) {
                romVersion = "$brand-$romVersion"
            }
            // server_id becomes an empty string when no current enterprise info or enterprise ID
            // is present.
            val post = hashMapOf(
                    "current_version" to appCfg.version,
                    "product_type" to "luobo",
                    "device_system" to "android",
                    "device_version" to Build.VERSION.RELEASE,
                    "device_language" to defaultLocale,
                    "server_id" to (enterpriseID ?: ""),
                    "serial_number" to appCfg.getmLoginCfg().getUuid(),
                    "user_id" to appCfg.getUsername(),
                    "manufacturer" to appCfg.getPropValue("ro.product.manufacturer"),
                    "brand" to appCfg.getPropValue("ro.build.product"),
                    "rom" to romVersion.ifEmpty {
                        "android-${appCfg.getPropValue("ro.build.version.release")}"
                    },
                    "cpu" to appCfg.getPropValue("ro.product.cpu.abi"),
                    "area_code" to appCfg.getPropValue("ro.product.locale")
            )
            // The daily and update posts run in that order; postUpdateReport receives a copy,
            // because both posts write the "type" key before their requests are sent.
            uiThread {
                val validate = AkeyChatX509PrivateCA.mtlsValidity()
                if (validate != null) {
                    if (validate.size == 2) {
                        post.put("not_before", validate[0])
                        post.put("not_after", validate[1])
                    }
                }
                //post daily report to appserver
                postDailyReport(post)
                //post update report to appserver
                postUpdateReport(HashMap(post))
            }
        }
    }
    /**
     * Set once from getRightTime when the singleton is constructed.
     */
    var reportTime = DateUtils.getRightTime()

    companion object {
        private const val TAG = "DailyReportManager"
        // Allows two retries after the first attempt, so each report makes at most three
        // consecutive 5xx attempts before the counter resets.
        private const val MAX_RETRY_ALLOW = 2
        // Wraps the holder object in a lazy, so the single instance is created on the first read
        // of instance.
        private val lazyInstance: Lazy<DailyReportManager> = lazy { SingletonHolder.INSTANCE }
        val instance: DailyReportManager
            get() = lazyInstance.value
    }

    private object SingletonHolder {
        val INSTANCE = DailyReportManager()
    }
}
