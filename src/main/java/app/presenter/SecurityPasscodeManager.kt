/*
 * Handles turning the security passcode on and off, and checking it, through XMPP requests to the
 * server, using one process-wide instance. `openOrClosePassCode` shows a progress dialog and
 * returns a cold Observable. When subscribed, it either saves the hashed code on the working key,
 * or first verifies it with the blocking `checkASKeyDataIQ` and then resets the key to the default
 * passcode. UI feedback from background work is switched to the main thread through short
 * Observables. All subscriptions share one CompositeDisposable, which `onDestroy` clears.
 */
package app.presenter

import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.settings.SecuritySettingActivity
import im.utils.Log
import im.utils.StringUtils
import android.text.TextUtils
import app.ids.StringRes
import app.net.NetworkUtils
import app.crypto.Md5Util
import app.xmpp.iq.CheckASKeyDataIQ
import app.xmpp.iq.QueryUserAskeyDataStateIQ
import com.asim.protobuf.Akeychat
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.jivesoftware.smack.packet.Stanza

class SecurityPasscodeManager private constructor() {
    private val disposables = CompositeDisposable()

    /**
     * The holder object makes a single instance that the companion object exposes.
     */
    private object Holder {
        private val instance:SecurityPasscodeManager = SecurityPasscodeManager()

        fun getHolder(): SecurityPasscodeManager {
            return instance
        }
    }

    companion object {
        private val sInstance:SecurityPasscodeManager = SecurityPasscodeManager.Holder.getHolder()
        fun getInstance(): SecurityPasscodeManager {
            return sInstance
        }
    }
    /**
     * return 2 网络不可用
     * return -1 请求失败或服务器没有返回结果
     * 其他情况返回服务器的返回码，0 表示校验通过
     */
    fun checkASKeyDataIQ(iBase: IBaseActivity, operateType: Akeychat.SecurityOperate, codeHash: String) :Int {
        // No network returns 2 at once and posts a toast to the main thread.
        if (!NetworkUtils.isNetWorkAvailable()) {
            val showNetFailToast = Observable.just("change to main thread")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        iBase.showToast(StringRes.security_switch_fail_for_net_err)
                    }
            disposables.add(showNetFailToast)
          return 2
        }
        var result: Stanza?
        val request = CheckASKeyDataIQ(UserManager.getIQFromTo(), UserManager.getMyStrJid(),codeHash,operateType)
        try {
            // A synchronous send; any exception becomes -1.
            result = (XMPPConnectionManager.getInstance().sendIQDirectly(request))
        }catch (e: Exception) {
            return -1
        }

        // Any other reply type, or a reply without a response, falls through to -1.
        if (result is CheckASKeyDataIQ) {
            val serverRes = result.mResponse
            if (null != serverRes) {
                val responseCode = serverRes.result.returnCode
                // Falls back to a generic failure text when the server gives no description.
                val msg = if (TextUtils.isEmpty(serverRes.result.description)) iBase.getString(StringRes.setup_passcode_failed) else  serverRes.result.description
                Log.debug("ASKeyManger", serverRes.result.description + "," + serverRes.result.returnCode)
                val showDialog = Observable.just("change to main thread")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            showReturnCodeDialog(responseCode, iBase, msg, it)
                        }
                disposables.add(showDialog)
                // Returned at once, while the dialog is shown later on the main thread.
                return responseCode
            }
        }
        return -1
    }

    private fun showReturnCodeDialog(responseCode: Int, iBase: IBaseActivity, msg:String, it:String)
    {
        // Code 2 shows a toast, 1 is only logged, 3 shows a hint dialog; 0 and any other code show
        // nothing.
        when (responseCode) {
            2 -> iBase.showToast(msg)
            1 -> Log.w("ASKeyManger", "user passcode is not exist in server")
            3 -> iBase.showHintDialog(msg)
        }
    }

    /**
     * 返回操作结果的提示文字
     */
    fun openOrClosePassCode(iBase: IBaseActivity, isOpen: Boolean, code: String) : Observable<String>
    {
        // The progress dialog is shown on the calling thread as soon as this is called, before
        // anyone subscribes.
        val showWaitingToastId = if (isOpen) iBase.getString(StringRes.waiting_open_passcode) else iBase.getString(StringRes.waiting_close_passcode)
        iBase.showPGDialog(iBase.getString(StringRes.akey_status),showWaitingToastId ,false)
        // The body runs on the subscriber's thread and blocks on network calls, and it emits
        // exactly one string and then completes.
        return Observable.create { oe: ObservableEmitter<String> ->
            val ak = AKeyManager.getInstance().workingAKey
            val akName = ak.name
            val userMe = UserManager.getInstance().userMe
            var result: String= ""
            if (isOpen)
            {
                //如果开启密码 调用更新aKey 接口
                if (AKeyManager.getInstance().updateAskey(akName, Md5Util.MD5Encode(code), ak.type, "on")) {
                    if (userMe!=null)
                    {
                        userMe.passcodeSwitch = true
                        // The changed user is assigned back so that the manager stores the new
                        // switch state.
                        UserManager.getInstance().userMe = userMe
                    }
                    result = iBase.getString(StringRes.open_passcode_succ)
                }
                else
                {
                    result = iBase.getString(StringRes.open_passcode_fail_failedconnection)
                }
            } else {
                //如果关闭密码 先请求服务器校验，校验通过后再更新aKey
                val serverCheckCode = Akeychat.SecurityOperate.CloseSecurity
                val serverCheckStr = Md5Util.MD5Encode(code)
                // Closing goes ahead only on return code 0; any other code leaves `result` as "".
                val serverRes = checkASKeyDataIQ(iBase, serverCheckCode, serverCheckStr)
                if (serverRes == 0)
                {
                    // On close, the key is reset to the default passcode rather than cleared.
                    val defaultPasscode: String = StringUtils.getDefaultPasscode()
                    if (AKeyManager.getInstance().updateAskey(akName, defaultPasscode, ak.type, "off")) {
                        if (userMe!=null)
                        {
                            userMe.passcodeSwitch = false
                            UserManager.getInstance().userMe = userMe
                        }
                        // 关闭成功
                        result = iBase.getString(StringRes.close_passcode_succ)
                    }
                    else
                    {
                        result = iBase.getString(StringRes.close_passcode_network_err)
                    }
                }
            }
            oe.onNext(result)
            oe.onComplete()
        }
    }

    fun queryUserASKeyDataState(iBase: IBaseActivity, operateType: Akeychat.SecurityOperate, returnCode:Int, activity: SecuritySettingActivity?)
    {
        if (!NetworkUtils.isNetWorkAvailable())
        {
            // With no activity the generic network-failure toast is used, otherwise the
            // close-specific one.
            val toastId = if (activity == null) StringRes.security_switch_fail_for_net_err else StringRes.close_passcode_network_err
            iBase.showToast(toastId)
            return
        }
        val request = QueryUserAskeyDataStateIQ(UserManager.getIQFromTo(), operateType)
        val disposable = XMPPConnectionManager.getInstance().sendIQWithRx(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    if (it is QueryUserAskeyDataStateIQ) {
                        val response = it.mResponse
                        val serverCode = response?.result?.returnCode
                        //若为空，则认为失败
                        val serverStatus = if (response!=null) response.userstate else null
                        // A null response gives a null code, which counts as failure and shows a
                        // toast with a null description.
                        if (serverCode == 0) {
                            if (serverStatus == "available") {
                                // When an activity is given it opens the input view with fixed
                                // arguments; otherwise `returnCode` goes to `iBase`.
                                if (activity!=null)activity.showPasscodeInputView(42,256)
                                else iBase.showPasscodeInputView(returnCode)
                            } else if (serverStatus == "punishment") {
                                val showMsgId = response!!.result.description
                                iBase.showHintDialog(showMsgId)
                            } else {
                                val showMsgId = response?.result?.description
                                iBase.showToast(showMsgId)
                            }
                        } else {
                            Log.i("ASKeyManger", "queryUserASKeyDataState return code not equals 0")
                            val showMsgId = response?.result?.description
                            iBase.showToast(showMsgId)
                        }
                    } else {
                        Log.w("ASKeyManger", "stanza is not UserASKeyStateIQ")
                    }
                }, { e ->
                    Log.w("ASKeyManger", "queryUserASKeyDataState failed: " + e.message)
                })
        // Request errors are only logged, and the user sees nothing.
        disposables.add(disposable)

    }

    /**
     * Because the instance is shared, clearing here cancels pending work for every caller, while
     * the container stays usable for later calls.
     */
    fun onDestroy() {
        disposables.clear()
    }

}
