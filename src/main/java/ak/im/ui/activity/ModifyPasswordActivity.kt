/*
 * Lets the signed-in user change the account password, and offers a way into the SMS-based reset
 * flow. A tap on the modify button first checks the three fields locally. It then asks
 * AppConfigManager to verify the old password, and only on a zero return code sends the new
 * password through the XMPP AccountManager. Each network step runs on the io scheduler and reports
 * back on the main thread, where the progress dialog is dismissed and a toast or alert is shown.
 * The forgot-password link requests an SMS code for the stored phone number. The title bar colours
 * follow the security mode and are refreshed on resume and on a broadcast.
 */
package ak.im.ui.activity

import ak.im.module.IQException
import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.view.ClearEditText
import im.utils.AkeyChatUtils
import im.utils.Log

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.asim.protobuf.Akeychat

import app.crypto.Md5Util

import io.reactivex.Observable

import io.reactivex.schedulers.Schedulers

import app.util.ViewUtils

import io.reactivex.android.schedulers.AndroidSchedulers

import app.ids.ActionRes
import app.ids.ColorRes
import app.ids.DrawableRes
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds

import app.net.NetworkUtils

import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smackx.iqregister.AccountManager

class ModifyPasswordActivity : SwipeBackActivity() {

    /**
     * These view fields stay null until init runs from onCreate; later code dereferences them with
     * !! and so must not run before that.
     */
    private var oldPasswordInput : EditText ?= null
    private var newPasswordInput : EditText ?= null
    private var confirmPasswordInput : EditText ?= null
    private var titleBackView : TextView ?= null
    private var modifyButton : Button ?= null
    private var mContext : Context ?= null
    /**
     * Registered only between onResume and onPause, so a theme change broadcast while the screen
     * is in the background is not received; onResume repaints the title to catch up.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if( ActionRes.REFRESH_TITLE_THEME == action ) {
                refreshTitleTheme()
            }
        }
    }

    //过滤空格
    private val trimFilter: InputFilter = object : InputFilter{
        // Replaces every inserted chunk with its trimmed form: typing a single space inserts an
        // empty string, so spaces cannot be typed, while pasting " a b " inserts "a b", keeping
        // the inner space.
        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence {
            return source.trim()
        }
    }

    /**
     * Exposes the same filter instance that onCreate attaches to the three password fields.
     */
    val trimInputFilter : InputFilter get() = trimFilter

    private fun refreshTitleTheme() {
        val contentView: View? = findViewById(ViewIds.main_head)

        // Any secMode other than exactly "running_switch_on", including null, selects the
        // non-secure colours.
        if( "running_switch_on" == AKeyManager.getInstance().secMode ) {
            contentView?.setBackgroundColor(resources.getColor(ColorRes.sec_title_unpress))
            titleBackView?.setBackgroundResource(DrawableRes.sec_title_selector)
        }else{
            contentView?.setBackgroundColor(resources.getColor(ColorRes.unsec_title_unpress))
            titleBackView?.setBackgroundResource(DrawableRes.unsec_title_selector)
        }
    }

    @SuppressLint("CheckResult")
    private fun init(){
        mContext = this
        // The casts expect these view types in the layout; a different type throws when the screen
        // is created.
        titleBackView = findViewById<View>(ViewIds.tv_title_back) as TextView
        titleBackView!!.setOnClickListener { onBackClick(it) }
        modifyButton = findViewById<View>(ViewIds.modify_btn) as Button
        modifyButton!!.setOnClickListener { onModifyClick(it) }
        oldPasswordInput = findViewById<View>(ViewIds.old_password_input_txt) as EditText
        newPasswordInput = findViewById<View>(ViewIds.new_pwd_1) as EditText
        confirmPasswordInput = findViewById<View>(ViewIds.new_pwd_2) as EditText

        // Editing either new-password field resets the requirement hint to grey, undoing the red
        // that checkNewPassword sets when the strength rule fails.
        newPasswordInput?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(ViewIds.pwd_error_hint).setTextColor(resources.getColor(ColorRes.lightgray))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        confirmPasswordInput?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                findViewById<TextView>(ViewIds.pwd_error_hint).setTextColor(resources.getColor(ColorRes.lightgray))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })

        (findViewById<View>(ViewIds.forgetPassword) as TextView).apply {
            ViewUtils.visible(this)
        }
                .setOnClickListener { onForgetPasswordClick(it) }
    }

    /**
     * Returns true only when all three fields are non-empty, both new entries match, the new
     * password differs from the old one and AkeyChatUtils.checkAKPwd accepts it; the checks run in
     * that order and the first failure decides the feedback.
     */
    private fun checkNewPassword():Boolean {
        var bCheckPassed = false
        if( !AkeyChatUtils.isEmpty(oldPasswordInput!!, resources.getString(StringRes.old_pwd))
                && !AkeyChatUtils.isEmpty(newPasswordInput!!, resources.getString(StringRes.new_pwd))
                && !AkeyChatUtils.isEmpty(confirmPasswordInput!!, resources.getString(StringRes.input_new_pwd_again))) {
            bCheckPassed = true
        }

        if( bCheckPassed ) {
            val old = oldPasswordInput!!.text.toString()
            val newPwd1 = newPasswordInput!!.text.toString()
            val newPwd2 = confirmPasswordInput!!.text.toString()
            // Old and new entries are compared through their MD5 hashes; identical text gives
            // identical hashes, so "abc" in both fields ends at the same-password toast.
            val newPwd: String = Md5Util.MD5Encode(newPwd1)
            val oldPwd: String = Md5Util.MD5Encode(old)
            //输入的两次密码要一样，新密码与原密码不能一样
            if (newPwd1 != newPwd2) {
                getIBaseActivity().showToast(getString(StringRes.new_pwd_mismatch))
                return false
            } else if (newPwd == oldPwd){
                getIBaseActivity().showToast(getString(StringRes.new_pwd_old_same))
                return false
            } else {
                // A rejected password gets no toast; the only feedback is the hint line turning
                // red.
                val checkResult = AkeyChatUtils.checkAKPwd(newPwd1)
                if( !checkResult ) {
                    findViewById<TextView>(ViewIds.pwd_error_hint)
                            .setTextColor(resources.getColor(ColorRes.red))
                    return false
                } else{
                    return true
                }
            }
        }else{
            return false
        }

    }

    private fun onBackClick(v: View){
        finish()
    }

    private fun onModifyClick(v: View){
        submitModify()
    }

    private fun onHintDismissClick( v:View) {
        getIBaseActivity().dismissAlertDialog()
    }

    /**
     * Uses the phone number stored in AppConfigManager; with none stored the tap does nothing and
     * no dialog appears.
     */
    private fun onForgetPasswordClick(v: View) {
        val configManager = AppConfigManager.getInstance()
        val phoneStr= configManager.phone
        if (phoneStr.isNullOrEmpty()) return
        getIBaseActivity().showPGDialog(getString(StringRes.waiting))
        // Both outcomes arrive on the main thread, where each handler first dismisses the waiting
        // dialog.
        configManager.getRequestAndSMSCodeForResetPwd(phoneStr,0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { onResetPwdResponse(it) },
                        { onResetPwdError(it) } )
    }

    /**
     * Return code 0 saves the reset data in AppConfigManager for the SMS-code screen opened with
     * the "for_reset_pwd" mode; every other code shows an alert instead.
     */
    private fun onResetPwdResponse(retData : ResetPwdData){
        getIBaseActivity().dismissPGDialog()
        if( retData.returnCode == 0){
            AppConfigManager.getInstance().setmReqsetPwdData(retData)
            AkeyChatUtils.startInputSMSCodeActivity(getIBaseActivity(),"for_reset_pwd")
            return
        }
        when{
            retData.returnCode == 1 ->
                if( retData.description != null ) {
                    hintError(retData.description!!)
                }else{
                    hintError(getString(StringRes.server_error_try_later))
                }
            retData.returnCode == 2 -> hintError(getString(StringRes.check_connection))
            retData.returnCode == 3 -> hintError(getString(StringRes.varified_verf_code_fail))
            else->{
                val des = retData.description
                if (des.isNullOrEmpty()) {
                    hintError(getString(StringRes.server_error_try_later))
                }else{
                    hintError(des)
                }
            }
        }
    }

    /**
     * The alert's dismiss action closes it again through onHintDismissClick.
     */
    fun hintError(des: String){
        getIBaseActivity().showAlertDialog(des){onHintDismissClick(it)}
    }
    private fun onResetPwdError(err: Throwable){
        getIBaseActivity().dismissPGDialog()
        // The message is picked by the device's network state, not by the error: with a network
        // present the failure is reported as a server problem.
        if (NetworkUtils.isNetWorkAvailableInPhysical())
            hintError(getString(StringRes.server_error_try_later))
        else
            hintError(getString(StringRes.check_connection))
        Log.i("ModifyPasswordActivity","getRequestAndSMSCodeForResetPwd failed .reason is ${err.message}")
    }

    @SuppressLint("CheckResult")
    private fun submitModify(){


        var bCheckPassed = false
        // AkeyChatUtils.isEmpty is given each field with its label; a true result for any field
        // stops the submission before anything is sent.
        if( !AkeyChatUtils.isEmpty(oldPasswordInput!!, resources.getString(StringRes.old_pwd))
                && !AkeyChatUtils.isEmpty(newPasswordInput!!, resources.getString(StringRes.new_pwd))
                && !AkeyChatUtils.isEmpty(confirmPasswordInput!!, resources.getString(StringRes.input_new_pwd_again))) {
            bCheckPassed = true
        }
        if( !bCheckPassed ) {
            return
        }
        // The old password is only sent for verification once the new one has passed every local
        // check.
        if (!checkNewPassword()) return
        getIBaseActivity().showPGDialog(StringRes.verifying_password)
        //check password validate

        AppConfigManager.getInstance().checkPassword(oldPasswordInput!!.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            onPasswordChecked(it)
                        },{
                            onPasswordCheckError(it)
                        }
                )
    }

    private fun onPasswordCheckError(e: Throwable){
        getIBaseActivity().dismissPGDialog()
        // IQException gets the shared handler. Any other error shows its message, or a generic one
        // when it has none.
        if( e is IQException){
            AkeyChatUtils.handleIQException(e)
        }else {
            getIBaseActivity().showToast(e.message ?: getString(StringRes.unrecoverable_error))
        }

    }

    /**
     * Return code 0 means the old password was accepted; any other code shows the server's
     * description as a toast and leaves the fields untouched.
     */
    private fun onPasswordChecked(response: Akeychat.PasswordCheckResponse){
        getIBaseActivity().dismissPGDialog()
        val result = response.result
        if( result.returnCode == 0 ){
            val please_wait = context.resources.getString(StringRes.please_wait)

            // The new password loses any space, tab or other character up to space at either end
            // before sending, so a tab before "pw1" and a space after it leave "pw1".
            Observable.just(newPasswordInput!!.text.toString().trim { it <= ' ' })
                    .map { changeAccountPassword(it) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                                   onChangePasswordResult(it)
                               }
                               ,
                               { onModifyError(it) }
                               )
            // Shown after subscribe returns, but since results are delivered through the
            // main-thread scheduler, the dismiss in onChangePasswordResult cannot run before this
            // call finishes.
            getIBaseActivity().showPGDialog(please_wait, context.resources.getString(StringRes.in_modify_pwd) )

        } else{
            getIBaseActivity().showToast(result.description)
        }
    }

    private fun onModifyError(err : Throwable){
        err.printStackTrace()
        Log.d("www",err.message)
        getIBaseActivity().dismissPGDialog()
        getIBaseActivity().showToast(StringRes.unrecoverable_error)
    }

    /**
     * Runs on the io thread and turns failures into codes instead of errors: 0 for success, 6 for
     * an XMPPException, 7 for any other exception.
     */
    private fun changeAccountPassword(inputPwd: String): Int? {
        return try {
            val manager = AccountManager.getInstance(XMPPConnectionManager.getInstance().connection)
            manager.changePassword(inputPwd)
            0
        }catch (e: Exception){
            e.printStackTrace()
            Log.d("ModifyPasswordActivity",e.message)
            when( e ) {
                is XMPPException -> return 6
                else -> return 7
            }
        }
    }

    /**
     * Only 0 closes the screen with a success toast; 5 and 6 report the server as unavailable, 7 a
     * generic error, and any other value just dismisses the dialog.
     */
    private fun onChangePasswordResult(result : Int?) {
        getIBaseActivity().dismissPGDialog()
        if( result == 0) {
            getIBaseActivity().showToast(StringRes.password_alter_success)
            finish()
        } else {
            when(result) {
                5,6 -> {
                    getIBaseActivity().showToast(StringRes.message_server_unavailable)
                }
                7 -> getIBaseActivity().showToast(StringRes.unrecoverable_error)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature is requested before super.onCreate and setContentView, since
        // Android rejects window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.modify_password_layout)
        // init looks up views, so it must follow setContentView.
        init()

        // The same trim filter replaces any filters on the three password fields, found again by
        // the ids init used.
        val filters = arrayOf(trimFilter)
        findViewById<ClearEditText>(ViewIds.old_password_input_txt).filters = filters
        findViewById<ClearEditText>(ViewIds.new_pwd_1).filters = filters
        findViewById<ClearEditText>(ViewIds.new_pwd_2).filters = filters
    }

    override fun onDestroy() {
        // Keeps a progress dialog from outliving the screen when it closes while a request is
        // pending.
        getIBaseActivity().dismissPGDialog()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two must stay balanced.
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(ActionRes.REFRESH_TITLE_THEME)
        registerReceiver(receiver, filter)
        refreshTitleTheme()
    }

    companion object {
    }
}
