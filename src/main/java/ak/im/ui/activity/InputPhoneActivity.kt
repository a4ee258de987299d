package ak.im.ui.activity

import ak.event.FindBoxFailedEvent
import ak.im.module.AKHttpException
import ak.im.module.RequestSignUpResult
import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_input_phone.*
import kotlin.jvm.internal.Ref
import app.net.NetworkUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import app.ids.LayoutRes
import res.StringRes
import app.util.ViewUtils
import watcher.ClearTextWatcher
import java.util.concurrent.TimeUnit

class InputPhoneActivity : BaseInputActivity() {

    companion object

    /**
     * Built on the first showPrivacyPopupwindow call and reused by every later call.
     */
    var privacyPopupwindow: PopupWindow? = null
    var retryTimes = 0

    /**
     * Sends resource messages through hintError so that both kinds of error share one display
     * path.
     */
    override fun showErrorResource(resId: Int) {
        hintError(getString(resId))
    }

    /**
     * A non-empty message also closes the soft keyboard; an empty string still sets the text and
     * makes the hint view visible, with no text in it.
     */
    override fun hintError(str: String) {
        if (str.isNotEmpty())
            iBaseActivity.closeInput()
        val targetV: TextView? = hintTV
        if (targetV != null) {
            targetV.text = str
            visible(targetV)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 25 is treated as the country picker's result; it is used only when the
        // result is RESULT_OK and has data.
        if (resultCode == Activity.RESULT_OK && requestCode == 25) {
            if (data != null) {
                val countryCode = data.getStringExtra("countryNumber")
                // Stores the chosen code globally first, because updateCountryCode reads it back
                // from AppConfigManager.
                AppConfigManager.getInstance().countryCode = countryCode
                updateCountryCode()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_input_phone)
        // A non-empty register_phone extra only prefills the input; otherwise the button is
        // relabelled, the input takes the phone extra, and the back title is cleared.
        if (!intent.getStringExtra("register_phone").isNullOrEmpty()) {
            accountInput.setText(intent.getStringExtra("register_phone"))
        } else {
            nextStep.text = getString(StringRes.get_verify_code)
            val phone = intent.getStringExtra("phone")
            accountInput.setText(phone)
            tv_title_back.text = ""
        }
        // Must run after setContentView, because it binds the views and sets currentCountryCode,
        // which the text watcher reads.
        refreshView()
        // One intent is shared by both links, and each click overwrites its purpose extra before
        // the activity is started.
        if (isSignUpMode()) {
            val webIntent = Intent(this, WebViewActivity::class.java)
            visible(ll_login_policy)
            tv_policy.setOnClickListener {
                webIntent.putExtra("purpose", "62c151646774c20e")
                startActivity(webIntent)
            }
            tv_privacy.setOnClickListener {
                webIntent.putExtra("purpose", "234fr56gce5gc5t5")
                startActivity(webIntent)
            }
        } else {
            gone(ll_login_policy)
        }
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    /**
     * Set only by updateCountryCode; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentCountryCode: String
    override fun onResume() {
        super.onResume()
        // In sign-up mode the consent box is unchecked on every resume, so the user must agree
        // again after coming back.
        if (isSignUpMode()) {
            check_privacy.isChecked = false
        }
        hintError("")
    }

    @SuppressLint("CheckResult")
    private fun refreshView() {
        gone(hintTV)

        updateCountryCode();
        countryCodeTV.setOnClickListener {
            AkeyChatUtils.startSelectCountry(this)
        }
        accountInput.addTextChangedListener(ClearTextWatcher(accountInput))
        // For a China code, the input counts as filled only once spaces are removed, so "   "
        // disables the button; for other codes, any non-empty text, even only spaces, enables it.
        accountInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (AkeyChatUtils.isChina(currentCountryCode)) {
                    s?.let { nextStep.isEnabled = it.toString().replace(" ", "").isNotEmpty() }
                } else {
                    if (s.isNullOrEmpty()) {
                        nextStep.isEnabled = false
                    } else {
                        nextStep.isEnabled = true;
                    }
                }
                hintError("")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }
        )
        nextStep.setOnClickListener {
            toDo()
        }
        // Editor actions are throttled by the default click response time, so repeated IME presses
        // inside that window trigger one click; only IME_ACTION_NEXT is forwarded.
        addDisposable(RxTextView.editorActionEvents(accountInput)
            .throttleFirst(iBaseActivity.defaultClickEventResponseTime(), TimeUnit.MILLISECONDS)
            .subscribe {
                if (it.actionId() == EditorInfo.IME_ACTION_NEXT) {
                    nextStep.performClick()
                }
            })
    }

    private fun updateCountryCode() {
        currentCountryCode = AppConfigManager.getInstance().countryCode
        // Shows the code with a plus sign, so "86" is displayed as "+86".
        countryCodeTV!!.text = "+$currentCountryCode"
    }

    fun queryEnterpriseFail(msg: String) {
        iBaseActivity.showAlertDialog(msg){
            iBaseActivity.dismissAlertDialog()
        }
    }

    /**
     * The view is inflated on each call but used only when the popup is first built;
     * ColorDrawable(0) gives it a transparent background.
     */
    fun showPrivacyPopupwindow() {
        val inflate =
            View.inflate(this, LayoutRes.popuwindow_privacy_layout, RelativeLayout(this))
        if (privacyPopupwindow == null) {
            privacyPopupwindow = PopupWindow(inflate, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            privacyPopupwindow?.isTouchable = true
            privacyPopupwindow?.setBackgroundDrawable(ColorDrawable(0))
        }
        // Anchored below the consent checkbox and shifted 46dp to the left, then closed on the UI
        // thread after a 2-second background sleep.
        privacyPopupwindow?.showAsDropDown(check_privacy,-ViewUtils.dp2px(46f,this), 0, Gravity.START)
        doAsync {
            Thread.sleep(2000)
            uiThread {
                privacyPopupwindow?.dismiss()
            }
        }
    }

    /**
     * Checks run in order: empty input, then an 11-digit length rule for China, then consent in
     * sign-up mode. For example, " 138 0013 8000 " becomes "13800138000", whose length of 11
     * passes.
     */
    @SuppressLint("CheckResult")
    fun toDo() {
        hintError("")
        var phoneNumber = accountInput.text.toString().trim()
        phoneNumber = phoneNumber.replace(" ", "")
        if (phoneNumber.isEmpty()) {
            //手机号不能为空
            showErrorResource(StringRes.phone_should_not_be_null)
            return
        }
        val countryNumber = AppConfigManager.getInstance().countryCode
        if (AkeyChatUtils.isChina(countryNumber) && phoneNumber.length != 11) {
            //电话号码格式错误
            showErrorResource(StringRes.illegal_phone_number)
            return
        }

        if (isSignUpMode() && !check_privacy.isChecked) {
            //需要您同意隐私协议
            showPrivacyPopupwindow()
            return
        }
        val fullPhoneNumber = AkeyChatUtils.getWholePhone(countryNumber, phoneNumber)
        // Disabled while the request is pending; both the success and the error callbacks enable
        // it again.
        nextStep.isEnabled = false
        val isCancelTimer = Ref.BooleanRef()
        iBaseActivity.showPGDialog(null,getString(StringRes.querying_pls_wait))
        var serverID = AppConfigManager.getInstance().serverId
        serverID.isNullOrEmpty()
        // An error code of -1 from the discovery call is the case in which the returned server is
        // saved before the phone request is sent.
        AKCDiscoverManager.getInstance().getServer(serverID, 2, {
            if (it.error.code == -1) {
                AppConfigManager.getInstance().setAndSaveServerInfo(it.server)
            }
            // Sign-up mode asks for a request id before signing up; otherwise a reset-password SMS
            // code is requested. Either way the work runs on io and the results arrive on the main
            // thread.
            val callBack = if (isSignUpMode()) AppConfigManager.getInstance().getRequestIdBeforeSign(fullPhoneNumber, 0)
            else
                AppConfigManager.getInstance().getRequestAndSMSCodeForResetPwd(fullPhoneNumber, 0)
            callBack.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    isCancelTimer.element = true
                    retryTimes = 0
                    iBaseActivity.dismissPGDialog()
                    nextStep.isEnabled = true

                    iBaseActivity.closeInput()
                    if (result is RequestSignUpResult) {
                        val registerResult = result

                        // On returnCode 0, the full number and the result are stored globally for
                        // the next screen, which depends on whether the SMS service is supported.
                        if (registerResult.returnCode == 0) {
                            registerResult.phone = fullPhoneNumber
                            AppConfigManager.getInstance().reqSignUpResult = result
                            if (AppConfigManager.isSupportSmsService()) {
                                AkeyChatUtils.startInputSMSCodeActivity(iBaseActivity, mPurpose)
                            } else {
                                AkeyChatUtils.startInputPasswordActivity(iBaseActivity, mPurpose)
                            }
                        } else if (registerResult.description == "sign_up_user_exist") {
                            //用户已经存在
                            showErrorResource(StringRes.message_existed_username)
                        } else {
                            //提示错误信息
                            hintError(registerResult.description)
                        }
                    } else {
                        //重置密码
                        handleResetPwdResult(result as ResetPwdData)
                    }
                }, { t ->
                    isCancelTimer.element = true
                    nextStep.isEnabled = true
                    t.printStackTrace()
                    // A FindBoxFailedEvent never triggers a retry: type -1 opens the box
                    // activation screen with the server's isScan flag, and any other type shows
                    // its error text.
                    if (t is FindBoxFailedEvent) {
                        iBaseActivity.dismissPGDialog()
                        if (t.type == -1) {
                            val intent = Intent(this, BoxTalkActivitedActivity::class.java)
                            intent.putExtra("isScan", AppConfigManager.getInstance().server.isScan)
                            startActivity(intent)
                        } else {
                            iBaseActivity.showAlertDialog(t.error){
                                iBaseActivity.dismissAlertDialog()
                            }
                        }

                        return@subscribe
                    }
                    if (NetworkUtils.isNetWorkAvailableInPhysical() && retryTimes < 3) {
                        Log.i("InputPhoneActivity", "toDo() times is $retryTimes")
                        retryTimes += 1
                        AKCDiscoverManager.getInstance().getServer(serverID, 1, {
                            toDo()
                        }, true)

                    } else {
                        retryTimes = 0
                        iBaseActivity.dismissPGDialog()
                        // Certificate failures get their own alert; every other error goes to
                        // handleRequestError.
                        if (AkeyChatUtils.IsOrContainCertificateException(t)) {
                            iBaseActivity.showAlertDialog(getString(StringRes.certificate_verify_failed)){
                                iBaseActivity.dismissAlertDialog()
                            }
                        } else {
                            handleRequestError(t)
                        }
                    }
                })
        })
    }

    /**
     * Shows the message of an AKHttpException as it is, and a generic network error for any other
     * throwable, after closing the keyboard and enabling the button again.
     */
    private fun handleRequestError(t: Throwable) {
        iBaseActivity.closeInput()
        nextStep.isEnabled = true
        when (t) {
            is AKHttpException ->
                hintError(t.message!!)
            else -> showErrorResource(StringRes.net_err_op_failed)

        }
    }
}
