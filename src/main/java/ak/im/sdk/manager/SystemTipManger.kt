/*
 * Fetches the system fraud tip from the server, caches it per username in MMKV and in memory, and
 * announces it on the event bus. querySystemFraudTip reads the cached record first so that it can
 * send that record's update_time, which lets the server know how current the copy is. The reply is
 * stored on a computation thread before the subscriber posts a SystemFraudTipEvent. One lazily
 * created instance serves every caller, and SystemTipHolder also reaches it.
 */
package ak.im.sdk.manager

import ak.im.module.SystemFraudTipData
import ak.im.uitls.GsonUtil
import im.utils.EventBusUtils
import im.utils.Log
import android.annotation.SuppressLint
import api.ApiProvider
import app.event.SystemFraudTipEvent
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class SystemTipManger private constructor(){
    /*
    * query system fraud tip from server, starting from the locally cached update time
    * */
    @SuppressLint("CheckResult")
    fun querySystemFraudTip(){
        val  username = AppConfigManager.getInstance().username
        val gson = GsonUtil.akGson()
        // The cached record may be null, for example on the first run, and the request then sends
        // an update time of 0.
        val  local =  gson.fromJson(AppConfigManager.getInstance().mmkv.getString("FRAUD:$username",""),SystemFraudTipData::class.java)
        val   provider = ApiProvider(AppConfigManager.getInstance().ossBaseURL, false, false).getAKAPI(10)
        var language =  Locale.getDefault().language
        Log.i("SystemTipManger","the language:$language")
        // Any language code that starts with zh, in any case (zh or ZH), becomes zh-CN; every
        // other code, such as fr, becomes en-US.
        language = if (language.startsWith("zh", true)){
            "zh-CN"
        }else{
            "en-US"
        }
        provider
                .getSystemFraudTip(hashMapOf(Pair("product_type","luobo"),Pair("server_id",EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseID)
                        ,Pair("language",language),Pair("update_time",local?.update_time ?: 0UL)))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map {
                    Log.i("SystemTipManger","RETURN CODE:${it.returnCode}"+"thread:${Thread.currentThread().name}")
                    // Only a return code of 0 replaces the in-memory tip and the cached JSON, so a
                    // failed reply keeps the earlier tip.
                    if (it.returnCode == 0){
                        fraudTip = it
                        AppConfigManager.getInstance().mmkv.putString("FRAUD:$username",GsonUtil.akGson().toJson(fraudTip))
                    }
                    it
                }
                .subscribe({
                    // The event carries the stored field, not the raw reply, so listeners get the
                    // record that was just cached in the map step.
                    if (it.returnCode == 0){
                        //notify to update
                        fraudTip?.let{
                            EventBusUtils.sendEvent(SystemFraudTipEvent(it))
                        }
                    }
                },{
                    Log.e("SystemTipManger","ERR:${it.printStackTrace()}")
                })
    }



    companion object {
        val instance: SystemTipManger by lazy {
            SystemTipMangerHolder.INSTANCE
        }
    }
    /* 当前系统反诈骗提示信息 */
    private var fraudTip:SystemFraudTipData? = null

    private object SystemTipMangerHolder {
        val INSTANCE = SystemTipManger()
    }

    /** The same instance, under the name the session screen uses. */
    object SystemTipHolder {
        @JvmStatic
        fun getInstance(): SystemTipManger = instance
    }

}
