/*
 * Asks the user to re-enter their password before changing the phone number. gotoNext checks that
 * the field is not blank, then runs AppConfigManager.checkPassword on an IO thread and handles the
 * reply on the main thread. A return code of 0 opens ChangePhoneActivity with the returned opToken
 * under "token_key" and closes this screen; any other code shows an alert that offers
 * ModifyPasswordActivity. The forgot-password link asks for an SMS code for the stored phone
 * number, saves the reply in AppConfigManager and opens the SMS input screen. The activity
 * registers on the event bus in onCreate and unregisters in onDestroy, so a
 * PhoneChangeSuccessEvent can close it while it is alive.
 */
package ak.im.ui.activity

import ak.im.module.IQException
import ak.im.sdk.manager.AppConfigManager
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.event.PhoneChangeSuccessEvent
import io.reactivex.schedulers.Schedulers
import app.util.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import app.ids.DrawableRes
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds
import app.net.NetworkUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 修改手机号：验证身份
 */
class IdentityVerifyActivity : SlideBaseActivity() {
    private var titleBackTV: TextView?=null
    /**
     * Assigned in onCreate before any listener can fire, and kept invisible until showErrorHint is
     * called.
     */
    private lateinit var errorHintTV: TextView
    private lateinit var editText: EditText
    private var otherOpView: ImageView?=null


    /**
     * The text is trimmed, so a field holding only spaces counts as empty in gotoNext.
     */
    fun getPassword(): String = editText.text.toString().trim()

    // Shows the message in the inline error hint below the password field
    private fun showErrorHint(hint: String) {
        errorHintTV.text = hint
        ViewUtils.visible(errorHintTV)
    }

    /**
     * The Disposable returned by subscribe is not kept, which is why the CheckResult lint is
     * suppressed.
     */
    @SuppressLint("CheckResult")
    fun gotoNext(view: View) {
        val pwd = getPassword()
        // This check runs before the progress dialog is shown, so an empty field never reaches the
        // network.
        if (TextUtils.isEmpty(pwd)) {
            var errorString = getString(StringRes.login_pwd_empty_hint)
            showErrorHint(errorString)
            return
        }
        // Both the success callback and the error callback dismiss this dialog first.
        getIBaseActivity().showPGDialog(StringRes.verifying_password)

        AppConfigManager.getInstance().checkPassword(pwd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getIBaseActivity().dismissPGDialog()
                    if (it.result.returnCode == 0) {
                        val intent = Intent(this@IdentityVerifyActivity, ChangePhoneActivity::class.java)
                        intent.putExtra("token_key", it.opToken)
                        startActivity(intent)
                        finish()
                    } else {
                        // The view is the button that was clicked, or the EditText when the
                        // keyboard DONE action calls in, so the keyboard is closed before the
                        // alert appears.
                        getIBaseActivity().closeInput(view)
                        showAlert(it.result.description)
                    }
                }, {
                    getIBaseActivity().dismissPGDialog()
                    // IQException goes to the shared handler; any other error shows the inline
                    // hint with the exception message, or the generic server error text when the
                    // message is null.
                    if(it is IQException){
                        AkeyChatUtils.handleIQException(it)
                    }else
                        showErrorHint(it.message ?: getString(StringRes.server_error_try_later))
                })
    }

    /**
     * Shows a one-button alert whose only action is to dismiss it.
     */
    fun hintError(des: String) {
        getIBaseActivity().showAlertDialog(des, View.OnClickListener {
            getIBaseActivity().dismissAlertDialog()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature must be requested before content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_identity_verify)
        titleBackTV=findViewById(ViewIds.tv_title_back)
        errorHintTV = findViewById(ViewIds.tv_error_hint)
        // INVISIBLE rather than GONE keeps the hint's space in the layout, so showing it later
        // does not move other views.
        ViewUtils.invisible(errorHintTV)
        editText = findViewById(ViewIds.et_pwd)
        otherOpView=findViewById(ViewIds.iv_other_op)
        ViewUtils.gone(otherOpView)
        titleBackTV?.setText(getString(StringRes.identity_verifying))
        titleBackTV?.setOnClickListener { finish() }
        // Returning true consumes only the DONE action; any other action returns false and keeps
        // its default handling.
        editText.setOnEditorActionListener { v, actionId, event ->
            //setImeOptions定义的回车键功能
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                gotoNext(v)
                true
            } else
                false
        }
        EventBusUtils.register(this)
        findViewById<TextView>(ViewIds.forgetPassword).setOnClickListener() {
            val mgr = AppConfigManager.getInstance()
            val ToPhoneNoStr: String? = mgr.getPhone()
            // When no phone number is stored, the click does nothing and shows no message.
            if (null != ToPhoneNoStr && ToPhoneNoStr.isNotEmpty()) {
                getIBaseActivity()!!.showPGDialog(getString(StringRes.waiting))
                mgr.getRequestAndSMSCodeForResetPwd(ToPhoneNoStr, 0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        getIBaseActivity()!!.dismissPGDialog()
                        // Reply codes map as follows: 0 saves the reply and opens the SMS screen
                        // in "for_reset_pwd" mode, 1 shows the server description or a fallback, 2
                        // shows the connection hint, 3 shows the code-verification failure, and
                        // any other code shows the description, or the fallback when it is empty.
                        if (it.returnCode == 0) {
                            AppConfigManager.getInstance().setmReqsetPwdData(it)
                            AkeyChatUtils.startInputSMSCodeActivity(getIBaseActivity(), "for_reset_pwd");
                        } else if (it.returnCode == 1) {
                            if(it.description !=null){
                                hintError(it.description)
                            }else{
                                hintError(getString(StringRes.server_error_try_later))
                            }
                        } else if (it.returnCode == 2) {   //2:网络异常，请检查网络配置，或网络状态是否良好
                            hintError(getString(StringRes.check_connection))
                        } else if (it.returnCode == 3) {
                            hintError(getString(StringRes.varified_verf_code_fail))
                        } else if (it.description.isNullOrEmpty()) {
                            hintError(getString(StringRes.server_error_try_later))
                        } else hintError(it.description)
                    }, {
                        getIBaseActivity()!!.dismissPGDialog()
                        // A physical network that is available points to a server-side problem;
                        // otherwise the user is asked to check the connection.
                        if (NetworkUtils.isNetWorkAvailableInPhysical()) {
                            hintError(getString(StringRes.server_error_try_later))
                        } else
                            hintError(getString(StringRes.check_connection))
                        Log.i("ModifyPasswordActivity", "getRequestAndSMSCodeForResetPwd failed .reason is " + it.message)
                    })
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    /**
     * MAIN thread mode makes finish run on the UI thread no matter which thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PhoneChangeSuccessEvent) {
        finish()
    }

    /**
     * The forget_pwd button opens ModifyPasswordActivity without finishing this screen; the cancel
     * button only dismisses the alert.
     */
    fun showAlert(str: String){
        getIBaseActivity().showAlertDialog(str, getString(StringRes.forget_pwd), getString(StringRes.cancel), View.OnClickListener {
            getIBaseActivity().dismissAlertDialog()
            val intent = Intent(this@IdentityVerifyActivity,ModifyPasswordActivity::class.java)
            startActivity(intent)
        }, View.OnClickListener {
            getIBaseActivity().dismissAlertDialog()
        })
    }

    fun switchPwd(view: View){
        val pwd: String = getPassword()
        // The inputType must match exactly TEXT|PASSWORD to count as hidden; any other value,
        // including one with extra flags, is treated as visible and is switched to hidden.
        if (editText.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            //EditText默认是隐藏密码，点击后明文显示图标
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            (view as ImageView).setImageResource(DrawableRes.ic_gray_open_eye)
        } else {
            //EditText是明文显示密码，点击后隐藏密码另文显示图标
            (view as ImageView).setImageResource(DrawableRes.ic_gray_close_eye)
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        //切换密码可见或隐藏后，光标到最后
        if (!TextUtils.isEmpty(pwd)) {
            // The length comes from the trimmed text, so for "abc  " the cursor is set at 3, after
            // the c and before the trailing spaces.
            editText.setSelection(pwd.length, pwd.length)
        }
    }
}
