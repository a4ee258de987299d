/*
 * Second sign-up step, in which the user enters the SMS code sent to the phone given in the
 * "phone" extra. Submitting calls verifySMSCodeForSignUp with the reqId kept in
 * AppConfigManager.reqSignUpResult and, on return code 0, moves on to BoxTalkRegisterPwdActivity.
 * The resend button first looks up the server for serverId, then asks for a new request id, and
 * that result replaces reqSignUpResult for the next verification. A countdown held in
 * timerDisposable and countdownSeconds keeps the resend button disabled. It starts on creation and
 * again after each successful resend, and it is disposed in resetSmsButton and onDestroy.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import im.utils.AkeyChatUtils
import im.utils.Log
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import ak.im.R
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_boxtalk_input_code.*
import app.net.NetworkUtils
import java.util.concurrent.TimeUnit

class BoxTalkRegisteCodeActivity : SwipeBackActivity() {


    /**
     * Passed to getRequestIdBeforeSign on each resend; the value rises by one after each failed
     * request and stays the same after a successful one.
     */
    var smsSendCount = 0
    private var timerDisposable: Disposable? = null
    private var countdownSeconds = 60

    /**
     * Stops any running countdown before restoring the label and enabling the button. requestCode
     * calls this before startCountdown so that a resend does not leave the old timer running
     * beside the new one.
     */
    fun resetSmsButton() {
        timerDisposable?.dispose()
        obtainSMSCode.text = getString(R.string.get_verify_code)

        // 允许点击
        obtainSMSCode.isEnabled = true
    }

    companion object {
        const val TAG = "BoxTalkRegisteCodeActivity"
    }

    /**
     * Uses the reqId from reqSignUpResult, which requestCode replaces on each successful resend,
     * so the code is checked against the latest request. With no network it only shows an alert
     * and returns before any request is sent.
     */
    @SuppressLint("CheckResult")
    private fun verifyCode(smsCode: String) {
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            iBaseActivity.dismissPGDialog()
            iBaseActivity.showAlertDialog(getString(R.string.please_check_your_network_configure)) { v -> dismissVerifyAlert(v) }
            return
        }
        phone_error.text = ""
        iBaseActivity.showPGDialog(R.string.please_wait)
        var reqSignupResult = AppConfigManager.getInstance().reqSignUpResult
        AppConfigManager.getInstance().verifySMSCodeForSignUp(reqSignupResult.reqId, smsCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    iBaseActivity.dismissPGDialog()
                    sign_continue.isEnabled = true
                    // Return code 0 is the only success. Any other code shows the server's
                    // description under the input and stays on this screen.
                    if (result.returnCode == 0) {
                        Log.d(TAG, "check code success")
                        startActivity(Intent(this@BoxTalkRegisteCodeActivity, BoxTalkRegisterPwdActivity::class.java))
                        finish()
                    } else {
                        phone_error.text = result.description
                    }

                },
                        { throwable ->
                            iBaseActivity.dismissPGDialog()
                            sign_continue.isEnabled = true
                            Log.e(TAG, "check code error ,message is ${throwable.message}")
                            phone_error.text = getString(R.string.net_err_op_failed)
                        })
    }

    private fun dismissVerifyAlert(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    /**
     * Clears both messages and shows the progress dialog before the network check, and the offline
     * branch dismisses the dialog again.
     */
    @SuppressLint("CheckResult")
    private fun requestCode(phone: String) {
        request_hint.text = ""
        phone_error.text = ""
        iBaseActivity.showPGDialog(R.string.please_wait)
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            iBaseActivity.dismissPGDialog()
            iBaseActivity.showAlertDialog(getString(R.string.please_check_your_network_configure)) { v -> dismissRequestAlert(v) }
            return
        }
        //验证boxtalk企业id是否可用
        var serverId: String = AppConfigManager.getInstance().serverId
        val client: AKCDiscoverManager = AKCDiscoverManager.getInstance()

        // The request id is asked for inside the getServer callback whatever the error code, so it
        // always follows the lookup. Only a code of -1 stores the returned server info first.
        client.getServer(serverId, 2, { resp ->
            if (resp.error.code == -1) {
                AppConfigManager.getInstance().setAndSaveServerInfo(resp.server)
            }
            AppConfigManager.getInstance().getRequestIdBeforeSign(phone, smsSendCount)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        iBaseActivity.dismissPGDialog()


                        if (result.returnCode == 0) {
                            //成功获取发信状态
                            if (result.sMsCode == 0) {
                                request_hint.text = result.description
                            }
                            result.phone = phone
                            AppConfigManager.getInstance().reqSignUpResult = result
                            // The countdown restarts only when isSupportSmsService is true;
                            // otherwise nothing changes beyond a log line.
                            if (AppConfigManager.isSupportSmsService()) {
                                this.resetSmsButton()
                                startCountdown()
                                obtainSMSCode.isEnabled = false
                            } else {
                                Log.d(TAG, "dont support register")
                            }
                        } else {
                            phone_error.text = result.description
                        }
                    },
                            { throwable ->
                                throwable.printStackTrace()
                                //获取短信验证码失败
                                smsSendCount++
                                iBaseActivity.dismissPGDialog()
                                // The failure path re-enables the send button so the user can
                                // retry, with smsSendCount already raised above.
                                phone_error.text = getString(R.string.net_err_op_failed)
                                obtainSMSCode.isEnabled = true
                            })
        })
    }

    private fun dismissRequestAlert(v: View) {
        iBaseActivity.dismissAlertDialog()

    }

    private fun onSubmitClick(v: View) {
        verifyCode(smsCodeInput.text.toString())
    }


    private fun onSendCodeClick(phone: String?, v: View) {
        requestCode(phone ?: "")
    }

    private fun onBackClick(v: View) {
        finish()
    }


    /**
     * Each call starts again from 60 and stores the new subscription in timerDisposable;
     * requestCode disposes the previous one through resetSmsButton before calling this.
     */
    fun startCountdown() {
        countdownSeconds = 60
        obtainSMSCode.isEnabled = false

        timerDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .map { countdownTick(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateCountdownText(it) }
    }

    /**
     * Runs on the io scheduler and blocks it for a second before decrementing, so each value
     * emitted is the seconds left: 59 for the first tick, down to 0 after sixty ticks.
     */
    private fun countdownTick(it: Long): Int {
        Thread.sleep(1000)
        return (--countdownSeconds)
    }

    private fun updateCountdownText(it: Int?) {
        // Zero ends the countdown. The label and enabled state are restored, and resetSmsButton
        // disposes the interval so no further ticks arrive.
        if (it != 0) {
            obtainSMSCode.text = getString(R.string.get_sms_again, it)
        } else {
            obtainSMSCode.apply {
                text = getString(R.string.get_verify_code)
                isEnabled = true
            }
            resetSmsButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_input_code)
        val phone = intent.getStringExtra("phone");
        app_name.text = getString(R.string.signup_btn) + getString(R.string.app_name)
        enterprise_id.text = getString(R.string.login_server_id) + AppConfigManager.getInstance().server.enterpriseId
        smsSendHint.text = getString(R.string.sms_code_had_sent_hint, "+" + AppConfigManager.getInstance().countryCode + " " + AkeyChatUtils.getNewDisplayPhone(AppConfigManager.getInstance().countryCode, phone))
        // Starts the countdown as soon as the screen opens, so the resend button stays disabled
        // for the first sixty ticks.
        startCountdown()
        sign_continue.setOnClickListener(::onSubmitClick)
        // Submit stays disabled until the code field is non-empty; the watcher below checks this
        // again on every edit and also clears the error line.
        sign_continue.isEnabled = false
        smsCodeInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                sign_continue.isEnabled = smsCodeInput.text.isNotEmpty()
                phone_error.text = ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        obtainSMSCode.setOnClickListener { onSendCodeClick(phone, it) }
        back.setOnClickListener(::onBackClick)
    }

    override fun onDestroy() {
        // Disposing the timer stops ticks from reaching the views of a destroyed activity.
        timerDisposable?.dispose()
        super.onDestroy()
    }

}
