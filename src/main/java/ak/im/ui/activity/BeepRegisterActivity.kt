/*
 * Drives a phone sign-up screen where the user picks a server, requests an SMS code for a phone
 * number, then submits that code. A get-code tap validates the number, runs server discovery
 * followed by a sign-up request, and stores the result in AppConfigManager. When SMS service is
 * supported, it also starts a 60-second countdown on the get-code button. A continue tap sends the
 * typed code with the stored request id and opens the data-input screen when the server accepts
 * it. Server details are reloaded on every resume, and the three Rx subscriptions are disposed in
 * onDestroy.
 */
package ak.im.ui.activity

import ak.im.BeepInputDataActivity
import ak.im.BeepSettingActivity
import ak.im.module.RequestSignUpResult
import ak.im.module.Server
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.RoundImgView
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import app.event.LoginType
import app.event.UserInputEvent

import app.ids.ColorRes
import app.ids.DrawableRes
import app.ids.LayoutRes
import res.StringRes
import app.ids.ViewIds

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.reactivestreams.Publisher

import java.util.concurrent.TimeUnit

class BeepRegisterActivity : SlideBaseActivity() {
    /**
     * Name of the enterprise currently drawn in the server area; refreshServerInfo redraws the
     * logo and label only when the configured server's name differs from this.
     */
    private var enterpriseName: String = ""

    companion object

    /**
     * Incremented only in showPhoneNetError and passed to getRequestIdBeforeSign on every later
     * sign-up request, so it counts failed requests on this screen.
     */
    var smsSendCount: Int = 0
    /**
     * Set by refreshServerInfo; while false, both network actions stop early and show the "choose
     * a server" message instead.
     */
    var hasServer: Boolean = false
    private var countdownDisposable: Disposable? = null
    private var verifyDisposable: Disposable? = null
    private var signUpDisposable: Disposable? = null
    /**
     * Seconds left before the get-code button is re-enabled; shared between the io thread that
     * decrements it and the main thread that displays it.
     */
    private var countdown: Int = 60

    /**
     * getValidPhone returns an empty string after writing its own error text, so an invalid number
     * sends nothing.
     */
    private fun onGetCodeClicked(view: View) {
        val wholePhone = getValidPhone()
        if (wholePhone.isNotEmpty()) {
            signUpWithPhone(wholePhone)
        }
    }

    /**
     * The phone is only validated here; verifySmsCode identifies the request by the reqId that
     * signUpWithPhone stored, not by the number.
     */
    private fun onSignContinueClicked(v: View) {
        val wholePhone = getValidPhone()
        val smsCode = findViewById<ClearEditText>(ViewIds.codeInput).text.toString().trim()
        if (wholePhone.isNotEmpty() && smsCode.isNotEmpty()) {
            verifySmsCode(smsCode)
        }
    }

    private fun onHasAccountClicked(v: View) {
        finish()
    }

    private fun openPolicy(intent: Intent, v: View) {
        intent.putExtra("purpose", "62c151646774c20e")
        startActivity(intent)
    }

    private fun openPrivacy(intent: Intent, v: View) {
        intent.putExtra("purpose", "234fr56gce5gc5t5")
        startActivity(intent)
    }

    private fun openSettings(v: View) {
        startActivity(Intent(this, BeepSettingActivity::class.java))
    }

    private fun chooseEnterprise(view: View) {
        AkeyChatUtils.startChooseEnterpriseActivity(this, "scan_server")
    }

    private fun startCountdown() {
        countdown = 60
        findViewById<TextView>(ViewIds.get_code).isEnabled = false
        // The interval fires immediately and then each second; the map sleeps one second before
        // decrementing, so the label first reads 59 about a second after the tap.
        countdownDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map {
                Thread.sleep(1000L)
                countdown--
                countdown
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // At zero the label and button are restored and stopCountdown disposes this
                // subscription, ending the timer.
                if (it == 0) {
                    findViewById<TextView>(ViewIds.get_code).let { getCodeV ->
                        getCodeV.text = getString(StringRes.get_verify_code)
                        getCodeV.isEnabled = true
                        stopCountdown()
                    }
                } else {
                    // Shows the remaining seconds, for example 45, through the get_sms_again
                    // format string.
                    findViewById<TextView>(ViewIds.get_code).text = getString(StringRes.get_sms_again, it)
                }
            }
    }

    private fun refreshServerInfo() {
        val server = AppConfigManager.getInstance().server
        val serverId = AppConfigManager.getInstance().serverId
        // A server counts as chosen only when the server object exists and its id is non-empty.
        hasServer = server != null && serverId != null && serverId.isNotEmpty()
        // Skipping the redraw when the name is unchanged avoids reloading the logo on every
        // resume.
        if (hasServer && server != null && server.enterpriseName != this.enterpriseName) {
            GlideImageManager.getInstance()
                .displayImage(server.enterpriseLogo, DrawableRes.ic_default_server, findViewById<RoundImgView>(ViewIds.server_name_img))
            // The label prefers the userInput saved by the UserInputEvent handler and falls back
            // to the enterprise id when it is null or empty.
            findViewById<TextView>(ViewIds.server_name_txt).text = if (AppConfigManager.getInstance().server.userInput.isNullOrEmpty()) {
                server.enterpriseId
            } else {
                AppConfigManager.getInstance().server.userInput
            }
            this.enterpriseName = server.enterpriseName
        }
    }

    private fun initView() {
        findViewById<TextView>(ViewIds.beep_set_btn).setOnClickListener(this::openSettings)
        findViewById<RelativeLayout>(ViewIds.beep_choose_server_layout).setOnClickListener(this::chooseEnterprise)
        findViewById<TextView>(ViewIds.get_code).setOnClickListener(this::onGetCodeClicked)
        findViewById<TextView>(ViewIds.sign_continue).setOnClickListener(::onSignContinueClicked)
        // One watcher serves both inputs and enables continue only when neither raw field is
        // empty; whitespace-only text enables it, but onSignContinueClicked trims and then does
        // nothing.
        val txtW = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    val phoneString = findViewById<ClearEditText>(ViewIds.accountInput).text.toString()
                    val codeString = findViewById<ClearEditText>(ViewIds.codeInput).text.toString()
                    val continueView = findViewById<TextView>(ViewIds.sign_continue)
                    continueView.isEnabled = phoneString.isNotEmpty() && codeString.isNotEmpty()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
        findViewById<ClearEditText>(ViewIds.accountInput).addTextChangedListener(txtW)
        findViewById<ClearEditText>(ViewIds.codeInput).addTextChangedListener(txtW)
        findViewById<TextView>(ViewIds.has_account).setOnClickListener(this::onHasAccountClicked)
        // Both links share this Intent, and each click overwrites its purpose extra before
        // starting the web view.
        val intent = Intent(this, WebViewActivity::class.java)
        findViewById<TextView>(ViewIds.tv_policy).setOnClickListener { openPolicy(intent, it) }
        findViewById<TextView>(ViewIds.tv_privacy).setOnClickListener { openPrivacy(intent, it) }
    }

    /**
     * Disposing first stops any running timer, so a restart does not leave two timers decrementing
     * the same countdown field.
     */
    private fun stopCountdown() {
        countdownDisposable?.dispose()
        findViewById<TextView>(ViewIds.get_code).let { getCodeV ->
            getCodeV.text = getString(StringRes.get_verify_code)
            getCodeV.isEnabled = true
        }
    }

    @SuppressLint("CheckResult")
    private fun verifySmsCode(smsCode: String) {
        if (!hasServer) {
            findViewById<TextView>(ViewIds.error_code).text = getString(StringRes.pls_choose_a_server)
            return
        }
        findViewById<TextView>(ViewIds.error_code).text = ""
        findViewById<View>(ViewIds.errorCode).setBackgroundResource(ColorRes.gray_d8)
        iBaseActivity.showPGDialog(StringRes.please_wait)
        // This relies on signUpWithPhone having stored a successful sign-up result; the code is
        // checked against that request id.
        val requestSignUpId = AppConfigManager.getInstance().reqSignUpResult.reqId
        verifyDisposable = AppConfigManager.getInstance().verifySMSCodeForSignUp(requestSignUpId, smsCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                iBaseActivity.dismissPGDialog()
                findViewById<TextView>(ViewIds.sign_continue).isEnabled = true
                // A returnCode of 0 means the code was accepted; any other code shows the server's
                // description and turns the underline red.
                if (it.returnCode == 0) {
                    Log.d("BeepRegisterActivity", "check code success")
                    startActivity(Intent(this, BeepInputDataActivity::class.java))
                } else {
                    findViewById<TextView>(ViewIds.error_code).text = it.description
                    findViewById<View>(ViewIds.errorCode).setBackgroundResource(ColorRes.red_f4)
                }
            }, {
                // A network failure re-enables continue and shows a generic failure message.
                iBaseActivity.dismissPGDialog()
                findViewById<TextView>(ViewIds.sign_continue).isEnabled = true
                findViewById<TextView>(ViewIds.error_code).text = getString(StringRes.net_err_op_failed)
                findViewById<View>(ViewIds.errorCode).setBackgroundResource(ColorRes.red_f4)
            })
    }

    //获取规范化电话号码
    private fun getValidPhone(): String {
        findViewById<TextView>(ViewIds.error_code_phone).text = ""
        // Spaces are removed before checking, so "138 0013 8000" becomes "13800138000", which has
        // 11 characters and passes the China length check.
        val phone = findViewById<ClearEditText>(ViewIds.accountInput).text.toString().trim().replace(" ", "")
        if (phone.isEmpty()) {
            findViewById<TextView>(ViewIds.error_code_phone).text = getString(StringRes.phone_should_not_be_null)
            return ""
        }
        val countryCode = AppConfigManager.getInstance().countryCode
        // Length is enforced only for the China country code; for other codes any non-empty number
        // is accepted.
        if (AkeyChatUtils.isChina(countryCode) && phone.length != 11) {
            findViewById<TextView>(ViewIds.error_code_phone).text = getString(StringRes.illegal_phone_number)
            return ""
        }
        return AkeyChatUtils.getWholePhone(countryCode, phone)
    }

    @SuppressLint("CheckResult")
    private fun signUpWithPhone(wholePhone: String) {
        if (!hasServer) {
            findViewById<TextView>(ViewIds.error_code_phone).text = getString(StringRes.pls_choose_a_server)
            return
        }
        iBaseActivity.showPGDialog(StringRes.please_wait)
        findViewById<TextView>(ViewIds.error_code_phone).text = ""
        findViewById<View>(ViewIds.errorPhone).setBackgroundResource(ColorRes.gray_d8)
        // Discovery of the chosen server runs first and is converted to a Flowable keeping the
        // latest value; each discovered server then triggers the sign-up request, and both run on
        // the io scheduler.
        signUpDisposable = AppConfigManager.getInstance().startDiscover(AppConfigManager.getInstance().serverId, true, true)
            .toFlowable(BackpressureStrategy.LATEST)
            .flatMap { requestSignUpId(wholePhone, this, it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ requestSignUpResult ->
                iBaseActivity.dismissPGDialog()
                if (requestSignUpResult.returnCode == 0) {
                    // The full number is saved into the result before it is stored, and
                    // verifySmsCode later reads its reqId.
                    requestSignUpResult.phone = wholePhone
                    AppConfigManager.getInstance().reqSignUpResult = requestSignUpResult
                    if (AppConfigManager.isSupportSmsService()) {
                        // Stopping before starting resets the timer to 60 even when a previous
                        // countdown is still running.
                        stopCountdown()
                        startCountdown()
                        findViewById<TextView>(ViewIds.get_code).isEnabled = false
                    } else {
                        Log.d("BeepRegisterActivity", "dont support register")
                    }
                } else if ("sign_up_user_exist" == requestSignUpResult.description) {
                    findViewById<TextView>(ViewIds.error_code_phone).text = getString(StringRes.message_existed_username)
                    findViewById<View>(ViewIds.errorPhone).setBackgroundResource(ColorRes.red_f4)
                } else {
                    findViewById<TextView>(ViewIds.error_code_phone).text = requestSignUpResult.description
                    findViewById<View>(ViewIds.errorPhone).setBackgroundResource(ColorRes.red_f4)
                }
            }, {
                showPhoneNetError(this@BeepRegisterActivity, it)
            })
    }


    private fun showPhoneNetError(baseActivity: BeepRegisterActivity, t: Throwable) {
        // Each failure raises smsSendCount for the next request and re-enables get-code so the
        // user can retry.
        smsSendCount++
        baseActivity.iBaseActivity.dismissPGDialog()
        baseActivity.findViewById<TextView>(ViewIds.error_code_phone).text = baseActivity.getString(StringRes.net_err_op_failed)
        baseActivity.findViewById<View>(ViewIds.errorPhone).setBackgroundResource(ColorRes.red_f4)
        baseActivity.findViewById<TextView>(ViewIds.get_code).isEnabled = true
    }

    /**
     * Builds the sign-up request for the full number with the current failure count; the
     * discovered server passed in is not read.
     */
    private fun requestSignUpId(wholePhone: String, baseActivity: BeepRegisterActivity, t: Server): Publisher<RequestSignUpResult> {
        return AppConfigManager.getInstance().getRequestIdBeforeSign(wholePhone, baseActivity.smsSendCount)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_beep_register)
        // Registration here is matched by unregister in onDestroy, so the LoginType and
        // UserInputEvent handlers apply only while this screen exists.
        EventBusUtils.register(this)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
        // Disposing all three subscriptions keeps the timer and pending requests from updating
        // views after destruction.
        countdownDisposable?.dispose()
        verifyDisposable?.dispose()
        signUpDisposable?.dispose()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(tp: LoginType) {
        // Any LoginType event closes this screen.
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up a server chosen in the enterprise chooser or the
        // settings screen.
        refreshServerInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserInputEvent) {
        // Saves the input on the current server; refreshServerInfo shows it in the label only on a
        // resume where the enterprise name has changed.
        AppConfigManager.getInstance().server.userInput = event.input
    }
}
