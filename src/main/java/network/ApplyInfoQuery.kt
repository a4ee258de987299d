/*
 * Builds the feedback URL from the configured base URL, then on an io thread posts the form with
 * an OkHttp client set up with the access token and with whether that base URL needs certificate
 * checking, and parses the reply as JSON. The result comes back on the main thread, where
 * return_code 0 counts as success and anything else shows the server's description or a default
 * failure text.
 */
package network

import ak.im.FeedBackActivity
import ak.im.R
import ak.im.sdk.manager.AppConfigManager
import im.utils.AkeyChatUtils
import im.utils.HttpURLTools
import im.utils.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * Hands the user's feedback text with the address of the log uploaded for it to the app server
 * (form post "app/feedback": content, logurl). On success the screen clears its input; the
 * screen's progress dialog closes either way.
 */
class ApplyInfoQuery(private val activity: FeedBackActivity) {

    fun queryApplyInfo(content: String, logUrl: String) {
        val base = AppConfigManager.getInstance().baseURL
        val url = (if (base.endsWith("/")) base else "$base/") + "app/feedback"
        Observable.fromCallable {
            val client = HttpURLTools.getOkHttpClientBuilder(url, AppConfigManager.getInstance().accessToken,
                false, AkeyChatUtils.isNeedVerifyCertificate(base)).build()
            val body = FormBody.Builder().add("content", content).add("logurl", logUrl).build()
            client.newCall(Request.Builder().url(url).post(body).build()).execute().use {
                // An empty body parses as {}, whose missing return_code reads -1 and takes the
                // failure branch; a body that is not JSON throws and reaches the error handler.
                JSONObject(it.body()?.string() ?: "{}")
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
            activity.iBaseActivity.dismissPGDialog()
            if (result.optInt("return_code", -1) == 0) {
                activity.clear(activity.getString(R.string.submit_success))
            } else {
                activity.iBaseActivity.showToast(result.optString("description", activity.getString(R.string.submit_failed)))
            }
        }, { e ->
            Log.w(TAG, "feedback failed:" + e.message)
            activity.iBaseActivity.dismissPGDialog()
            activity.iBaseActivity.showToast(activity.getString(R.string.submit_failed))
        })
    }

    companion object {
        private const val TAG = "ApplyInfoQuery"
    }
}
