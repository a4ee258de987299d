/*
 * Runs the screen where the signed-in user applies to cancel their account or withdraws a pending
 * application. On creation it asks the server for any existing application and shows either the
 * "has info" panel, with the stored reason and time, or the "no info" panel. Submitting needs an
 * SMS code. getCode stores the server's reqid and starts a 60-second countdown on the send button.
 * submitCancellation then sends the reqid, code and reason, and reloads the status. The countdown
 * subscription is shared by startCountdown, resetCodeButton and onDestroy, and the last two
 * dispose it.
 */
package ak.im.ui.activity.settings

import ak.im.R
import ak.im.module.AKTextLengthInputFilter
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.SwipeBackActivity
import im.utils.DateUtils as TimeUtils
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import app.xmpp.iq.CancelUserApplyInfoIq
import app.util.ViewUtils
import java.util.Date
import java.util.concurrent.TimeUnit

class CancellationSettingActivity : SwipeBackActivity() {

    companion object

    /**
     * Only startCountdown assigns this, so every dispose first checks isInitialized to avoid an
     * UninitializedPropertyAccessException before any code has been requested.
     */
    private lateinit var subscription: io.reactivex.disposables.Disposable
    /**
     * Request id from a successful SMS query; while it is empty, submitCancellation refuses to
     * send, and a successful submission clears it so a fresh code is needed.
     */
    var reqid: String = ""
    /**
     * Seconds left on the send button; startCountdown resets it to 60 before every run.
     */
    private var countdown = 60
    var smsSendCount = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature has to be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancellation_settings)
        init()

    }

    override fun onDestroy() {
        // Stops a running countdown so its main-thread callback cannot touch views of a destroyed
        // activity.
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onDestroy()
    }

    /**
     * loadCancelInfo is started first, but its result is delivered later on the main thread, after
     * all listeners below are attached.
     */
    fun init() {
        loadCancelInfo()
        val userMe = UserManager.getInstance().userMe
        this.findViewById<TextView>(R.id.tv_title_back).setOnClickListener { finish() }
        this.findViewById<TextView>(R.id.send_verification_code).setOnClickListener { getCode() }
        this.findViewById<TextView>(R.id.phone).text = userMe.getPhone()
        this.findViewById<EditText>(R.id.input_code).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Keeps the submit button enabled only while the code field holds at least one
            // character, so an empty code cannot be submitted through it.
            override fun afterTextChanged(p0: Editable?) {
                if (null != p0)
                    findViewById<Button>(R.id.cancellation_btn).setEnabled(findViewById<EditText>(R.id.input_code).text.length > 0)
            }
        })
        this.findViewById<Button>(R.id.cancellation_btn).setOnClickListener {
            submitCancellation(this.findViewById<EditText>(R.id.input_code).text.toString())
        }
        this.findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
            // Revocation runs only after the user confirms the dialog, which is then dismissed.
            getIBaseActivity().showAlertDialog(getString(R.string.cancel_setting_one)) {
                revokeCancelApply()
                getIBaseActivity().dismissAlertDialog()
            }
        }
        // Caps the reason at 20 characters, with the given message shown when input goes beyond
        // that.
        val filters =
            arrayOf<InputFilter>(AKTextLengthInputFilter(20, getString(R.string.code_login_11, 20)))
        this.findViewById<EditText>(R.id.reason).filters = filters
    }

    private fun startCountdown() {
        countdown = 60
        this.findViewById<TextView>(R.id.send_verification_code).setEnabled(false)
        // interval emits at once and then every second. Each tick is mapped on an io thread, which
        // sleeps one second and decrements countdown, and the new value is shown on the main
        // thread. The first label therefore shows 59, and the stream keeps emitting until
        // resetCodeButton disposes it at 0.
        subscription =
            io.reactivex.Flowable.interval(0, 1, TimeUnit.SECONDS).observeOn(io.reactivex.schedulers.Schedulers.io()).map {
                Thread.sleep(1000)
                --countdown
            }.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe {
                // Any non-zero value shows the remaining seconds. At 0 the label and button return
                // to their idle state and the stream is disposed.
                if (it == null || it != 0) {
                    this.findViewById<TextView>(R.id.send_verification_code).text =
                        getString(R.string.get_sms_again, it)
                } else {
                    this.findViewById<TextView>(R.id.send_verification_code).text =
                        getString(R.string.get_verify_code)
                    this.findViewById<TextView>(R.id.send_verification_code).setEnabled(true)
                    resetCodeButton()
                }
            }


    }

    @SuppressLint("CheckResult")
    private fun getCode() {
        getIBaseActivity().showPGDialog(R.string.please_wait)
        AccountManager.getInstance().QueryCancleUserSms().subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe({
                getIBaseActivity().dismissPGDialog()
                // Keeps the reqid for submission. resetCodeButton disposes any earlier countdown
                // before a new one starts, so two streams never decrement countdown at once.
                if (it.result.returnCode == 0) {
                    reqid = it.reqid
                    resetCodeButton()
                    startCountdown()
                } else {
                    getIBaseActivity().showToast(it.result.description)
                }
            }, {
                smsSendCount++
                getIBaseActivity().dismissPGDialog()
                getIBaseActivity().showToast(getString(R.string.server_excp_sms_send_fail_retry_later))
            })
    }

    @SuppressLint("CheckResult")
    private fun loadCancelInfo() {
        // When isOldServer(12, 8, 9) returns false, no query is made and only the no-info panel is
        // shown.
        if (!AccountManager.getInstance()
                .isOldServer(12, 8, 9)
        ) {
            ViewUtils.gone(this.findViewById<ScrollView>(R.id.has_info))
            ViewUtils.visible(this.findViewById<ScrollView>(R.id.no_info))
        } else {
            getIBaseActivity().showPGDialog(R.string.please_wait)
            AccountManager.getInstance().QueryCancelUser().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe({
                    getIBaseActivity().dismissPGDialog()
                    val queryCancelUserIq = it as CancelUserApplyInfoIq
                    // An errorCode of "501" shows the cancel_setting_eight message and closes the
                    // screen without reading the response.
                    if ("501" == queryCancelUserIq.errorCode){
                        getIBaseActivity().showToast(getString(R.string.cancel_setting_eight))
                        finish()
                        return@subscribe
                    }
                    val response = queryCancelUserIq.getmResponse()
                    if (response.result.returnCode == 0) {
                        // A pending application clears both inputs and switches to the has-info
                        // panel.
                        if (response.isApplying) {
                            this.findViewById<EditText>(R.id.reason).setText("")
                            this.findViewById<EditText>(R.id.input_code).setText("")
                            ViewUtils.visible(this.findViewById<ScrollView>(R.id.has_info))
                            ViewUtils.gone(this.findViewById<ScrollView>(R.id.no_info))
                            // The reason label and its title are hidden together when no reason
                            // was given.
                            if (null == response.applyReason || response.applyReason.isNullOrEmpty()) {
                                ViewUtils.gone(this.findViewById<TextView>(R.id.reason_has))
                                ViewUtils.gone(this.findViewById<TextView>(R.id.reason_title))
                            } else {
                                ViewUtils.visible(this.findViewById<TextView>(R.id.reason_has))
                                ViewUtils.visible(this.findViewById<TextView>(R.id.reason_title))
                            }
                            this.findViewById<TextView>(R.id.reason_has).text = response.applyReason
                            // applyTimestamp is formatted as "yyyy-MM-dd HH:mm". If formatting
                            // throws, the raw number is shown instead.
                            try {
                                val data = Date(response.applyTimestamp)
                                val result = TimeUtils.date2Str(data, "yyyy-MM-dd HH:mm")
                                this.findViewById<TextView>(R.id.time).text = result
                            } catch (e: Exception) {
                                this.findViewById<TextView>(R.id.time).text =
                                    response.applyTimestamp.toString()
                            }
                        } else {
                            ViewUtils.gone(this.findViewById<ScrollView>(R.id.has_info))
                            ViewUtils.visible(this.findViewById<ScrollView>(R.id.no_info))
                        }
                    } else {
                        getIBaseActivity().showToast(getString(R.string.search_failed))
                        finish()
                    }

                }, {
                    getIBaseActivity().dismissPGDialog()
                    // An error message containing "404" gets the same text as the 501 case. Empty
                    // or other messages get search_failed, and every error path closes the screen.
                    val descript = if (it.message.isNullOrEmpty()) {
                        getString(R.string.search_failed)
                    } else if (it.message!!.contains("404")){
                        getString(R.string.cancel_setting_eight)
                    } else {
                        getString(R.string.search_failed)
                    }

                    getIBaseActivity().showToast(descript)
                    finish()
                })
        }

    }


/**
 * After any response, whatever its returnCode, the no-info panel is shown. On an error the panels
 * stay as they were.
 */
@SuppressLint("CheckResult")
private fun revokeCancelApply() {
        getIBaseActivity().showPGDialog(R.string.please_wait)
        AccountManager.getInstance().CancelCancelUser().subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe({
                getIBaseActivity().dismissPGDialog()
                if (it.result.returnCode == 0) {
                    getIBaseActivity().showToast(getString(R.string.cancel_success))
                } else {
                    getIBaseActivity().showToast(it.result.description)
                }
                ViewUtils.gone(this.findViewById<ScrollView>(R.id.has_info))
                ViewUtils.visible(this.findViewById<ScrollView>(R.id.no_info))
            }, {
                getIBaseActivity().showToast(getString(R.string.cancel_failed))
                getIBaseActivity().dismissPGDialog()
            })
    }

    /**
     * Stops the countdown and restores the send button's label and enabled state. getCode, the
     * countdown's final tick and a successful submit all reuse it.
     */
    private fun resetCodeButton() {
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        this.findViewById<TextView>(R.id.send_verification_code).text =
            getString(R.string.get_verify_code)
        this.findViewById<TextView>(R.id.send_verification_code).isEnabled = true
    }

    @SuppressLint("CheckResult")
    private fun submitCancellation(code: String) {
        val reasonText = if (this.findViewById<EditText>(R.id.reason).text.toString().length > 0) {
            this.findViewById<EditText>(R.id.reason).text.toString()
        } else {
            ""
        }

        // Without a reqid from getCode, the server call is skipped and the user is told to request
        // a code.
        if(reqid.isEmpty()){
            getIBaseActivity().showToast(getString(R.string.pls_get_sms_ver_code))
            return
        }
        AccountManager.getInstance().cancleUser(reqid, code, reasonText).subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe({
                // Either result reloads the status through loadCancelInfo. After a success, that
                // reload shows the has-info panel for the new application.
                if (it.result.returnCode == 0) {
                    resetCodeButton()
                    reqid = ""
                } else {
                    getIBaseActivity().showToast(it.result.description)
                }
                loadCancelInfo()
            }, {
                // A failed call keeps reqid, so the user can retry with the same code.
                getIBaseActivity().dismissPGDialog()
                getIBaseActivity().showToast(getString(R.string.add_new_user_failure))
            })
    }
}
