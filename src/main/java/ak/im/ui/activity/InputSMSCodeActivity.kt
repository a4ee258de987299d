/*
 * Runs the screen where the user enters an SMS verification code for either sign-up or password
 * reset, choosing the branch through the inherited purpose checks. Request state lives in
 * AccountManager: the stored sign-up result or reset data supplies the phone number for resending
 * and the reqId for verifying. A successful sign-up resend also replaces the stored result. After
 * each successful send, a one-second countdown disables the resend link and re-enables it at zero.
 * Tapping next verifies the trimmed code and, on returnCode 0, opens the password screen. Server
 * and network errors all go through hintError, which onResume calls with an empty string to clear.
 */
package ak.im.ui.activity

import ak.im.module.AKHttpException
import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AccountManager
import ak.im.ui.view.ClearEditText
import im.utils.AkeyChatUtils
import im.utils.FileUtil
import im.utils.Log
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.ids.ColorRes
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds
import io.reactivex.disposables.Disposable
import flavor.FlavorUtils
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewEditorActionEvent
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class InputSMSCodeActivity: BaseInputActivity() {

    companion object

    /**
     * Holds the current countdown subscription; startCountdown replaces it, while stopCountdown
     * and onDestroy dispose it.
     */
    private var timerDisposable: Disposable? = null
    /**
     * Seconds left on the resend timer: reset to 60 on every start and decremented in the
     * io-thread map step; onCreate also reads it for the link's first label.
     */
    private var countdownSeconds = 60

    /**
     * Counter passed to both code-request calls. It starts at 1 and rises by one after every
     * response or error, so the first tap here sends 1 and the next sends 2 whatever the outcome.
     */
    var smsSendCount = 1

    /**
     * Disables the resend link, then lowers countdownSeconds by one on each interval tick and
     * hands the new value to the main thread. The first label shows 59, and a tick that yields 0
     * restores the link and disposes the subscription.
     */
    private fun startCountdown() {
        countdownSeconds = 60
        findViewById<TextView>(ViewIds.obtainSMSCode).isEnabled = false
        timerDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map { 
                // one step down per second, counted off the main thread
                Thread.sleep(1000)
                countdownSeconds--
                countdownSeconds
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { seconds ->
                if (seconds == 0) {
                    // At zero the text and enabled state are set here and again in stopCountdown,
                    // which also disposes the timer so no further ticks arrive.
                    findViewById<TextView>(ViewIds.obtainSMSCode).apply {
                        text = getString(StringRes.get_verify_code)
                        isEnabled = true
                    }
                    stopCountdown()
                } else {
                    // Above zero, the remaining seconds are formatted into get_sms_again.
                    findViewById<TextView>(ViewIds.obtainSMSCode).text = getString(StringRes.get_sms_again, seconds)
                }
            }
    }

    /**
     * Works when no timer was ever started, since the disposable may be null; the link always ends
     * enabled with its original text.
     */
    private fun stopCountdown() {
        timerDisposable?.dispose()
        findViewById<TextView>(ViewIds.obtainSMSCode).apply {
            text = getString(StringRes.get_verify_code)
            isEnabled = true
        }
    }

    /**
     * Resolves the resource and routes it through hintError, so both error forms get the same
     * handling.
     */
    override fun showErrorRes(resId: Int) {
        hintError(getString(resId))
    }

    /**
     * A non-empty message closes the soft keyboard, and in sign-up mode it turns the divider red;
     * an empty one turns the divider grey again. hintTV is made visible in every case, so clearing
     * blanks its text rather than hiding it.
     */
    override fun hintError(str: String) {

        if (isSignUpPurpose()) {
            if (str.isEmpty()) {
                findViewById<View>(ViewIds.hintDivider).setBackgroundResource(ColorRes.gray_d8)
            } else {
                iBaseActivity.closeInput()
                findViewById<View>(ViewIds.hintDivider).setBackgroundResource(ColorRes.error_hint_red)
            }
        } else {
            if (str.isEmpty()) {
                //Do nothing
            } else {
                iBaseActivity.closeInput()
            }
        }
        findViewById<TextView>(ViewIds.hintTV)?.run {
            text = str
            visible(this)
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_input_sms_code)
        // Under the boxtalk flavor the back title text is blanked.
        if(FlavorUtils.isFlavor("boxtalk")){
            findViewById<TextView>(ViewIds.tv_title_back).apply {
                text = ""
            }
        }

        findViewById<TextView>(ViewIds.obtainSMSCode).setOnClickListener { 
            if (isSignUpPurpose()) {
                val signUpResult = AccountManager.getInstance().reqSignUpResult
                iBaseActivity.showPGDialog(StringRes.please_wait)
                // Shows the wait dialog and requests a new code for the stored phone, passing the
                // current send count.
                AccountManager.getInstance().getRequestIdBeforeSign(signUpResult.phone, smsSendCount)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ requestSignUpResult ->
                        requestSignUpResult.phone = signUpResult.phone
                        // On success, replaces the stored sign-up result with the fresh response, after
                        // copying the phone onto it. The verify step reads reqId from here, so the
                        // code is checked against the latest successful request.
                        if (requestSignUpResult.returnCode == 0) {
                            AccountManager.getInstance().reqSignUpResult = requestSignUpResult
                        }
                        // The counter advances on any response, including a non-zero returnCode.
                        smsSendCount++
                        iBaseActivity.dismissPGDialog()
                        if (requestSignUpResult.returnCode == 0) {
                            // The old timer is disposed before the new one starts, so only one
                            // subscription writes the label.
                            stopCountdown()
                            startCountdown()
                            findViewById<TextView>(ViewIds.obtainSMSCode).isEnabled = false
                        } else {
                            // On a refused request the link is re-enabled at once and the server's
                            // description is shown.
                            findViewById<TextView>(ViewIds.obtainSMSCode).isEnabled = true
                            hintError(requestSignUpResult.description)
                        }
                    }, { throwable ->
                        smsSendCount++
                        iBaseActivity.dismissPGDialog()
                        Log.d("InputSMSCodeActivity", "error is ${throwable.message}" )
                        // Any failure here shows the generic network message; the throwable's text
                        // only goes to the log.
                        hintError(getString(StringRes.net_err_op_failed))
                        findViewById<TextView>(ViewIds.obtainSMSCode).isEnabled = true
                    })
            } else if (isResetPwdPurpose()) {
                // Does nothing when no reset data is stored. The response goes to
                // handleResetPwdData with false first, and the countdown starts only on returnCode
                // 0.
                val resetData = AccountManager.getInstance().getmReqsetPwdData()
                resetData?.run {
                    val phoneNumber = this.phone
                    AccountManager.getInstance().getRequestAndSMSCodeForResetPwd(phoneNumber,smsSendCount)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ data: ResetPwdData ->
                            smsSendCount++
                            handleResetPwdData(data, false)
                            if (data.returnCode == 0) {
                                startCountdown()
                            }
                            iBaseActivity.dismissPGDialog()
                        }) { throwable ->
                            smsSendCount++
                            iBaseActivity.dismissPGDialog()
                            Log.w("InputSMSCodeActivity", "check error:" + throwable.message)
                            // AKHttpException messages are shown as they are; any other failure
                            // gets the generic network message.
                            if (throwable is AKHttpException) {
                                hintError(throwable.message!!)
                            } else {
                                showErrorRes(StringRes.net_err_op_failed)
                            }
                        }
                }
            }
        }

        // The countdown starts on open only if AccountManager holds data for the current purpose;
        // otherwise the link stays enabled.
        if (isSignUpPurpose()) {
            if (AccountManager.getInstance().reqSignUpResult != null) {
                startCountdown()
            } else {
                Log.w("InputSMSCodeActivity", "result is null do not start timer down")
            }
        } else if (isResetPwdPurpose()) {
            if (AccountManager.getInstance().getmReqsetPwdData() != null) {
                startCountdown()
            } else {
                Log.w("InputSMSCodeActivity", "result is null do not start timer down")
            }
        }
        // Ticks are delivered on the main thread, which is still busy in onCreate, so this runs
        // before any tick and shows 60 whether or not a timer was started.
        findViewById<TextView>(ViewIds.obtainSMSCode).text = getString(StringRes.get_sms_again, countdownSeconds)

        // The button is disabled while a request runs so repeated taps cannot submit twice; every
        // success and error path below re-enables it.
        findViewById<Button>(ViewIds.nextStep).setOnClickListener { _ ->
            findViewById<Button>(ViewIds.nextStep).isEnabled = false
            val smsCode = findViewById<ClearEditText>(ViewIds.smsCodeInput).text.toString().trim()
            iBaseActivity.showPGDialog(StringRes.please_wait)
            if (isSignUpPurpose()) {
                val signUpResult = AccountManager.getInstance().reqSignUpResult
                // Reads the sign-up result at tap time rather than in onCreate, so it picks up any
                // replacement made by a resend.
                AccountManager.getInstance()
                    .verifySMSCodeForSignUp(signUpResult.reqId, smsCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ apiResponse ->
                        iBaseActivity.dismissPGDialog()
                        findViewById<Button>(ViewIds.nextStep).isEnabled = true
                        if (apiResponse.returnCode == 0) {//注册验证码通过
                            // The password screen opens with the same mPurpose; this activity is
                            // not finished here.
                            AkeyChatUtils.startInputPasswordActivity(iBaseActivity, mPurpose)
                        } else {
                            hintError(apiResponse.description)
                        }
                    }) { throwable ->
                        iBaseActivity.dismissPGDialog()
                        findViewById<Button>(ViewIds.nextStep).isEnabled = true
                        hintError(getString(StringRes.net_err_op_failed))
                    }
            } else if (isResetPwdPurpose()) {
                val data = AccountManager.getInstance().getmReqsetPwdData()
                data?.run {
                    // Verifies against the reqId held in the stored reset data.
                    AccountManager.getInstance().verifySMSCodeForResetPwd(reqId, smsCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ resultData: ResetPwdData? ->
                            iBaseActivity.dismissPGDialog()
                            findViewById<Button>(ViewIds.nextStep).isEnabled = true
                            if (resultData!!.returnCode == 0) {
                                AkeyChatUtils.startInputPasswordActivity(iBaseActivity, mPurpose)
                            } else {
                                hintError(resultData.description)
                            }
                        }) { throwable ->
                            iBaseActivity.dismissPGDialog()
                            findViewById<Button>(ViewIds.nextStep).isEnabled = true
                            Log.w("InputSMSCodeActivity", "check error:" + throwable.message)
                            if (throwable is AKHttpException) {
                                hintError(throwable.message!!)
                            } else {
                                showErrorRes(StringRes.net_err_op_failed)
                            }
                        }
                }
            }
        }
        // Next starts disabled. The watcher below enables it only while the field is non-empty,
        // checked before trimming, so spaces alone enable it.
        findViewById<Button>(ViewIds.nextStep).apply { isEnabled = false }
        findViewById<ClearEditText>(ViewIds.smsCodeInput).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                editable?.let {
                    findViewById<Button>(ViewIds.nextStep).isEnabled = it.isNotEmpty()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The keyboard's Next action on the code field presses the Next button. throttleFirst
        // drops further actions within the default click response time, and the subscription is
        // handed to addDisposable.
        addDisposable(RxTextView.editorActionEvents(findViewById<ClearEditText>(ViewIds.smsCodeInput))
            .throttleFirst(iBaseActivity.defaultClickEventResponseTime().toLong(), TimeUnit.MILLISECONDS)
            .subscribe { event: TextViewEditorActionEvent ->
                if (event.actionId() == EditorInfo.IME_ACTION_NEXT) {
                    findViewById<Button>(ViewIds.nextStep).performClick()
                }
            })
        // Shows the phone, formatted by getDisplayPhone with the stored country code; with no data
        // the layout's own text stays.
        if (isSignUpPurpose()) {
            val data = AccountManager.getInstance().reqSignUpResult
            val countryCode = AccountManager.getInstance().countryCode
            if (data != null) {
                findViewById<TextView>(ViewIds.smsSendHint).text = getString(StringRes.sms_code_had_sent_hint, AkeyChatUtils.getDisplayPhone(countryCode, data.phone))
            }
        } else if (isResetPwdPurpose()) {
            val data = AccountManager.getInstance().getmReqsetPwdData()
            val countryCode = AccountManager.getInstance().countryCode
            if (data != null) {
                findViewById<TextView>(ViewIds.smsSendHint).text = getString(StringRes.sms_code_had_sent_hint, AkeyChatUtils.getDisplayPhone(countryCode, data.phone))
            }
        }
        // In languages other than Chinese, layout_back stacks its children vertically.
        if(!FileUtil.currentLanguageIsChinese(this)){
            findViewById<LinearLayout>(ViewIds.layout_back).orientation = LinearLayout.VERTICAL
        }

        // The code hint opens TipsActivity.
        findViewById<TextView>(ViewIds.code_hint).setOnClickListener {
            startActivity(Intent(this, TipsActivity::class.java))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the timer here stops ticks from updating the link after the screen is
        // destroyed.
        stopCountdown()
    }

    override fun onResume() {
        super.onResume()
        // Clears any error left from before the pause; in sign-up mode this also turns the divider
        // grey.
        hintError("")
    }

}
