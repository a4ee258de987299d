/*
 * Takes a new password from one input field, checks it, and hands it to either the sign-up flow or
 * the password-reset flow, depending on the purpose the base activity reports. The Next button, or
 * the keyboard's Next action, runs onNextClick, which validates the text and shows any problem in
 * the hint TextView. Sign-up stores the password on AccountManager's pending sign-up request and
 * opens the profile screen; when SMS is unsupported, the sign-up code is verified first on a
 * background thread. Reset sends the password on the io scheduler behind a progress dialog and
 * handles the result on the main thread.
 */
package ak.im.ui.activity

import ak.im.module.AccountInfo
import ak.im.module.ResetPwdData
import ak.im.sdk.manager.AccountManager
import ak.im.ui.view.ClearEditText
import ak.im.uitls.AKTools
import im.utils.AkeyChatUtils
import im.utils.Log

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import app.ids.LayoutRes
import ids.StringRes
import app.ids.ViewIds

import io.reactivex.schedulers.Schedulers

import io.reactivex.android.schedulers.AndroidSchedulers

import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewEditorActionEvent

import api.ApiResponse

import java.util.concurrent.TimeUnit

class InputPasswordActivity:BaseInputActivity(){
    private fun onNextClick(activity: InputPasswordActivity, view: View){
        val pwd = activity.findViewById<ClearEditText>(ViewIds.codeInput).text.toString().trim()
        val result = AKTools.checkAKPwd(pwd)
        // checkAKPwd returns a string resource id describing the problem, so any positive value
        // stops here and shows that text; only a non-positive value lets the password through.
        if (result > 0){
            Log.w(TAG,"check password filed:"+activity.getString(result))
            activity.hintErrorRes(result)
            return
        }
        if (activity.isSignUpFlow()){
            //if it's signUpFlow without sms service, verify code first
            if (!AccountManager.isSupportSmsService()){
                // With no pending sign-up request, nothing is sent and the screen stays as it is.
                AccountManager.getInstance().reqSignUpResult?.let{
                    sgResult->
                    AccountManager.getInstance().verifySMSCodeForSignUp(sgResult.reqId,"1024")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                onSignUpCodeVerified(activity, pwd, it)
                            }, {
                                Log.w(TAG, "verify sign-up code failed: " + it.message)
                                // Falls back to the generic network error text when the throwable
                                // carries no message.
                                activity.hintError(it.message ?: activity.getString(StringRes.net_err_op_failed))
                            })
                }
            }else {
                AccountManager.getInstance().reqSignUpResult?.let {
                    it.password = pwd
                }
                AkeyChatUtils.startInputProfilesActivity(activity.iBaseActivity,activity.mPurpose)
            }
        }else if (activity.isResetPwdFlow()){
            activity.iBaseActivity.showPGDialog(StringRes.please_wait)
            // run makes reqId refer to the pending reset data; when that data is null, no request
            // is sent.
            AccountManager.getInstance().getmReqsetPwdData()?.run {
                AccountManager.getInstance().doResetPwd(reqId, pwd)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({onResetPwdResult(activity,it)},{onResetPwdError(activity,it)})
            }
        }
    }

    /**
     * The second argument receives the password from onNextClick. It is stored on the sign-up
     * request, and the profile screen opens, only when returnCode is 0; otherwise the server's
     * description is shown.
     */
    private fun onSignUpCodeVerified(activity:InputPasswordActivity,inputSMSCode:String,apiResponse:ApiResponse){
        activity.iBaseActivity.dismissPGDialog()
        if(apiResponse.returnCode == 0) {
            //if it's signupFlow
            AccountManager.getInstance().reqSignUpResult?.let{
                it.password = inputSMSCode
            }
            AkeyChatUtils.startInputProfilesActivity(activity.iBaseActivity,activity.mPurpose)
        } else {
            //show error
            activity.hintError(apiResponse.description)
        }
    }

    private fun onResetPwdResult(activity: InputPasswordActivity,rspData: ResetPwdData){
        activity.iBaseActivity.dismissPGDialog()
        if(rspData.returnCode == 0) {
            // Clears the password AccountManager keeps in memory so the old one is not reused.
            AccountManager.getInstance().password = ""
            //clear old password from accountInfos
            val phone = AccountManager.getInstance().getmReqsetPwdData().phone
            // An empty phone skips both the account lookup and the save.
            if (phone.isNotEmpty()){
                var accountInfo:AccountInfo?=null

                // The first stored account whose phone equals the reset phone is used; if none
                // matches, no password is cleared but the list is still saved.
                for (tmpAccountInfo in AccountManager.getInstance().accountInfos){
                    if (phone == tmpAccountInfo.phone){
                        accountInfo = tmpAccountInfo
                        break
                    }
                }
                accountInfo?.run {
                    pwd = ""
                }
                AccountManager.getInstance().saveAccountInfos()
            }
            activity.iBaseActivity.showToast(StringRes.password_reset_success)
            // Finishing after starting the success screen takes this screen off the back stack.
            activity.startActivity(Intent(activity,BoxTalkResetPwdSuccessActivity::class.java))
            activity.finish()
        } else {
            activity.hintError(rspData.description)
        }
    }

    private fun onResetPwdError(activity: InputPasswordActivity, error:Throwable){
        activity.iBaseActivity.dismissPGDialog()
        Log.w(TAG, "reset password failed: " + error.message)
        activity.hintError(error.message ?: activity.getString(StringRes.net_err_op_failed))
    }

    private fun onEditorAction(activity:InputPasswordActivity,evt:TextViewEditorActionEvent){
        // Only the Next action counts; it reuses the button's click so validation stays in
        // onNextClick.
        if (evt.actionId() == EditorInfo.IME_ACTION_NEXT){
            activity.findViewById<Button>(ViewIds.nextStep).performClick()
        }
    }

    override fun hintErrorRes(resId: Int) {
        hintError(getString(resId))
    }

    override fun hintError(str: String) {
        // Only a non-empty message closes the soft keyboard; an empty string just blanks the hint,
        // which is how onCreate, onResume and each edit clear old errors.
        if (str.isNotEmpty()) iBaseActivity.closeInput()
        findViewById<TextView>(ViewIds.hintTV)?.run {
            text = str
            visible(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_input_password)
        findViewById<TextView>(ViewIds.tv_title_back).text = ""
        hintError("")
        val passWordTV = findViewById<ClearEditText>(ViewIds.codeInput)
        val passwordSwitch = findViewById<ImageView>(ViewIds.passwordSwitch)
        AKTools.addClickListenerForPasswordSwitch(passWordTV,passwordSwitch)
        val activity = this
        findViewById<Button>(ViewIds.nextStep).setOnClickListener { onNextClick(activity, it) }
        // Each edit clears the error and enables Next whenever the raw text has at least one
        // character; trimming happens later in onNextClick, so spaces alone still enable the
        // button.
        findViewById<ClearEditText>(ViewIds.codeInput).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                hintError("")
                s?.run {
                    findViewById<Button>(ViewIds.nextStep).isEnabled = length > 0
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // throttleFirst keeps the first editor action and drops any others within the base
        // activity's click response time, so a repeated Next press cannot submit twice;
        // addDisposable hands the subscription to the base activity's tracking.
        addDisposable(
            RxTextView.editorActionEvents(findViewById<ClearEditText>(ViewIds.codeInput))
                    .throttleFirst(iBaseActivity.defaultClickEventResponseTime(),TimeUnit.MILLISECONDS)
                    .subscribe{
                        onEditorAction(activity, it)
                    })
    }

    override fun onResume() {
        super.onResume()
        hintError("")

    }

    companion object {
        val TAG = "InputPhoneActivity"

    }
}
