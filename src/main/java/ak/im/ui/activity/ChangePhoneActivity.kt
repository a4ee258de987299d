/*
 * Runs the change-phone-number screen, in which the user asks for an SMS code for a new number and
 * then submits that code. getSMSCodeFromServer checks the input and calls requestChangePhone with
 * the token passed in the intent. Its response stores reqId and starts a 60-second countdown on
 * the get-code button. doVerify then sends reqId and the typed code through changePhone. On
 * success the country code is saved and a PhoneChangeSuccessEvent is posted, which this activity
 * receives itself and finishes on. countryCode, token and reqId are shared state between these
 * steps, and country selection comes back through onActivityResult.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.AKTextInputFilter
import ak.im.module.IQException
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.UserManager
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log
import app.event.PhoneChangeSuccessEvent
import app.ext.gone
import app.ext.invisible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.rx.RxObserver
import ak.im.R

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.asim.protobuf.Akeychat

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.util.concurrent.TimeUnit

/****************************************************************
 * 修改手机号码
 *****************************************************************
 */
class ChangePhoneActivity : SlideBaseActivity() {

    companion object

    private var titleBackView: TextView? = null
    private var countryCodeView: TextView? = null
    private lateinit var phoneEditText: EditText
    private lateinit var errorHintView: TextView
    private lateinit var smsCodeEditText: EditText
    private lateinit var getSmsCodeView: TextView
    private var otherOpView: ImageView? = null

    /**
     * Set in onCreate from the account and replaced by the country picker result; phone and the
     * save on success both read it.
     */
    private lateinit var countryCode: String
    private lateinit var token: String
    /**
     * Assigned only by the SMS request handlers, so doVerify can tell whether a code was ever
     * requested.
     */
    private lateinit var reqId: String

    /**
     * 是否已经启动了重新获取验证码的计时器
     */
    private var timerRunning = false
    /**
     * Also the number of ticks the countdown emits.
     */
    private val countdownSeconds:Long = 60 //倒计时时长

    @SuppressLint("CheckResult")
    public fun View.getSMSCodeFromServer() {
        val phoneNumber = this@ChangePhoneActivity.phone
        if (TextUtils.isEmpty(phoneNumber)) {
            showErrorHint(getString(R.string.phone_code_empty_hint))
            return
        }
        // Only Chinese numbers get a length check, so a 10-digit number is rejected there while
        // other countries pass any non-empty input.
        if (AkeyChatUtils.isChina(countryCode) && phoneNumber.length < 11) {
            showErrorHint(getString(R.string.phone_number_form_error))
            return
        }
        if (isSecurityPhoneSame()) {
            showErrorHint(getString(R.string.user_phone_same_with_security_phone))
            return
        }
        // Disabled so repeated taps do not send duplicate requests; both result handlers enable it
        // again.
        getSmsCodeView.isEnabled = false
        AccountManager.getInstance().requestChangePhone(phoneNumber, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ this@ChangePhoneActivity.handleRequestSmsResponse(it) }
                        , { this@ChangePhoneActivity.handleRequestSmsError(it) })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 25 is applied; a missing countryNumber extra
        // leaves countryCode empty.
        if (resultCode == Activity.RESULT_OK && requestCode == 25) {
            if (data == null) {
                Log.w("ChangePhoneActivity", "null data-country-select")
                return
            }
            val countryName = data.getStringExtra("countryName")
            val countryCodeRes = data.getStringExtra("countryNumber") ?: ""
            countryCode = countryCodeRes
            countryCodeView?.text = getString(R.string.country_code_format, countryName, countryCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature has to be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Without the extra the token is empty, and doVerify then refuses to submit.
        token = intent.getStringExtra("token_key") ?: ""
        setContentView(R.layout.activity_change_phone)
        titleBackView = find(R.id.tv_title_back)
        countryCodeView = find(R.id.tv_country)
        phoneEditText = find(R.id.et_phone)
        errorHintView = find(R.id.tv_error_hint)
        smsCodeEditText = find(R.id.et_sms_code)
        getSmsCodeView = find(R.id.tv_sms_code)
        otherOpView = find(R.id.iv_other_op)
        //init some views
        otherOpView?.gone()
        errorHintView.invisible()
        countryCode = AccountManager.getInstance().countryCode
        val countryName = AKApplication.getCountryName(countryCode)
        countryCodeView?.let {
            it.text = getString(R.string.country_code_format, countryName, countryCode)
            it.setOnClickListener { v -> onCountrySelectClick(v) }
        }
        titleBackView?.text = getString(R.string.change_phone)
        titleBackView?.setOnClickListener { v -> onBackClick(v) }
        // Accepts digits only, at most 6 of them.
        smsCodeEditText.filters = arrayOf(AKTextInputFilter.numberFilter(), InputFilter.LengthFilter(6))
        smsCodeEditText.setOnEditorActionListener { v, i, e ->
            this@ChangePhoneActivity.onSmsEditorAction(v, i, e)
        }
        // Needed so the success event posted by handleChangePhoneResponse reaches
        // onEventMainThread; onDestroy undoes it.
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
        // Stops any countdown still running so it no longer touches the destroyed views.
        timerSubscriber.dispose()
    }

    /**
     * Chinese numbers are used as typed, while other countries get the full number built by
     * getWholePhone from the code and digits.
     */
    private val phone: String
        get() {
            val country = countryCode
            val phoneNumber = phoneEditText.text.toString().trim()
            return if (AkeyChatUtils.isChina(country)) {
                phoneNumber
            } else {
                AkeyChatUtils.getWholePhone(country, phoneNumber)
            }
        }

    fun doVerify(v: View) {
        val phoneNumber = phone
        val smsCode = smsCodeInput
        if (TextUtils.isEmpty(phoneNumber)) {
            showErrorHint(getString(R.string.phone_code_empty_hint))
            return
        }
        if (TextUtils.isEmpty(smsCode)) {
            showErrorHint(getString(R.string.sms_code_empty_hint))
            return
        }
        //手机号和验证码都不为空
        val tk = token
        if (TextUtils.isEmpty(tk)) {
            showErrorHint(getString(R.string.error_sms_code_input_again))
            return
        }
        // Blocks verifying before any SMS request has come back.
        if (!this::reqId.isInitialized) {
            showErrorHint(getString(R.string.pls_get_sms_ver_code))
            return
        }
        // Both changePhone handlers dismiss this dialog before anything else.
        iBaseActivity.showPGDialog(R.string.verifying)
        AccountManager.getInstance().changePhone(reqId, smsCode)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ this@ChangePhoneActivity.handleChangePhoneResponse(it) }
                        , { this@ChangePhoneActivity.handleChangePhoneError(it) })

    }

    //onEventMainThread不能是private
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: PhoneChangeSuccessEvent) {
        // The event is sent by this activity's own success path, so a successful change closes the
        // screen.
        finish()
    }

    /**
     * Zero means the countdown ended: the button is enabled again with its normal label. Any other
     * value keeps it disabled and shows the remaining seconds.
     */
    fun setTimerContent(timerNumber: Long) {
        if (timerNumber == 0L) {
            getSmsCodeView.isEnabled = true
            getSmsCodeView.text = getString(R.string.get_verify_code)
            timerRunning = false
        } else {
            getSmsCodeView.isEnabled = false
            timerRunning = true
            getSmsCodeView.text = getString(R.string.get_sms_again, timerNumber)
        }
    }

    /**
     * 倒计时的订阅者，每秒刷新一次获取验证码按钮
     */
    private var timerSubscriber: RxObserver<Long> = object : RxObserver<Long>() {
        // Each tick, already on the main thread, goes straight to setTimerContent.
        override fun onNext(t: Long) {
            this@ChangePhoneActivity.setTimerContent(t)
        }
    }

    /**
     * Refuses a new number equal to the user's security phone; outside China the comparison uses
     * the full number from phone.
     */
    private fun isSecurityPhoneSame(): Boolean {
        val user = UserManager.getInstance().userMe
        val phoneNumber = phone
        return user.securityPhone == phoneNumber
    }

    private val smsCodeInput: String get() = this.smsCodeEditText.text.toString().trim()

    /**
     * A returnCode of 0 means the change was accepted; any other code shows the server's
     * description.
     */
    private fun handleChangePhoneResponse(response: Akeychat.PhoneNumberChangeSubResponse) {
        val code = response.result
        iBaseActivity.dismissPGDialog()
        if (code.returnCode == 0) {
            // The country code is saved to the account only after the server accepts the change,
            // so choosing another country and then failing leaves it unchanged.
            AccountManager.getInstance().countryCode = this.countryCode
            EventBusUtils.sendEvent(PhoneChangeSuccessEvent())
        } else {
            val errHint = code.description
            showErrorHint(errHint)
        }
    }

    private fun handleChangePhoneError(e: Throwable) {
        iBaseActivity.dismissPGDialog()
        // IQExceptions go to the shared handler; other errors show their message, or their
        // toString when the message is null.
        if (e is IQException) {
            AkeyChatUtils.handleIQException(e)
        } else {
            val errHint = e.message ?: e.toString()
            showErrorHint(errHint)
        }
    }

    /**
     * intervalRange(0, 60, 0, 1s) emits 0 at once and then one value per second up to 59. The map
     * turns these into 59 down to 0, so the final tick of 0 re-enables the button through
     * setTimerContent.
     */
    private fun startCountdown() {
        //倒计时开始时，先停止之前的订阅者
        timerSubscriber?.dispose()
        //重新进行订阅
        timerRunning = true
        Observable.intervalRange(0, countdownSeconds, 0, 1, TimeUnit.SECONDS)
                .map { (countdownSeconds - it - 1) }   //把0-59转化为59-0
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timerSubscriber)
    }

    /**
     * reqId is stored whatever the return code is, so a later doVerify can use it.
     */
    private fun handleRequestSmsResponse(response: Akeychat.PhoneNumberChangeReqResponse) {
        val code = response.result
        val reqid = response.reqid
        this.reqId = reqid
        // Enabled here, but on success the first countdown tick disables it again right away with
        // 59 seconds left.
        getSmsCodeView!!.isEnabled = true
        if (code.returnCode == 0) {
            startCountdown()
        } else if(code.returnCode == 100102) { //密码不正确
            // The screen is closed, because the token it was opened with was not accepted.
            iBaseActivity.showToast(R.string.input_login_password_again)
            finish()
        } else{
            val errHint = code.description
            showErrorHint(errHint)
        }
    }

    /**
     * The request id is cleared, the button is re-enabled and the error is shown in the same way
     * as for changePhone failures.
     */
    private fun handleRequestSmsError(e: Throwable) {
        this.reqId = ""
        getSmsCodeView.isEnabled = true
        if (e is IQException) {//请求验证码出错
            AkeyChatUtils.handleIQException(e)
        } else {
            val errHint = e.message ?: e.toString()
            showErrorHint(errHint)
        }
    }

    private fun onCountrySelectClick(view: View) {
        AkeyChatUtils.startSelectCountry(this)
    }

    private fun onBackClick(view: View) {
        this.finish()
    }

    /**
     * Pressing the keyboard's Done key in the code field submits like the verify button, and
     * returning true consumes the action; other actions are left to the default handling.
     */
    private fun onSmsEditorAction(view: TextView, actionId: Int,
                                  keyEvent: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.doVerify(view)
            return true
        }
        return false
    }

    /**
     * Each error is shown twice, as a toast and in the inline hint view that onCreate starts out
     * hidden.
     */
    private fun showErrorHint(errHint: String) {
        iBaseActivity.showToast(errHint)
        errorHintView.text = errHint
        errorHintView.visible()
    }
}
