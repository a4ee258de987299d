/*
 * Keeps a remote JSON configuration and hands out typed settings from it, with a built-in default
 * for every key that is missing. initConfig runs in the background: it applies a bundled country
 * list, restores the last saved configuration, tries to download a fresh one, saves whichever it
 * has, marks isConfiged, and then fetches a network-check page and a remote country list. Every
 * getter reads through getConfigValue, which looks up data[section][key], so getters return their
 * defaults until a configuration has loaded. A separate hint map is filled by initHintConfig and
 * read by getFromHint. checkmtls waits for isConfiged, renews client certificate data when expiry
 * is near, and can block the app behind a dialog.
 */
package ak.im.uitls

import ak.application.AKApplication
import ak.db.KeyValueStorage
import ak.im.module.AkeyChatX509PrivateCA
import ak.im.module.CountryBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UpdateManager
import ak.im.ui.activity.ActivitySupport
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.OldActivity
import ak.im.ui.view.UpdateDialog
import im.utils.AkeyChatUtils
import im.utils.DateUtils
import im.utils.FileUtil
import im.utils.HttpURLTools
import im.utils.Log
import im.utils.OneTimeCertData
import ak.view.AKeyDialog
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.view.View
import androidx.lifecycle.LifecycleOwner
import api.ApiProvider
import app.ids.AppContextHolder
import app.StringRes
import com.google.gson.Gson
import download.FileDownloader
import flavor.FlavorUtils
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Locale
import app.rx.RxObserver
import org.jetbrains.anko.doAsync
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object AKCAppConfiguration {
    /** The same object, for the Java callers that name it AKCAppConfiguration.Companion. */
    @JvmField
    val Companion = this

    private const val TAG = "AKCAppConfiguration"
    /**
     * initConfig sets this once the configuration has been stored, and also after any Exception it
     * catches. checkmtls polls it and blocks until it is true.
     */
    var isConfiged = false
    @Volatile
    var config = mutableMapOf<String, Any>()
    /**
     * Only initHintConfig writes this map, clearing it and then refilling it. getFromHint reads
     * it.
     */
    val hintConfig = mutableMapOf<String, Any>()
    /**
     * Once this is true, initHintConfig returns at once, so after one successful fetch the hint
     * file is not requested again.
     */
    var hintConfigSuccess = false
    /**
     * Handles the positive button of the certificate-expiry dialog. It asks the update server
     * whether an upgrade exists, sending the version, device language, enterprise, serial number
     * and manufacturer. The in-app UpdateDialog opens only when the reply has returnCode 0, a
     * non-zero upgrade, and an activity that resolves to an IBaseActivity. In every other case,
     * including a request error, the app market is opened. The expiry dialog is dismissed in every
     * case.
     */
    private fun checkUpdateForMtls(activity: Any?, keyDialog: AKeyDialog, view: View?) {
        // The locale is read from LocaleList on Android N and later and from Locale.getDefault()
        // on older versions. For example, language "en" with country "US" gives "en_US".
        val locale = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault()[0]
        } else {
            Locale.getDefault()
        }
        val deviceLanguage = locale.language + "_" + locale.country
        // Sent as an empty string when there is no current enterprise.
        val enterprise = AppConfigManager.getInstance().getmEnterpriseCfg().currentEnterpriseInfo?.let {
            it.enterpriseID
        } ?: ""
        // Uses the manufacturer system property first, then Build.BRAND, then an empty string. The
        // result is uppercased in the request.
        val build = AppConfigManager.getInstance().getPropValue("ro.product.manufacturer").run {
            if (this.isNullOrEmpty()) Build.BRAND ?: "" else this
        }
        // The request runs on the io scheduler and its result is handled on the main thread,
        // because the handlers show dialogs and start activities.
        ApiProvider(AppConfigManager.getCountServerURL(), false, false).getAKAPI(10).getUpdateRole(
            hashMapOf(
                "current_version" to AppConfigManager.getInstance().version,
                "product_type" to "luobo",
                "device_system" to "android",
                "device_version" to Build.VERSION.RELEASE,
                "device_language" to deviceLanguage,
                "server_id" to enterprise,
                "serial_number" to AppConfigManager.getInstance().getmLoginCfg().uuid,
                "package_name" to "me.carrot".lowercase(),
                "manufacturer" to build.uppercase()
            )
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.returnCode == 0 && it.updateBean != null) {
                    if (it.updateBean.upgrade != 0) {
                        // Finds the IBaseActivity either on the activity itself or inside an
                        // OldActivity or ActivitySupport wrapper.
                        val baseActivity = when {
                            activity is IBaseActivity -> activity
                            activity is OldActivity -> activity.iBaseActivity
                            activity is ActivitySupport -> activity.iBaseActivity
                            else -> null
                        }
                        if (baseActivity != null) {
                            val dialog = UpdateDialog(baseActivity)
                            UpdateManager.instance.updateBeanLiveData.run {
                                // Observers on this owner are removed first, so repeated taps do
                                // not stack duplicate observers on the same LiveData.
                                removeObservers(activity as LifecycleOwner)
                                observe(activity) { updateBean ->
                                    if (updateBean != null && updateBean.upgrade != 0 && !UpdateManager.instance.hasShownAuto) {
                                        dialog.init(false)
                                    }
                                }
                            }
                            keyDialog.dismiss()
                            dialog.startCheckVersion(true)
                            // Leaves the success handler so the market fallback below does not
                            // also run.
                            return@subscribe
                        }
                    }
                }
                // Reached when returnCode is non-zero, when updateBean is null, when upgrade is 0,
                // or when the activity type is not recognised.
                AkeyChatUtils.goToMarket(activity as Context?)
                keyDialog.dismiss()
            }, {
                // A failed request also falls back to the market, so the user always gets a way to
                // update.
                AkeyChatUtils.goToMarket(activity as Context?)
                keyDialog.dismiss()
            })
    }

    /**
     * Handles the negative button of the expiry dialog. It dismisses the dialog, finishes the
     * activity, runs the application's pre-exit work and stops the service, in that order. The
     * activity must be an Activity whose application is an AKApplication.
     */
    private fun exitApp(keyDialog: AKeyDialog, activity: Any?, view: View) {
        keyDialog.dismiss()
        (activity as Activity).finish()
        (activity.application as AKApplication).doPreparedWorkBeforeExit(2, null)
        AppContextHolder.sendStopService(false, false, true)
    }

    private fun showMtlsExpireDialog(activity: Any?) {
        // The caller must pass an Activity, because the Activity is used both as the dialog's
        // Context and to load its strings.
        val keyDialog = AKeyDialog(activity as Context)
        keyDialog.setTip((activity as Activity).getString(StringRes.mtls_expire_hint))
        keyDialog.setPositiveButton(activity.getString(StringRes.confirm)) { view ->
            checkUpdateForMtls(activity, keyDialog, view)
        }
        keyDialog.setNegativeButton(activity.getString(StringRes.cancel)) { view ->
            exitApp(keyDialog, activity, view)
        }
        // Touching outside the dialog does not close it, so the user has to choose between
        // updating and exiting.
        keyDialog.setCanceledOnTouchOutside(false)
        keyDialog.show()
    }

    /**
     * Returns config["data"][pKey][key]. It returns null when either key is null or empty, when
     * config has no "data", or when the section or key is absent. A value whose shape does not fit
     * throws inside the try, and that also yields null. For example, with data {"p":
     * {"conn_timeout": 5000.0}}, the call ("conn_timeout", "p") returns 5000.0.
     */
    private fun getConfigValue(key: String?, pKey: String?): Any? {
        try {
            if (key.isNullOrEmpty() || pKey.isNullOrEmpty()) {
                return null
            }
            if (config.isEmpty() || config["data"] == null) {
                return null
            }
            // Only the outer map type is checked here at runtime. If a section is not a map, the
            // failure shows up at containsKey and is caught below.
            val data = config["data"] as Map<String, Map<String, Any>>
            if (data.containsKey(pKey)) {
                val map = data[pKey]!!
                if (map.containsKey(key)) {
                    return map[key]
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return null
    }

    /**
     * Fetches the hint file on a background thread with a 3000 timeout. The "configdebug" flag in
     * key-value storage switches to the dev file. A failure only logs and leaves hintConfigSuccess
     * false, so a later call tries again.
     */
    fun initHintConfig() {
        if (hintConfigSuccess) return
        doAsync {
            try {
                var fileurl =
                    "https://config.example/configuration/luobo_banner.json"
                if (KeyValueStorage.KV().getBoolean("configdebug", false)) {
                    fileurl =
                        "https://config.example/configuration/dev_luobo_banner.json"
                }
                Log.d(TAG, "fileurl:$fileurl")
                val bytes = HttpURLTools.getBytesFromHttpsUrl(fileurl, 3000, null, null)
                val config = String(bytes, Charsets.UTF_8)
                Log.i(TAG, "getFromHint is $config")
                // The map is cleared before putAll, so keys that were removed from the remote file
                // do not remain from an earlier fetch.
                hintConfig.clear()
                hintConfig.putAll(Gson().fromJson(config, MutableMap::class.java) as MutableMap<String, Any>)
                hintConfigSuccess = true
            } catch (e: Throwable) {
                Log.e(TAG, "bannner e:" + e.message)
            }
        }
    }

    /**
     * With language set to true, the value must be a list: element 0 is used when the current
     * language is Chinese and element 1 otherwise. A missing "action" or "type" returns 0.0, a
     * Double like Gson's numbers, and any other missing key returns null. A wrong type or a list
     * that is too short is logged and returns null.
     */
    fun getFromHint(key: String, language: Boolean = false): Any? {
        try {
            if (language) {
                val index = if (FileUtil.currentLanguageIsChinese(AppContextHolder.get())) 0 else 1
                Log.i(TAG, "getFromHint ${hintConfig[key]}")
                return (hintConfig[key] as List<*>)[index]
            }
            if ((key == "action" || key == "type") && (hintConfig[key] == null)) {
                return 0.0
            }
            if (hintConfig.containsKey(key)) {
                return hintConfig[key]
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "getFromHint failed key is $key ,e is ${e.message}")
        }
        return null
    }

    /**
     * Runs on a background thread. Steps are in order: bundled country list, cached configuration,
     * remote configuration, save, OSS hosts, isConfiged, network-check page, remote country list.
     */
    fun initConfig() {
        doAsync {
            try {
                try {
                    // The bundled countrycode.json is applied first, so a country list exists even
                    // without network. Its own try keeps a failure here from stopping the rest of
                    // the loading.
                    val bean = Gson().fromJson(AKCAppConfiguration.readLocalCountry(), CountryBean::class.java)
                    Log.debug(TAG, "local country json is $bean")
                    bean?.let {
                        AppConfigManager.getInstance().setCountryBean(it)
                    }
                } catch (e: Throwable) {
                    Log.debug(TAG, "local country e is ${e.localizedMessage}")
                    e.printStackTrace()
                }
                // Merges the copy saved by the last run, so the last known settings are in effect
                // before the download finishes or when it fails.
                var json = KeyValueStorage.KV().getString("AKCAppConfiguration1", "")
                if (json.isNotEmpty()) {
                    val map = Gson().fromJson(json, MutableMap::class.java) as MutableMap<String, Any>
                    if (map.isNotEmpty()) {
                        config.putAll(map)
                    }
                }
                // The file name includes getBigVersion(), so each major version reads its own
                // file. The debug flag switches to the dev path.
                var fileurl =
                    "https://config.example/apollo/android_luobo_" + AppConfigManager.getInstance().getBigVersion() + ".json"
                if (KeyValueStorage.KV().getBoolean("configdebug", false)) {
                    fileurl =
                        "https://config.example/apollodev/android_luobo_" + AppConfigManager.getInstance().getBigVersion() + ".json"
                }
                Log.d(TAG, "fileurl:$fileurl")
                val bytes = HttpURLTools.getBytesFromHttpsUrl(fileurl, 3000, null, null)
                // The download replaces config entirely, but only when it parses to a non-empty
                // map. Null bytes or an empty map keep the cached values.
                bytes?.let {
                    json = String(it, Charsets.UTF_8)
                    val map = Gson().fromJson(json, MutableMap::class.java) as MutableMap<String, Any>
                    if (map.isNotEmpty()) {
                        config = map
                    }
                }
                // The current config is written back on every run, whether it is the fresh
                // download or the restored cache.
                KeyValueStorage.KV().putString("AKCAppConfiguration1", Gson().toJson(config))
                HttpURLTools.initOssServerHosts(null)
                // This is set before the slower downloads below, so a thread blocked in checkmtls
                // can continue as soon as settings are available.
                isConfiged = true
                val netCheckUrl = getNetCheck()
                // The cache file name is taken from the last part of the network-check URL.
                val pathname = FileUtil.getGlobalCachePath() + FileUtil.getFileName(netCheckUrl)
                val file = File(pathname)
                Log.debug(
                    TAG, "save path is $pathname,\n " + FileUtil.getGlobalCachePath()
                            + FileUtil.getFileName(netCheckUrl)
                )
                // The page is downloaded only when "netcheck" is configured. When the download
                // completes, its local path is handed to setNetCheckHtml.
                if (netCheckUrl.isNotEmpty()) {
                    val downloader = FileDownloader(netCheckUrl, NetCheckListener())
                    downloader.startDownloadFile(file, object : RxObserver<Any>() {
                        override fun onError(e: Throwable) {
                            Log.e(TAG, "download netCheckUrl failed,reason is ${e.message}")
                        }

                        override fun onNext(result: Any) {
                            Log.i(TAG, "download result is ${file.exists()}")
                            AppConfigManager.getInstance().setNetCheckHtml(pathname)
                        }
                    })
                }
                val countryUrl = getCountryDownloadUrl()
                Log.d(TAG, "countryUrl:$countryUrl")
                // A country list that downloads and parses replaces the bundled one set above.
                val countryBytes = HttpURLTools.getBytesFromHttpsUrl(countryUrl, 3000, null, null)
                countryBytes?.let {
                    json = String(it, Charsets.UTF_8)
                    val bean = Gson().fromJson(json, CountryBean::class.java)
                    Log.debug(TAG, "country json is $bean")
                    bean?.let {
                        AppConfigManager.getInstance().setCountryBean(it)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "e:" + e.message)
                // isConfiged is set here too, so checkmtls does not wait forever when loading
                // throws.
                isConfiged = true
            }
        }
    }

    /**
     * The configured value is in days and is converted to milliseconds. The default of 7 days is
     * 604,800,000 ms, and a value of 3.0 gives 259,200,000 ms.
     */
    fun clearCacheFileTime(): Long {
        return ((getConfigValue("clear_cache_time", "p") as Double?)?.toInt() ?: 7) * 24 * 60 * 60 * 1000L
    }

    /**
     * An empty or missing list allows every enterprise. Otherwise only enterprise IDs in the list,
     * compared without case, are allowed.
     */
    fun canNotificationSetting(): Boolean {
        val list = getConfigValue("notification-setting", "f") as List<String>?
            ?: listOf<String>()
        if (list.isEmpty()) return true
        val enterprise = AppConfigManager.getInstance().server.enterpriseId
        return list.any { enterprise.equals(it, true) }
    }

    fun slsExpirationGap(): Long {
        // The configured number is returned as it is. The default is 15*60*1000 = 900,000.
        return (getConfigValue("sls_expiration_gap", "p") as Double?)?.toLong() ?: 15 * 60 * 1000L
    }

    /**
     * The list works as a block list. An empty list allows everyone, a blank serverId is refused,
     * and a "*" entry refuses everyone. Otherwise only servers named in the list are refused. Any
     * error allows the login.
     */
    fun canLoginByOneKey(serverId: String): Boolean {
        return try {
            val list = getConfigValue("aliauth", "f") as MutableList<String>?
                ?: mutableListOf<String>()
            if (list.isEmpty()) return true
            if (serverId == "") return false
            if (list.contains("*")) return false
            !list.contains(serverId)
        } catch (ignore: Throwable) {
            true
        }
    }

    /**
     * Reads the bundled asset line by line and joins the lines without separators. Errors from
     * opening or reading propagate to the caller, and initConfig catches them.
     */
    fun readLocalCountry(): String? {
        val inputStream = AppContextHolder.get().getAssets().open("countrycode.json")
        val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
        val stringBuffer = StringBuffer()
        var line = reader.readLine()
        while (line != null) {
            stringBuffer.append(line)
            line = reader.readLine()
        }
        Log.debug(TAG, "read country json is $stringBuffer")
        inputStream.close()
        reader.close()
        return stringBuffer.toString()
    }

    fun reportOldStats(): Boolean {
        // Flag getters in section "f" return the configured Boolean and fall back to their default
        // when the key is missing.
        return getConfigValue("reportoldstats", "f") as Boolean? ?: true
    }

    fun canInAppUpgrade(): Boolean {
        return getConfigValue("in-app-upgrade", "f") as Boolean? ?: true
    }

    /**
     * Numeric getters wrapped in try/catch return the same default both for a missing key and for
     * a value that is not a number.
     */
    fun logAutoReportCount(): Int {
        return try {
            (getConfigValue("log_autoreport_count", "p") as Double?)?.toInt()
                ?: 10
        } catch (e: Throwable) {
            10
        }
    }

    /**
     * A configured "picl" URL from section "u" wins. Otherwise the when compares pairs of string
     * literals, so its result is fixed at build time: the branch whose two literals are equal is
     * chosen.
     */
    fun informationOne(): String {
        return getConfigValue("picl", "u") as String? ?: when {
            "carrot" == "enterprise" -> {
                "http://app.download.example/ent_picl.html"
            }
            "carrot" == "carrot" -> {
                "http://app.download.example/carrot_picl.html"
            }
            "carrot" == "boxtalk" -> {
                "http://app.download.example/boxtalk_picl.html"
            }
            "carrot" == "anxintong" || "carrot" == "calculator" -> {
                "http://app.download.example/axt_picl.html"
            }
            "carrot" == "gov" -> {
                "http://app.download.example/gov_picl.html"
            }
            "carrot" == "ansimixin" -> {
                "http://app.download.example/normal_picl.html"
            }
            "carrot" == "zenchat" -> {
                "https://pub.chat.example/zenchat-picl.html"
            }
            else -> ""
        }
    }

    /**
     * Works the same way as informationOne, with key "tpisl" and its own set of fallback URLs.
     */
    fun informationTwo(): String {
        return getConfigValue("tpisl", "u") as String? ?: when {
            "carrot" == "enterprise" -> {
                "http://app.download.example/ent_tpisl.html"
            }
            "carrot" == "carrot" -> {
                "http://app.download.example/carrot_tpisl.html"
            }
            "carrot" == "boxtalk" -> {
                "http://app.download.example/boxtalk_tpisl.html"
            }
            "carrot" == "anxintong" || "carrot" == "calculator" -> {
                "http://app.download.example/axt_tpisl.html"
            }
            "carrot" == "gov" -> {
                "http://app.download.example/gov_tpisl.html"
            }
            "carrot" == "ansimixin" -> {
                "http://app.download.example/normal_tpisl.html"
            }
            "carrot" == "zenchat" -> {
                "https://pub.chat.example/zenchat-tpisl.html"
            }
            else -> ""
        }
    }

    fun m5m(): String {
        // Returns the "m5m" string from section "u", or a built-in host.
        return getConfigValue("m5m", "u") as String? ?: "b.service.example"
    }

    fun dataRepair(): Boolean {
        return try {
            getConfigValue("dataRepair", "f") as Boolean?
                ?: true
        } catch (e: Throwable) {
            true
        }
    }

    fun canIgnoreRosterLimit(): Boolean {
        // The "d" section flags here and below default to false, so the behaviour they allow stays
        // off until the configuration turns it on.
        return getConfigValue("IgnoreRosterLimit", "d") as Boolean?
            ?: false
    }

    fun canShowAccessInfo(): Boolean {
        return getConfigValue("ShowAccessInfo", "d") as Boolean?
            ?: false
    }

    fun canShowFileInfo(): Boolean {
        return getConfigValue("ShowFileInfo", "d") as Boolean?
            ?: false
    }

    fun hideScan(): Boolean {
        // Reads the "in-review" flag, which defaults to false.
        return getConfigValue("in-review", "f") as Boolean? ?: false
    }

    fun oss(): String {
        // Returns a host:port string from section "u", or a built-in default.
        return getConfigValue("oss", "u") as String? ?: "enterprise.service.example:20443"
    }

    fun stats(): String {
        return getConfigValue("stats", "u") as String? ?: "statistical.service.example"
    }

    fun stats2(): String {
        return getConfigValue("stats2", "u") as String? ?: "stat.dev.example:7443"
    }

    fun logAutoReportInterval(): Int {
        return try {
            (getConfigValue("log_autoreport_interval", "p") as Double?)?.toInt()
                ?: 60
        } catch (e: Throwable) {
            60
        }
    }

    fun supportAiReplay(): Boolean {
        return try {
            getConfigValue("supportAIReply", "f") as Boolean?
                ?: true
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * Returns true only when serverId appears in the "server-no-secure" list of section "d". A
     * missing list or any error returns false.
     */
    fun isSecure(serverId: String): Boolean {
        return try {
            val list = getConfigValue("server-no-secure", "d") as MutableList<String>?
                ?: mutableListOf<String>()
            list.contains(serverId)
        } catch (ignore: Throwable) {
            false
        }
    }

    fun connTimeout(): Int {
        // The connection and ping tuning values come from section "p". Their defaults are 7500, 1,
        // 30000 and 3.
        return (getConfigValue("conn_timeout", "p") as Double?)?.toInt() ?: 7500
    }

    fun connRetries(): Int {
        return (getConfigValue("conn_retries", "p") as Double?)?.toInt() ?: 1
    }

    fun xpingTimeout(): Int {
        return (getConfigValue("xping_timeout", "p") as Double?)?.toInt() ?: 30000
    }

    fun xpingRetries(): Int {
        return (getConfigValue("xping_retries", "p") as Double?)?.toInt() ?: 3
    }

    /**
     * initConfig uses this to download the country list, with a built-in URL for a missing value
     * or an error.
     */
    fun getCountryDownloadUrl(): String {
        return try {
            getConfigValue("countrycodeconfig", "u") as String?
                ?: "https://config.example/config/countrycode.json"
        } catch (ignore: Throwable) {
            "https://config.example/config/countrycode.json"
        }
    }

    fun supportCheckNickName(): Boolean {
        return try {
            getConfigValue("nameRecoginition", "f") as Boolean?
                ?: true
        } catch (e: Throwable) {
            true
        }
    }

    fun supportCheckHead(): Boolean {
        return try {
            getConfigValue("avatarRecoginition", "f") as Boolean?
                ?: true
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * akeyidMin and akeyidMax are read independently, with defaults 6 and 20.
     */
    fun akeyidMin(): Int {
        return try {
            (getConfigValue("akeyidmin", "p") as Double?)?.toInt()
                ?: 6
        } catch (e: Throwable) {
            6
        }
    }

    fun akeyidMax(): Int {
        return try {
            (getConfigValue("akeyidmax", "p") as Double?)?.toInt()
                ?: 20
        } catch (e: Throwable) {
            20
        }
    }

    fun hotline(): String {
        // This reads the "bnlog" key from section "u", while CanLogBn reads the same key from
        // section "f". The two are separate values.
        return getConfigValue("bnlog", "u") as String?
            ?: "400-555-0100"
    }

    fun changeToMainForBn(): Boolean {
        val value = getConfigValue("BoxtalkNewNodeEnable", "f")
        Log.debug(TAG, "changeToMainForBn $value")
        return value as Boolean? ?: true
    }

    fun CanLogBn(): Boolean {
        return getConfigValue("bnlog", "f") as Boolean? ?: true
    }

    fun CanDnsResolve(): Boolean {
        return getConfigValue("CanDnsResolve", "f") as Boolean? ?: true
    }

    fun getNotifyCheck(): String {
        // The configured URL, or a flavor-dependent default, gets "?" and the current time in
        // milliseconds appended, so each call returns a different URL.
        return (getConfigValue("notify-check", "f") as String?
            ?: if (FlavorUtils.isFlavor("zenchat")) "https://pub.chat.example/notifyaccess.html" else "https://pub.download.example/notifyaccess.html") +
                "?${System.currentTimeMillis()}"
    }

    /**
     * A "*" entry matches every code. An empty or missing list, or an error, returns false.
     */
    fun needRecord(code: String): Boolean {
        try {
            val list = getConfigValue("needReport", "f") as MutableList<String>?
                ?: mutableListOf<String>()
            if (list.isEmpty()) return false
            if (list.contains("*")) return true
            if (list.contains(code)) return true
        } catch (ignore: Throwable) {
        }
        return false
    }

    /**
     * Returns true only when both checks pass. First, the nick must contain a "nick-bans" entry,
     * compared without case. Second, the enterprise must be in "nick-bans-r", and an empty
     * "nick-bans-r" list counts as a match. For example, with bans ["admin"], the nick
     * "SuperAdmin" matches, and with no enterprise list it is banned.
     */
    fun isNickBan(nick: String): Boolean {
        val nickBan = getConfigValue("nick-bans", "f") as List<String>?
            ?: listOf<String>()
        val containsNickBan = nickBan.any { nick.contains(it, true) }

        val nickBanR = getConfigValue("nick-bans-r", "f") as List<String>?
            ?: listOf<String>()
        val checkForEnterprise = if (nickBanR.isEmpty()) true else {
            val enterprise = AppConfigManager.getInstance().server.enterpriseId
            nickBanR.any { enterprise.equals(it, true) }
        }
        return containsNickBan && checkForEnterprise
    }

    fun surveilanceTime(): Int {
        return try {
            (getConfigValue("surveillance_s", "p") as Double?)?.toInt()
                ?: 60
        } catch (e: Throwable) {
            60
        }
    }

    fun surveilanceCount(): Int {
        return try {
            (getConfigValue("surveillance_n", "p") as Double?)?.toInt()
                ?: 10
        } catch (e: Throwable) {
            10
        }
    }

    /**
     * The "surveillance_s", "surveillance_n" and "surveillance_enable" values default to 60, 10
     * and true.
     */
    fun supportSurveillance(): Boolean {
        return try {
            getConfigValue("surveillance_enable", "f") as Boolean?
                ?: true
        } catch (e: Throwable) {
            true
        }
    }

    fun getNetCheck(): String {
        // An empty default means initConfig skips the network-check download.
        return getConfigValue("netcheck", "f") as String? ?: ""
    }

    fun pushCacheTime(): Long {
        // The configured value is in seconds and is converted to milliseconds. The default is
        // 86,400 s, which gives 86,400,000 ms.
        return ((getConfigValue("push_token_refresh_time", "p") as Double?)?.toLong() ?: 60 * 60 * 24L) * 1000
    }

    fun leaveTime(): Long {
        // The configured value is in seconds and is converted to milliseconds. The default of 300
        // s gives 300,000 ms.
        return ((getConfigValue("leave_app_time", "p") as Double?)?.toLong() ?: 5 * 60L) * 1000
    }

    fun canLeave(): Boolean {
        // This is a Boolean flag stored in section "p" rather than "f".
        return getConfigValue("leave_app_btn", "p") as Boolean? ?: true
    }

    fun forwardInterval(): Int {
        return try {
            (getConfigValue("forwardInterval", "p") as Double?)?.toInt()
                ?: 0
        } catch (e: Throwable) {
            0
        }
    }

    fun forwardResume(): Boolean {
        return try {
            getConfigValue("forwardResume", "f") as Boolean?
                ?: true
        } catch (e: Throwable) {
            true
        }
    }

    fun forwardMsgMultiLimit(): Int {
        return try {
            (getConfigValue("forwardMsgMultiLimit", "p") as Double?)?.toInt()
                ?: 100
        } catch (e: Throwable) {
            100
        }
    }

    fun imgMsgMultiLimit(): Int {
        // Returns one less than the configured limit. The default of 100 gives 99, and a
        // configured 50.0 gives 49.
        return try {
            ((getConfigValue("imgMsgMultiLimit", "p") as Double?)?.toInt()
                ?: 100).minus(1)
        } catch (e: Throwable) {
            99
        }
    }

    fun textMsgLengthLimit(): Int {
        return try {
            (getConfigValue("textMsgLengthLimit", "p") as Double?)?.toInt()
                ?: 10000
        } catch (e: Throwable) {
            10000
        }
    }

    fun supportFeedback(): Boolean {
        return try {
            getConfigValue("supportFeedback", "f") as Boolean? ?: true
        } catch (ignore: Throwable) {
            true
        }
    }

    //检查mtls证书是否需要重新下载
    fun checkmtls(): Boolean {
        // Blocks the calling thread, checking every 100 ms, until initConfig sets isConfiged.
        // Calling it on the main thread would stall the UI until the configuration loads or
        // loading fails.
        while (!isConfiged) {
            Thread.sleep(100)
        }
        Log.d(TAG, "checkmtls isConfiged:$isConfiged")
        // If the validity dates cannot be read, date is null. The whole check is then skipped and
        // true is returned.
        val date = try {
            AkeyChatX509PrivateCA.mtlsDateValidity()
        } catch (t: Throwable) {
            null
        }
        // Stays true unless interruptTLSInvalid is on and the certificate is still expired after
        // the refresh attempt.
        var result = true
        if (date != null && date.size == 2) {
            // Checks 15 days ahead: a refresh is needed when now plus 1,296,000,000 ms is past the
            // expiry. The expiry is mtls_expireat in seconds times 1000 when that is positive, and
            // the certificate's second validity date otherwise. For example, with 10 days left,
            // now + 15 days is past the expiry, so need becomes true.
            var need = isCertExpired(
                DateUtils.getRightTime() + 15 * 24 * 3600 * 1000,//下载有效期加15天
                if (AKCAppConfiguration.mtlsExpireat() > 0) AKCAppConfiguration.mtlsExpireat() * 1000 else date[1].time
            )
            if (need) {
                try {
                    var url =
                        AKCAppConfiguration.mtlscert()
                    Log.d(TAG, "checkmtls url:$url")
                    val bytes = HttpURLTools.getBytesFromHttpsUrl(
                        url,
                        5000,
                        null,
                        null
                    )
                    val maps =
                        Gson().fromJson(
                            String(
                                bytes,
                                Charsets.UTF_8
                            ), MutableMap::class.java
                        ) as Map<String, Any>
                    Log.d(TAG, "checkmtls success:$maps")
                    // The reply must hold "meta" with kid, share, iv and pass, and "cert" with
                    // cert and key. The data is saved only when all six are non-empty. Otherwise
                    // all six fields are set to null, so incomplete data is not kept.
                    if (maps.isNotEmpty()) {
                        val meta = (maps["meta"] as Map<String, String>)
                        val cert = (maps["cert"] as Map<String, String>)
                        OneTimeCertData.kid = meta["kid"] as String
                        OneTimeCertData.share = meta["share"] as String
                        OneTimeCertData.iv = meta["iv"] as String
                        OneTimeCertData.pass = meta["pass"] as String
                        OneTimeCertData.cert = cert["cert"] as String
                        OneTimeCertData.key = cert["key"] as String
                        // need becomes false only when every one of the six fields is non-empty.
                        need = OneTimeCertData.kid.isEmpty() || OneTimeCertData.share.isEmpty()
                                || OneTimeCertData.iv.isEmpty() || OneTimeCertData.pass.isEmpty()
                                || OneTimeCertData.cert.isEmpty() || OneTimeCertData.key.isEmpty()
                        if (!need) {
                            OneTimeCertData.save()
                        } else {
                            Log.e(TAG, "mtls update error")
                            OneTimeCertData.kid = null
                            OneTimeCertData.share = null
                            OneTimeCertData.iv = null
                            OneTimeCertData.pass = null
                            OneTimeCertData.cert = null
                            OneTimeCertData.key = null
                        }
                    }
                } catch (e: Exception) {
                    // If the download or parsing fails, need stays true and the check below runs.
                    Log.e(TAG, "checkmtls e:${e.message}")
                }
                // After a failed refresh, the check is repeated against the real current time with
                // no 15-day margin, so a certificate that is still valid does not trigger the
                // dialog.
                if (need) {
                    val rightTime = DateUtils.getRightTime()
                    val time = date[1].time
                    need = isCertExpired(rightTime, time)
                    Log.d(
                        TAG,
                        "$time|$rightTime|$need"
                    )
                }
                if (need && AKCAppConfiguration.interruptTLSInvalid()) {
                    var activity = AKApplication.getTopActivity()
                    // Loops until there is a top activity that is not finishing, then shows the
                    // expiry dialog on its UI thread.
                    while (activity == null || activity.isFinishing) {
                        activity = AKApplication.getTopActivity()
                    }
                    Log.d(TAG, "checkmtls in activty:$activity")
                    activity.runOnUiThread {
                        showMtlsExpireDialog(activity)
                    }
                }
                // Returns false only when the certificate is still expired and interruptTLSInvalid
                // is enabled.
                if (AKCAppConfiguration.interruptTLSInvalid() && need) {
                    result = false
                }
            }
        }
        return result
    }

    /**
     * Returns seconds from section "d", or 0 when the key is absent. checkmtls ignores 0 and
     * multiplies positive values by 1000.
     */
    fun mtlsExpireat(): Long {
        return (AKCAppConfiguration.getConfigValue(
            "mtls_expireat",
            "d"
        ) as Double? ?: 0.0).toLong()
    }

    /**
     * Uses the real current time with no margin. Unlike checkmtls, it does not catch exceptions
     * from mtlsDateValidity.
     */
    fun mtlsIsExpires(): Boolean {
        val date = AkeyChatX509PrivateCA.mtlsDateValidity()
        if (date != null && date.size == 2) {
            return isCertExpired(DateUtils.getRightTime(), date[1].time)
        }
        return false
    }

    /**
     * Returns true only when both times are positive, now is later than notafter, and DateUtils
     * reports that internet time is right. For example, now=2000 and notafter=1000 gives true only
     * when the time is trusted. A zero for either value gives false.
     */
    private fun isCertExpired(now: Long, notafter: Long): Boolean {
        var expired = now > notafter && notafter > 0 && now > 0
        if (expired && notafter > 0 && now > 0) {
            if (!DateUtils.isInternetTimeRight()) {
                Log.e(TAG, "expires but time is not trusty")
                expired = false
            }
        }
        Log.d(TAG, "$now|$notafter|$expired")
        return expired
    }

    fun interruptTLSInvalid(): Boolean {
        // Defaults to false, so an expired certificate does not block the app unless the
        // configuration asks for it.
        return AKCAppConfiguration.getConfigValue(
            "interruptTLSInvalid",
            "f"
        ) as Boolean? ?: false
    }

    fun mtlscert(): String {
        // Returns the URL that checkmtls downloads certificate data from. A built-in URL is used
        // when the key is absent.
        return AKCAppConfiguration.getConfigValue(
            "mtlscert",
            "u"
        ) as String? ?: "https://config.example/configuration/android_mtlscert_luobo"
    }

    /**
     * Each surveillance IV and key getter returns a string from section "p". The built-in literal
     * is used when the key is missing or the value is not a String.
     */
    fun getSurveillanceIv1(): String {
        return try {
            AKCAppConfiguration.getConfigValue(
                "surveillanceiv1",
                "p"
            ) as String? ?: "g6uoMOaeIwmC8CDtXMBZ1ROTVkWTp2+MoccoZQOdlF4="
        } catch (e: Throwable) {
            "g6uoMOaeIwmC8CDtXMBZ1ROTVkWTp2+MoccoZQOdlF4="
        }
    }

    fun getSurveillanceKey1(): String {
        return try {
            AKCAppConfiguration.getConfigValue(
                "surveillancekey1",
                "p"
            ) as String?
                ?: "6W6iNYaBCjd67/xkU/8eTvb6IDEoM1xouDg3YdeioDoO1SMocEns/CiB1LBFknes"
        } catch (e: Throwable) {
            "6W6iNYaBCjd67/xkU/8eTvb6IDEoM1xouDg3YdeioDoO1SMocEns/CiB1LBFknes"
        }
    }

    fun getSurveillanceIv2(): String {
        return try {
            AKCAppConfiguration.getConfigValue(
                "surveillanceiv2",
                "p"
            ) as String? ?: "8ut8LgbaV6Fq+g45JM6/MoAPGrBbGQLLzoA/30cig7I="
        } catch (e: Throwable) {
            "8ut8LgbaV6Fq+g45JM6/MoAPGrBbGQLLzoA/30cig7I="
        }
    }

    fun getSurveillanceKey2(): String {
        return try {
            AKCAppConfiguration.getConfigValue(
                "surveillancekey2",
                "p"
            ) as String?
                ?: "R0sudX0+dkH3CIEsq02oztqc3i0Nkqkz2c63tviBqP/Q0Xq/dc1UtgeX7C1rDHHz"
        } catch (e: Throwable) {
            "R0sudX0+dkH3CIEsq02oztqc3i0Nkqkz2c63tviBqP/Q0Xq/dc1UtgeX7C1rDHHz"
        }
    }

    fun getSurveillanceIv3(): String {
        return try {
            AKCAppConfiguration.getConfigValue(
                "surveillanceiv3",
                "p"
            ) as String? ?: "8ut8LgbaV6Fq+g45JM6/MoAPGrBbGQLLzoA/30cig7I="
        } catch (e: Throwable) {
            "8ut8LgbaV6Fq+g45JM6/MoAPGrBbGQLLzoA/30cig7I="
        }
    }

    fun getSurveillanceKey3(): String {
        return try {
            AKCAppConfiguration.getConfigValue(
                "surveillancekey3",
                "p"
            ) as String?
                ?: "R0sudX0+dkH3CIEsq02oztqc3i0Nkqkz2c63tviBqP/Q0Xq/dc1UtgeX7C1rDHHz"
        } catch (e: Throwable) {
            "R0sudX0+dkH3CIEsq02oztqc3i0Nkqkz2c63tviBqP/Q0Xq/dc1UtgeX7C1rDHHz"
        }
    }

    fun getSurveillanceIv4(): String {
        return try {
            AKCAppConfiguration.getConfigValue(
                "surveillanceiv4",
                "p"
            ) as String? ?: "nLtvevIlv7ccMmE0KAa3J3VzpwF5/NSL8AlY4KpMLZg="
        } catch (e: Throwable) {
            "nLtvevIlv7ccMmE0KAa3J3VzpwF5/NSL8AlY4KpMLZg="
        }
    }

    fun getSurveillanceKey4(): String {
        return try {
            AKCAppConfiguration.getConfigValue(
                "surveillancekey4",
                "p"
            ) as String?
                ?: "/NqTD/fW6cWQZ8OU8sAPCtAxkufpqahfSEY6GJd7qHJVlhwIzIvXqMYkfKPjk+pb"
        } catch (e: Throwable) {
            "/NqTD/fW6cWQZ8OU8sAPCtAxkufpqahfSEY6GJd7qHJVlhwIzIvXqMYkfKPjk+pb"
        }
    }

    fun canIgnoreGroupBan(): Boolean {
        return AKCAppConfiguration.getConfigValue("IgnoreGroupBan", "d") as Boolean?
            ?: false
    }

    fun canIgnoreGroupForbiden(): Boolean {
        return AKCAppConfiguration.getConfigValue("IgnoreGroupForbiden", "d") as Boolean?
            ?: false
    }

    fun canIgnoreFileSend(): Boolean {
        return AKCAppConfiguration.getConfigValue("IgnoreFileSend", "d") as Boolean?
            ?: false
    }
    fun canIgnoreBackground(): Boolean {
        // Reads a Boolean from section "p", which defaults to true.
        return getConfigValue("can_ignore_back", "p") as Boolean?
            ?: true
    }
    fun newTopMessageProvider(): Boolean {
        return getConfigValue("newTopMessageProvider", "f") as Boolean?
            ?: true
    }
    /**
     * The configured value is in seconds, as a Double, and is converted to whole milliseconds. The
     * default 1.5 gives 1500, and 2.25 gives 2250.
     */
    fun oneKeyApiOutTime():Int{
        return ((getConfigValue("aliauthot", "p") as Double?
            ?: 1.5)*1000).toInt()
    }

    fun canSLSLog(): Boolean {
        return getConfigValue("sls-log", "f") as Boolean? ?: true
    }
    //群组有关设置
    fun canGroupMuc(): Boolean {
        // Uses the same allow-list rule as canNotificationSetting: an empty list allows all
        // enterprises, and otherwise the enterprise ID must match an entry, compared without case.
        val list = getConfigValue("groupmcu-setting", "f") as List<String>?
            ?: listOf<String>()
        if (list.isEmpty()) return true
        val enterprise = AppConfigManager.getInstance().server.enterpriseId
        return list.any { enterprise.equals(it, true) }
    }
}
