/*
 * Collects the password and nickname for a pending sign-up and submits the registration. The
 * password check stores the accepted password in the shared `reqSignUpResult` on
 * `AppConfigManager`, and `register` later reads it back from there, so the check must pass before
 * the request is built. `register` runs local checks first, then an asynchronous server nickname
 * check, then `doRealSignUp` on an IO thread. On success it saves the password, sets the login key
 * and posts an auto-login event. On failure it shows an error and sends a report through
 * `AKCCheckPoint.aliyunLog`.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.module.SignUpBuilder
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.uitls.AKTools
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.Window

import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSONArray

import app.event.LoginType

import ak.im.R

import app.crypto.Md5Util

import io.reactivex.schedulers.Schedulers

import io.reactivex.android.schedulers.AndroidSchedulers

import app.net.NetworkUtils

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_boxtalk_register_pwd.*

class BoxTalkRegisterPwdActivity : SwipeBackActivity() {

    // Tag used for every log line written by this activity.
    private val logTag = "BoxTalkRegisterPwdActivity"

    // Set when a failed password check recolours the hint; the text watcher resets the colour on
    // the next edit only while this is true, so the repaint happens once per failure.
    var isRed: Boolean = false
    // Maximum nickname length, used by the input filter, the field hint and the too-long toast.
    val nickNameLength: Int = 128

    // Returns false and recolours the hint when `AKTools.checkAKPwd` reports a problem. Otherwise
    // it writes the trimmed password into the pending sign-up result and returns true.
    private fun validatePassword(): Boolean {
        val password: String = codeInput.text.toString().trim()
        val result = AKTools.checkAKPwd(password)
        // A positive result is used as a string resource id for the logged reason.
        if (result > 0) {
            Log.w(logTag, "check password filed:" + getString(result))
            pwd_error_hint.setTextColor(Color.parseColor("#F44C4C"))
            isRed = true
            return false
        }
        // If there is no pending sign-up result, nothing is stored, but the method still returns
        // true.
        AppConfigManager.getInstance().reqSignUpResult?.apply {
            setPassword(password)
        }


        return true
    }

    fun initView() {
        val codeInputEditText = codeInput
        AKTools.addClickListenerForPasswordSwitch(codeInputEditText, displayHideSwitch)
        back.setOnClickListener { finish() }
        // One watcher is shared by the password and nickname fields, so an edit to either
        // re-evaluates the continue button.
        val textWatch = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // The button enables when the password has more than 7 characters or the
                    // nickname is non-empty. For example, an 8-character password with an empty
                    // nickname enables it, and `register` then rejects the empty nickname.
                    sign_continue.isEnabled =
                            (codeInput.text.isNotEmpty() && codeInput.text.length > 7) || nickNameInput.text.isNotEmpty()
                }
                // Restores the normal hint colour after a failed check once the user types again.
                if (isRed) {
                    isRed = false
                    pwd_error_hint.setTextColor(ContextCompat.getColor(this@BoxTalkRegisterPwdActivity, R.color.gray_c7));
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }
        codeInputEditText.addTextChangedListener(textWatch)
        // The hint shows the length limit, formatted into the string resource.
        nickNameInput.hint = getString(R.string.boxtalk_input_name, nickNameLength)

        nickNameInput.addTextChangedListener(textWatch)
        val arrs = arrayOfNulls<InputFilter>(1)

        // Limits nickname length by clipping what is typed or pasted. For example, with a limit of
        // 128 and 120 characters already present, pasting 10 gives 120 + 10 ≥ 128, so only the
        // first 8 are kept. At 128 characters, input is dropped and a toast is shown.
        arrs[0] = InputFilter { source, _, _, _, _, _ ->
            var stringBuffer = source
            // Empty input, such as a deletion, passes through unchanged.
            if (source.isNotEmpty()) {
                if (nickNameInput.text.toString().length >= nickNameLength) {
                    iBaseActivity.showToast(
                        getString(
                            R.string.code_login_11, nickNameLength
                        )
                    )
                    stringBuffer = ""
                } else if (nickNameInput.text.toString().length + source.length >= nickNameLength) {
                    stringBuffer = source.subSequence(
                        0, nickNameLength - nickNameInput.text.toString().length
                    ).toString()
                }

            }
            stringBuffer
        }
        // Replaces any filters already set on the field with this single filter.
        nickNameInput.filters = arrs
        sign_continue.setOnClickListener {
            register()
        }
        //注册密码框
        codeInputEditText.filters = arrayOf(InputFilter { source: CharSequence, _: Int, _: Int, _: Spanned, _: Int, _: Int ->
            source.trim()
        })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features have to be requested before the content view is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_register_pwd)
        initView()
    }

    @SuppressLint("CheckResult")
    fun register() {

        val nickname = nickNameInput.text.toString().trim()

        if (nickname.isEmpty()) {
            val msg = getString(R.string.nickname_not_null)
            showErrorDialog(msg)
            return
        }
        if (AKCAppConfiguration.isNickBan(nickname)) {
            iBaseActivity.showAlertDialog(getString(R.string.lng_nickname_contain_sensitive),
                    getString(R.string.ensure), { iBaseActivity.dismissAlertDialog() }, true)
            return
        }
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {

            iBaseActivity.showAlertDialog(getString(R.string.please_check_your_network_configure)
            ) { iBaseActivity.dismissAlertDialog() }
            return
        }

        // Besides checking, this stores the password that the builder below reads as `password`.
        if (!validatePassword()) return


        // The nickname is sent as a one-element JSON array, checked under the field name
        // "mx_userNickname".
        val checkData = JSONArray()
        checkData.add(nickname)
        AkeyChatUtils.checkNickName(
                bindAutoDispose(),
                bindAutoDispose(), checkData, "mx_userNickname", null, true
        ) {
            // A true result stops with an alert; false proceeds to sign-up.
            if (it) {
                iBaseActivity.showAlertDialog(getString(R.string.check_string_name)) { iBaseActivity.dismissAlertDialog() }
            } else {
                val wechatNick: String = nickNameInput?.text.toString().trim()
                // The progress dialog is dismissed in the success and error callbacks of the
                // request below.
                iBaseActivity.showPGDialog(R.string.please_wait)
                // Inside this block, `reqId`, `password`, `userName` and `phone` come from the
                // pending sign-up result.
                AppConfigManager.getInstance().reqSignUpResult?.apply {
                    setNickname(nickname)
                    AppConfigManager.getInstance().phone = phone
                    val builder = SignUpBuilder()
                    builder.setReqId(reqId)
                    builder.setPassword(password)
                    builder.setUserName(userName)
                    builder.setNickname(nickname)
                    // Element 0 of the returned array goes to `setKeydata` and element 1 to
                    // `setSn`.
                    val data = AKeyManager.getInstance().bindingAkeyWhenSignUp()
                    builder.setKeydata(data[0])
                    builder.setSn(data[1])
                    // These other identifiers are sent as empty strings.
                    builder.setEmailAddress("")
                    builder.setWeChatNickName(wechatNick)
                    builder.setBdsId("")
                    builder.setThurayaId("")
                    builder.setWhatsAppId("")
                    AppConfigManager.getInstance().apply {
                        // This map step runs on the IO thread before `observeOn`, so username and
                        // phone are stored before the UI callback runs.
                        doRealSignUp(builder).map {
                            it.apply {
                                if (returnCode == 0) {
                                    //注册成功 设置用户名
                                    AppConfigManager.getInstance().reqSignUpResult?.apply {
                                        AppConfigManager.getInstance().username = userName
                                        AppConfigManager.getInstance().phone = phone
                                    }

                                }
                            }
                        }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .`as`(bindAutoDispose())
                                .subscribe({
                                    iBaseActivity.dismissPGDialog()

                                    // A return code of 0 means success; any other code takes the
                                    // error branch.
                                    if (it.returnCode == 0) {
                                        finish()
                                        AppConfigManager.getInstance().reqSignUpResult?.apply {
                                            // The password is saved in two forms: an MD5 hash and
                                            // a copy encrypted with the public key.
                                            AppConfigManager.getInstance().savePassword(
                                                    Md5Util.MD5Encode(password),
                                                    AKeyManager.getInstance().encryptPasswordByPublicKey(password)
                                            )
                                            AppConfigManager.getInstance().setLoginKey(phone)
                                            // Together with the event below, this hands control to
                                            // whatever listener performs the automatic login.
                                            AppConfigManager.getInstance().loginCategory = 1
                                            EventBusUtils.sendEvent(LoginType("auto_login_after_sign_up"))
                                        }
                                    } else {
                                        Log.w(logTag, "check error:" + it.description)
                                        // Falls back to a generic message when the server gives no
                                        // description.
                                        if (it.description.isNullOrEmpty()) showErrorDialog(getString(R.string.net_err_op_failed)) else showErrorDialog(
                                                it.description!!
                                        )
                                        // Builds the report with keys "e", "res" and "tex",
                                        // carrying the return code and description.
                                        val map = HashMap<String, String>()
                                        map["e"] = "4"
                                        map["res"] = "${it.returnCode}"
                                        map["tex"] = it.description
                                        AKCCheckPoint.aliyunLog(
                                                map,
                                                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value
                                        )
                                    }
                                }, {

                                    // On a thrown error there is no return code, so the report
                                    // sends "0" for "res" and the exception message as "tex".
                                    iBaseActivity.dismissPGDialog()
                                    Log.w(logTag, "check error message:" + it.message)
                                    AkeyChatUtils.logException(it)
                                    showErrorDialog(getString(R.string.net_err_op_failed))
                                    val map = HashMap<String, String>()
                                    map["e"] = 4.toString()
                                    map["res"] = 0.toString()
                                    map["tex"] = it.message.toString()

                                    AKCCheckPoint.aliyunLog(
                                            map,
                                            AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value
                                    )
                                })
                    }
                }
            }
            ""
        }

    }

    // Shows a dismissible alert with a single acknowledge button.
    fun showErrorDialog(error: String) {
        iBaseActivity.showAlertDialog(
                error,
                getString(R.string.know),
                { iBaseActivity.dismissAlertDialog() },
                true
        )
    }
}
