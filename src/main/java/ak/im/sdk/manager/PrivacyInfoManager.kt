/*
 * Keeps the current user's privacy, lock and account settings as type/value string rows in the
 * my_private_info table, and mirrors most writes into fields of AccountManager (or into the user
 * object for the security phone). Every caller reaches one shared instance, through instance,
 * getInstance() or the nested holder objects, and all of them use one DbHelper held in the
 * companion, taken from DbHelper.getDataBaseHelper() on first use unless initDbhelper set it
 * earlier. Each write is an upsert: it checks whether a row with that type exists, then updates
 * that row or inserts a new one. A single-key read runs a parameterized query and returns the
 * typevalue column, while getPrivacyConfig scans every row and folds the rows into one
 * PrivacyConfig. A signature list is held in memory as Base64 of a serialized SignatureInfos
 * protobuf message, stored under a fixed type key, and read back on demand by loadSignatureInfo.
 */
package ak.im.sdk.manager

import ak.db.DbHelper
import ak.im.module.PrivacyConfig
import im.utils.FileUtil
import im.utils.HttpURLTools
import im.utils.Log
import im.utils.MediaTypeUtils
import com.asim.protobuf.Akeychat
import codec.Base64Codec
import io.reactivex.Flowable
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import java.io.IOException

class PrivacyInfoManager {

    companion object {
        /**
         * Shared by every caller in the process; null until initDbhelper sets it or dbHelperP
         * fills it on first access.
         */
        private var dbHelper: DbHelper? = null
        private val TAG = "MyPrivateInfoManager"

        /**
         * The JvmName renames the Java getter to instanceValue, so the name getInstance is free
         * for the function below.
         */
        @get:JvmName("instanceValue")
        val instance: PrivacyInfoManager
            get() = SingletonHolder.INSTANCE

        /** The same instance, under the name the Java code and some screens use. */
        @JvmStatic
        fun getInstance(): PrivacyInfoManager = instance

        /**
         * Like the other read helpers below, this finds the typevalue column by name and does not
         * use the column index it is given.
         */
        private fun readTypeValueInfo(cursor: Cursor, column: Int): String? {
            val string = cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
            Log.i(TAG, "string :$string")
            return string
        }
        private fun readPatternValue(cursor: Cursor, column: Int): String? {
            val string = cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
            Log.d(TAG, "string :$string")
            return string
        }

        private fun readTypeValueRaw(cursor: Cursor, column: Int): String? {
            return cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
        }
        /**
         * Same read as the others, with a debug log, declared as returning a non-null String.
         */
        private fun readPrivacyTypeValue(cursor: Cursor, column: Int): String {
            val string = cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
            Log.d(TAG, "string :$string")
            return string
        }

        private fun readTypeValue(cursor: Cursor, column: Int): String? {
            return cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
        }

        /**
         * Returns the cached value when the flag is set or the cache is non-empty, and reads the
         * stored row otherwise. For example, if no row exists this returns "" and leaves
         * signatureLoaded false, so the next call queries again. If the stored value is "", the
         * row still counts as found: the cache stays "" and the flag becomes true. The string
         * argument is not used.
         */
        private fun loadSignatureValue(pri: PrivacyInfoManager, b: String): String {
            return if (pri.signatureLoaded || pri.signatureInfo.isNotEmpty()) {
                pri.signatureInfo
            } else {
                // only a stored value marks the signature as loaded
                pri.getValueByType("8F4B1BA73EF2DE06")?.also {
                    pri.signatureInfo = it
                    pri.signatureLoaded = true
                } ?: ""
            }
        }
    }

    /**
     * A Kotlin object is initialized when first accessed, so INSTANCE is built on the first call
     * to any accessor.
     */
    object SingletonHolder {
        val INSTANCE = PrivacyInfoManager()
    }

    /** This manager under the names the sync, login and settings code use. */
    object PrivacySwitchManager {
        @JvmStatic
        fun getInstance(): PrivacyInfoManager = instance
    }

    object Holder {
        @JvmStatic
        fun getInstance(): PrivacyInfoManager = instance
    }

    /**
     * Fills the shared companion field on first use. If DbHelper.getDataBaseHelper() returns null,
     * it stays null and each caller falls back to null, 0 or false.
     */
    private val dbHelperP: DbHelper?
        get() {
            if (dbHelper == null) {
                dbHelper = DbHelper.getDataBaseHelper()
            }
            return dbHelper
        }
    //当前用户等级(勋章)
    private var userLevel = Akeychat.Level.NO_OFFICIAL_POST.name
    //Base64 of the serialized SignatureInfos
    private var signatureInfo = ""
    /**
     * Only loadSignatureValue sets this, and only after it finds a stored row. Neither
     * setSignatureInfo nor updateSignatureInfo changes it.
     */
    private var signatureLoaded = false

    /**
     * Returns null when no helper is available or no row matches this type.
     */
    private fun getValueByType(type: String): String? {
        return dbHelperP?.queryForObject<String>({ cursor, column ->
            readTypeValue(cursor, column)
        }, "SELECT * FROM my_private_info WHERE my_private_info_type=?", arrayOf(type))
    }

    /**
     * Decodes and parses the cached signature list, then downloads the stamp file for any key
     * whose local path is not valid. The HTTP calls block the calling thread. Any IOException
     * propagates, so one failed download skips the keys after it.
     */
    @Throws(IOException::class)
    fun checkSignatureData(context: Context) {
        // Empty when nothing has been loaded yet or updateSignatureInfo was given null.
        if (signatureInfo.isEmpty()) {
            Log.w(TAG, "empty signature")
        } else {
            val sigs = Akeychat.SignatureInfos.parseFrom(Base64Codec.decode(signatureInfo))
            for (sig in sigs.signatureInfoList) {
                val sfile = FileUtil.getStampPath(context, sig.key)
                if (!FileUtil.checkPathValid(sfile)) {
                    //下载
                    val url = FileUtil.getDownloadUrlByKey(sig.key)
                    // The request carries the current account's access token and a timeout of 10 *
                    // 60 * 1000.
                    val bytes = HttpURLTools.getBytesFromHttpsUrl(url, 10 * 60 * 1000,
                            AccountManager.instance.accessToken, null)
                    MediaTypeUtils.saveFile(bytes, sfile)
                }
            }
        }
    }

    /**
     * Parses the stored appLock value. Any parse failure, including a null result when there is no
     * row or no helper, returns 3. For example, a stored "1" returns 1, and a missing row returns
     * 3.
     */
    fun getLockMode(): Int {
        val result = dbHelperP?.queryForObject(
                { cursor, column ->
                    readTypeValueInfo(cursor, column)
                }, "select * from my_private_info where my_private_info_type=?",
                arrayOf("appLock"))
        Log.i(TAG, "result :$result")
        try {
            return java.lang.Integer.parseInt(result)
        } catch (e: Exception) {
            return 3
        }

    }

    /**
     * Returns null when no appLockPattern row exists, or when that row was stored with a null
     * code.
     */
    fun getPatternUnlockCode(): String? {
        val result = dbHelperP?.queryForObject(
                { cursor, column -> readPatternValue(cursor, column) },
                "select * from my_private_info where my_private_info_type=?",
                arrayOf("appLockPattern"))
        Log.d(TAG, "result :$result")
        return result
    }

    fun getPrivacyConfig(): PrivacyConfig {
        val privacyConfig = PrivacyConfig()
        val database = dbHelperP
        // The cursor is null when no helper is available or readableDatabase is null; the loop
        // then never runs and only the defaults below apply.
        var cursor = if (database != null) {
            val db = database.readableDatabase
            db?.query("my_private_info", null, null, null, null, null, null)
        } else {
            null
        }
        var havePub = false
        while (cursor != null && cursor.moveToNext()) {
            val type = cursor.getString(cursor.getColumnIndex("my_private_info_type"))
            val typeValue = cursor.getString(cursor.getColumnIndex("my_private_info_typevalue"))
            // Rows with an unknown type are skipped, and empty values leave the PrivacyConfig
            // default in place. Boolean.parseBoolean gives true only for "true", ignoring case, so
            // any other text becomes false.
            when (type) {
                "sendDestroyReceipts" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.destroyReceipts = java.lang.Boolean.parseBoolean(typeValue)
                }
                "sendRecvReadReceipts" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.recvAndReadReceipts = java.lang.Boolean.parseBoolean(typeValue)
                }
                "showReceiptsLabel" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.showReceipts = java.lang.Boolean.parseBoolean(typeValue)
                }
                "pushsoundswitch" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.messageNoticeVoice = java.lang.Boolean.parseBoolean(typeValue)
                }
                "akeyidsearch" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.searchAsimIds = java.lang.Boolean.parseBoolean(typeValue)
                }
                "phonesearch" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.searchPhoneNums = java.lang.Boolean.parseBoolean(typeValue)
                }
                "public_switch" -> {
                    // Set even when the value is empty, so an empty public_switch row keeps the
                    // PrivacyConfig default instead of being forced to true below.
                    havePub = true
                    if (!TextUtils.isEmpty(typeValue)) {
                        privacyConfig.publicSwitch = java.lang.Boolean.parseBoolean(typeValue)
                    }
                }
                "touch_id" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.touchId = java.lang.Boolean.parseBoolean(typeValue)
                }
                "no_shot_count" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.noShotCount = java.lang.Long.parseLong(typeValue)
                }
                "remoute_destroy_count" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.remoteDestroyCount = java.lang.Long.parseLong(typeValue)
                }
                "unstable_count" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.unstableCount = java.lang.Long.parseLong(typeValue)
                }
                "sip_count" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.sipCount = java.lang.Long.parseLong(typeValue)
                }
                "id_no" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.idNO = typeValue
                }
                "pri_info_user_dlp" -> if (!TextUtils.isEmpty(typeValue)) {
                    privacyConfig.userDLPLevel = typeValue
                }
                "pri_info_user_level" -> if (!TextUtils.isEmpty(typeValue)) {
                    // The level goes into this manager's userLevel field, read through level61Suo,
                    // not into PrivacyConfig.
                    userLevel = typeValue
                }
                "private_info_user_visible_day" -> {
                    // A stored "7" sets userVisibleDay to 7. Text that Integer.parseInt rejects
                    // sets it to -1.
                    try {
                        if (!(type == null || type.isEmpty()))
                            AccountManager.instance.userVisibleDay = Integer.parseInt(typeValue)
                    } catch (e: Throwable) {
                        Log.e("xyzerr",e.message);
                        e.printStackTrace()
                        AccountManager.instance.userVisibleDay = -1
                    }
                }
                "private_info_user_visible_day_used_for_miyun" -> {
                    // parseBoolean does not throw, so any value other than "true" becomes false
                    // here.
                    try {
                        if (!(type == null || type.isEmpty()))
                            AccountManager.instance.userVisibleForMiyun = java.lang.Boolean.parseBoolean(typeValue)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        AccountManager.instance.userVisibleForMiyun = false
                    }

                }
                "close_push_when_desktop_active" -> {
                    try {
                        if (!(type == null || type.isEmpty()))
                            AccountManager.instance.closePushWhenDesktopActive = java.lang.Boolean.parseBoolean(typeValue)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        AccountManager.instance.closePushWhenDesktopActive = true
                    }

                }
            }

        }
        cursor?.close()
        // With no public_switch row at all, the switch defaults to on.
        if (!havePub) {
            privacyConfig.publicSwitch = true
        }

        return privacyConfig
    }

    /**
     * Only the exact strings "true" and "false" are read as stored answers. Any other result, such
     * as a missing row, other text or no helper, is replaced by a default that is written back and
     * returned: false for autoScanABKey and touch_id, true for every other key. For example, the
     * first read of "phonesearch" with no row stores "true" and also sets
     * AccountManager.privacySearchPhoneNum.
     */
    fun getPrivacySwitch(typeValue: String): Boolean {

        val result = dbHelperP?.queryForObject({ cursor, column ->
            readPrivacyTypeValue(cursor, column)
        }, "select * from my_private_info where my_private_info_type=?",
                arrayOf(typeValue))
        Log.d(TAG, "result :$result")
        if ("true" == result) {
            return true
        } else if ("false" == result) {
            return false
        } else {
            if ("autoScanABKey" == typeValue || "touch_id" == typeValue) {
                setPrivacySwitch(false, typeValue)
                return false
            } else {
                setPrivacySwitch(true, typeValue)
                return true
            }
        }
    }

    fun getSecurityPhone(): String? {
        return dbHelperP?.queryForObject({ cursor, column ->
            readTypeValueRaw(cursor, column)
        }, "select * from my_private_info where my_private_info_type=?",
                arrayOf("securityphone"))
    }

    fun getSignatureInfo(): String {
        return signatureInfo
    }

    fun initDbhelper(helper: DbHelper) {
        dbHelper = helper
    }

    /**
     * Returns 0 without a helper; otherwise returns whatever the helper's insert returns.
     */
    fun insert(table: String, content: ContentValues): Long {
        return if (dbHelperP == null) {
            0
        } else dbHelperP!!.insert(table, content)
    }

    /**
     * Every upsert in this class calls this first to choose between update and insert.
     */
    fun isExitsByName(type: String): Boolean {
        return if (dbHelperP == null) {
            false
        } else dbHelperP!!.isExistsByField("my_private_info",
                "my_private_info_type",type)
    }

    /**
     * The database read happens inside map when the Flowable is subscribed to, so the caller's
     * subscribeOn decides which thread runs it.
     */
    fun loadSignatureInfo(): Flowable<String> = Flowable.just("start-load singnature")
            .map {
                loadSignatureValue(this@PrivacyInfoManager, it)
            }

    /**
     * The int is stored through ContentValues and read back as text by getLockMode, then copied to
     * AccountManager.lockMode.
     */
    fun setLockMode(lockMode: Int) {
        val values = ContentValues()
        values.put("my_private_info_type", "appLock")
        values.put("my_private_info_typevalue", lockMode)
        if (isExitsByName("appLock")) {
            update("my_private_info", values,
                    "my_private_info_type=?", arrayOf("appLock"))
        } else {
            insert("my_private_info", values)
        }
        (AccountManager.instance).lockMode = lockMode

    }

    /**
     * Generic string upsert; only the id_no key is also forwarded to AccountManager.
     */
    fun setOtherPrivacy(value: String, key: String) {
        val values = ContentValues()
        values.put("my_private_info_type", key)
        values.put("my_private_info_typevalue", value)
        if (isExitsByName(key)) {
            update("my_private_info", values, "my_private_info_type=?", arrayOf(key))
        } else {
            insert("my_private_info", values)
        }

        if ("id_no" == key) {
            (AccountManager.instance).setIDNO(value)
        }
    }

    /**
     * Stores the decimal text through the String overload, then mirrors the four counters. These
     * keys must match the ones getPrivacyConfig reads, including the spelling
     * remoute_destroy_count.
     */
    fun setOtherPrivacy(value: Long, key: String) {
        setOtherPrivacy(value.toString() + "", key)
        if ("no_shot_count" == key) {
            (AccountManager.instance).noShotCount = value
        } else if ("remoute_destroy_count" == key) {
            (AccountManager.instance).remoteDestroyCount = value
        } else if ("unstable_count" == key) {
            (AccountManager.instance).unstableCount = value
        } else if ("sip_count" == key) {
            (AccountManager.instance).sipCount = value
        }
    }

    /**
     * A null code is written as a null column value and copied to AccountManager as null.
     */
    fun setPatternUnlockCode(code: String?) {
        val values = ContentValues()
        values.put("my_private_info_type", "appLockPattern")
        values.put("my_private_info_typevalue", code)
        if (isExitsByName("appLockPattern")) {
            update("my_private_info", values,
                    "my_private_info_type=?", arrayOf("appLockPattern"))
        } else {
            insert("my_private_info", values)
        }
        (AccountManager.instance).patternUnlockCode = code
    }

    /**
     * Writes the text "true" or "false", which is the exact form getPrivacySwitch accepts. Keys
     * with no branch below, such as touch_id and autoScanABKey, are only written to the table.
     */
    fun setPrivacySwitch(b: Boolean, typeValue: String) {
        val values = ContentValues()
        values.put("my_private_info_type", typeValue)
        values.put("my_private_info_typevalue", b.toString() + "")
        if (isExitsByName(typeValue)) {
            update("my_private_info", values,
                    "my_private_info_type=?", arrayOf(typeValue))
        } else {
            insert("my_private_info", values)
        }
        if ("sendRecvReadReceipts" == typeValue) {
            (AccountManager.instance).privacyRecvAndReadSwitch = b
            Log.d(TAG, "PrivacyRecvAndReadSwitch :" + (AccountManager.instance).privacyRecvAndReadSwitch)
        } else if ("sendDestroyReceipts" == typeValue) {
            (AccountManager.instance).privacyDestroySwitch = b
            Log.d(TAG, "PrivacyDestroySwitch :" + (AccountManager.instance).privacyDestroySwitch)
        } else if ("showReceiptsLabel" == typeValue) {
            (AccountManager.instance).privacyShowSwitch = b
            Log.d(TAG, "PrivacyShowSwitch :" + (AccountManager.instance).privacyShowSwitch)
        } else if ("phonesearch" == typeValue) {
            (AccountManager.instance).privacySearchPhoneNum = b
            Log.d(TAG, "PrivacySearchPhoneNum :" + AccountManager.instance.searchPhoneNum)
        } else if ("akeyidsearch" == typeValue) {
            (AccountManager.instance).privacySearchAsimId = b
            Log.d(TAG, "PrivacySearchAsimId :" + AccountManager.instance.searchAsimId)
        } else if ("pushsoundswitch" == typeValue) {
            (AccountManager.instance).privacyMessageNoticeVoice = b
            Log.d(TAG, "PrivacyMessageNoticeVoice :" + (AccountManager.instance).privacyMessageNoticeVoiceSwitch)
        } else if ("securityModeAutoClose" == typeValue) {
            AccountManager.instance.isSecurityAutoClose = b
            Log.d(TAG, "SecurityAutoClose :" + (AccountManager.instance).isSecurityAutoClose)
        } else if ("public_switch" == typeValue) {
            AccountManager.instance.publicSwitch = b
        }

    }

    /**
     * Persists the flag under secModeSwitchHidden and copies it to
     * AccountManager.secModeSwitchHide.
     */
    fun setSecModeSwitchHidden(b: Boolean) {
        val values = ContentValues()
        values.put("my_private_info_typevalue", b.toString() + "")
        values.put("my_private_info_type", "secModeSwitchHidden")
        if (isExitsByName("secModeSwitchHidden")) {
            update("my_private_info", values,
                    "my_private_info_type=?", arrayOf("secModeSwitchHidden"))
        } else {
            insert("my_private_info", values)
        }
        AccountManager.instance.secModeSwitchHide = b
    }

    /**
     * The log shows the helper's return value: the result of update when the row exists, the
     * result of insert when it doesn't, or 0 when there is no helper.
     */
    fun setSecurityPhone(securityPhone: String?) {
        val values = ContentValues()
        values.put("my_private_info_type", "securityphone")
        values.put("my_private_info_typevalue", securityPhone)
        if (isExitsByName("securityphone")) {
            val r = update("my_private_info", values, "my_private_info_type=?",
                    arrayOf("securityphone"))
            Log.i(TAG, "update security phone:$securityPhone,ret:$r")
        } else {
            val r = insert("my_private_info", values)
            Log.i(TAG, "insert security phone:$securityPhone,ret:$r")
        }
        UserManager.getInstance().userMe.securityPhone = securityPhone
    }

    /**
     * Changes only the in-memory cache; it is neither persisted nor marked as loaded.
     */
    fun setSignatureInfo(b: String) {
        signatureInfo = b
    }

    /**
     * Returns 0 without a helper; otherwise returns the helper's update result.
     */
    fun update(table: String, values: ContentValues,
               whereClause: String, whereArgs: Array<String>): Int {
        return if (dbHelperP == null) {
            0
        } else dbHelperP!!.update(table, values, whereClause, whereArgs)
    }

    /**
     * Updates the in-memory flag before persisting it, so readers see the new value even if no
     * helper is available.
     */
    fun updateClosePushWhenDeskTopActive(close: Boolean) {
        AccountManager.instance.closePushWhenDesktopActive = close
        val type = "close_push_when_desktop_active"
        updatePrivacyToDB(type, close.toString())

    }

    /**
     * Same upsert as the setters above, but with no AccountManager mirroring.
     */
    fun updatePrivacyToDB(key: String, value: String) {
        val values = ContentValues()
        values.put("my_private_info_type", key)
        values.put("my_private_info_typevalue", value)
        if (isExitsByName(key)) {
            update("my_private_info", values, "my_private_info_type=?", arrayOf(key))

        } else {
            insert("my_private_info", values)

        }
    }

    /**
     * A null list clears the cache. When write is false, the change stays in memory only. Writing
     * after a null list stores "", which loadSignatureValue later reads as a found row and marks
     * the signature as loaded.
     */
    fun updateSignatureInfo(write: Boolean, siginfos: Akeychat.SignatureInfos?) {
        if (siginfos == null) {
            signatureInfo = ""
        } else {
            signatureInfo = Base64Codec.encodeBytes(siginfos.toByteArray())
        }
        if (write) {
            updatePrivacyToDB("8F4B1BA73EF2DE06", signatureInfo)
        }
    }

    /**
     * Memory first, then the table, in the same text form that getPrivacyConfig parses back.
     */
    fun updateUserVisibleDay(day: Int) {
        AccountManager.instance.userVisibleDay = day
        val type = "private_info_user_visible_day"
        updatePrivacyToDB(type, day.toString())
    }

    /**
     * Stored as "true" or "false", which getPrivacyConfig reads back with parseBoolean.
     */
    fun updateUserVisibleDayForMiyun(fromMiyun: Boolean) {
        AccountManager.instance.userVisibleForMiyun = fromMiyun
        val type = "private_info_user_visible_day_used_for_miyun"
        updatePrivacyToDB(type, fromMiyun.toString())
    }

    /**
     * Backed by userLevel, which holds the NO_OFFICIAL_POST name until getPrivacyConfig reads a
     * pri_info_user_level row. The setter changes memory only.
     */
    var level61Suo: String
        get() = userLevel
        set(level61Suo) {
            userLevel = level61Suo
        }
}
