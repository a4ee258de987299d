/*
 * Runs the phone-number sign-up screen. It checks the typed number and requires the privacy
 * checkbox to be ticked. It then looks up a discovery server and asks it for a sign-up request id
 * before opening the code-entry screen. onCreate and initView wire the views, onResume clears the
 * checkbox and redraws the server info, and event-bus subscriptions let other screens close this
 * one or update the stored server. The retry and send counters are shared between discover's error
 * path and its recursive calls, which allows up to three server re-lookups before the screen gives
 * up.
 */
package ak.im.ui.activity

import ak.event.FindBoxFailedEvent
import ak.event.NeedShowHintFromServerException
import ak.im.BeepSettingActivity
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.AvatarManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.RoundImgView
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
import android.view.Window
import android.widget.CheckBox
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import app.event.LoginType
import app.event.UserInputEvent

import app.ids.ActionRes
import app.ids.DrawableRes
import app.ids.LayoutRes
import ids.StringRes
import app.ids.ViewIds

import app.util.ViewUtils

import io.reactivex.android.schedulers.AndroidSchedulers

import io.reactivex.schedulers.Schedulers

import app.net.NetworkUtils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Sign-up screen that can be dismissed with a swipe gesture. Registration runs either against the
 * configured server or, in master mode, against the current enterprise's discovery address.
 */
class BoxTalkRegisterActivity : SwipeBackActivity() {
    /**
     * Set once in onCreate from the "purpose" extra. When true, checkAndDiscover uses the
     * enterprise's discoverServerIP instead of the serverId, and the login link and the server
     * chooser are hidden or disabled.
     */
    var isRegisterForMaster = false

    /**
     * Counts server re-lookups in discover's error path. It is reset to 0 on a reply, when the
     * screen gives up, and when a re-lookup fails.
     */
    var retryTimes = 0
    /**
     * Passed to getRequestIdBeforeSign with each request. It is incremented only when the screen
     * gives up on an error that is neither a certificate error nor a server hint.
     */
    var smsSendCount = 0

    /**
     * Typed findViewById helpers. If the view has a different type, the implicit cast throws at
     * runtime.
     */
    private fun tv(id: Int): TextView = findViewById(id)

    private fun et(id: Int): ClearEditText = findViewById(id)

    private fun cb(id: Int): CheckBox = findViewById(id)

    private fun rl(id: Int): RelativeLayout = findViewById(id)

    private fun iv(id: Int): RoundImgView = findViewById(id)

    /**
     * Returns an empty string on any validation failure, after writing the reason into
     * phone_error, so callers only need to test for emptiness. Example: "138 0000 0000" loses its
     * spaces and becomes 11 digits, which passes the China length check. Codes outside China skip
     * the length check.
     */
    private fun readPhoneNumber(): String {
        tv(ViewIds.phone_error).text = ""
        val phone = et(ViewIds.accountInput).text.toString().trim().replace(" ", "")
        if (phone.isEmpty()) {
            tv(ViewIds.phone_error).text = getString(StringRes.phone_should_not_be_null)
            return ""
        }
        val countryCode = AppConfigManager.getInstance().countryCode
        if (AkeyChatUtils.isChina(countryCode)) {
            if ((phone.length != 11)) {
                tv(ViewIds.phone_error).text = getString(StringRes.illegal_phone_number)
                return ""
            }
        }
        return AkeyChatUtils.getWholePhone(countryCode, phone)
    }

    @SuppressLint("CheckResult")
    private fun checkAndDiscover(wholePhone: String) {
        if (!cb(ViewIds.check_privacy).isChecked) {
            showPrivacyPopupwindow()
            return
        }
        iBaseActivity.showPGDialog(StringRes.please_wait)
        tv(ViewIds.phone_error).text = ""
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            iBaseActivity.dismissPGDialog()
            iBaseActivity.showAlertDialog(this.getString(StringRes.please_check_your_network_configure)) {
                iBaseActivity.dismissAlertDialog()
            }
            return
        }
        var path: String
        if (isRegisterForMaster) {
            val currentEnterpriseInfo = EnterpriseManager.getInstance().currentEnterpriseInfo
            path = currentEnterpriseInfo.discoverServerIP
        } else {
            path = AppConfigManager.getInstance().serverId
        }

        discover(wholePhone, path)
    }

    /**
     * Name of the enterprise last drawn. refreshServerInfo redraws the logo and text only when
     * this name changes, so the initial empty value forces the first draw.
     */
    private var enterpriseName = ""

    fun initView() {
        // Both links share this one Intent. Each click overwrites the "purpose" extra before
        // starting the activity.
        val intentWebView = Intent(this, WebViewActivity::class.java)
        tv(ViewIds.tv_policy).setOnClickListener {
            intentWebView.putExtra("purpose", "62c151646774c20e")
            startActivity(intentWebView)
        }
        tv(ViewIds.tv_privacy).setOnClickListener {
            intentWebView.putExtra("purpose", "234fr56gce5gc5t5")
            startActivity(intentWebView)
        }
        tv(ViewIds.to_login).setOnClickListener {
            finish()
        }
        setCountryCode(AppConfigManager.getInstance().countryCode)
        tv(ViewIds.set_btn).setOnClickListener {
            startActivity(Intent(this, BeepSettingActivity::class.java))
        }
        rl(ViewIds.beep_choose_server_layout).setOnClickListener {
            AkeyChatUtils.startChooseEnterpriseActivity(this, "scan_server")
        }
        tv(ViewIds.countryCodeTV).setOnClickListener {
            AkeyChatUtils.startSelectCountry(this)
        }

        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // The continue button is enabled only while the input holds text.
                    this@BoxTalkRegisterActivity.tv(ViewIds.sign_continue).isEnabled = (et(ViewIds.accountInput).text.isNotEmpty())
                    this@BoxTalkRegisterActivity.tv(ViewIds.phone_error).text = ""
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        }
        et(ViewIds.accountInput).addTextChangedListener(textWatcher)
        tv(ViewIds.sign_continue).setOnClickListener {
            val wholePhone = readPhoneNumber()
            if (wholePhone.isNotEmpty()) {
                checkAndDiscover(wholePhone)
            }
        }
        // Set after the watcher is attached, so a prefilled number immediately enables the
        // continue button. A missing extra leaves the field empty.
        et(ViewIds.accountInput).setText(intent.getStringExtra("register_phone"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with request code 25 is handled. A missing countryNumber extra stores
        // and shows an empty code.
        if (resultCode == Activity.RESULT_OK && requestCode == 25) {
            if (data != null) {
                val countryNumber = data.getStringExtra("countryNumber") ?: ""
                AppConfigManager.getInstance().countryCode = countryNumber
                setCountryCode(countryNumber)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_box_talk_register)
        ViewUtils.gone(tv(ViewIds.server_name_txt_title))
        tv(ViewIds.app_name).text = this.getString(StringRes.signup_btn) + this.getString(StringRes.app_name)
        tv(ViewIds.server_name_txt).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                val serverName = tv(ViewIds.server_name_txt).text
                if (serverName != null && !serverName.isEmpty()) {
                    ViewUtils.visible(tv(ViewIds.server_name_txt_title))
                } else {
                    ViewUtils.gone(tv(ViewIds.server_name_txt_title))
                }
            }

        })
        // Registration is needed for the two @Subscribe handlers and is undone in onDestroy.
        EventBusUtils.register(this)

        isRegisterForMaster = (ActionRes.REG_BT_MASTER == intent.getStringExtra("purpose"))
        if (isRegisterForMaster) {
            ViewUtils.gone(tv(ViewIds.to_login))
            ViewUtils.gone(tv(ViewIds.choose_server))
            rl(ViewIds.beep_choose_server_layout).isEnabled = false
        }
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    /**
     * Any LoginType event closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: LoginType) {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Consent is cleared on every resume, including returns from the policy pages, so the user
        // has to tick it again.
        cb(ViewIds.check_privacy).isChecked = false
        refreshServerInfo()
    }

    fun queryEnterpriseFail(string: String?) {
        iBaseActivity.showAlertDialog(string) {
            iBaseActivity.dismissAlertDialog()
        }
    }

    fun setCountryCode(countryCode: String) {
        tv(ViewIds.countryCodeTV).text = "+" + countryCode
    }

    /**
     * The popup is built on the first call and reused afterwards. It anchors below the checkbox,
     * shifted 46dp left, and a background thread closes it on the UI thread after two seconds.
     */
    fun showPrivacyPopupwindow() {
        val popuwindowPrivacy = View.inflate(this, LayoutRes.popuwindow_privacy_layout, RelativeLayout(this))
        if (privacyPopupwindow == null) {
            privacyPopupwindow = PopupWindow(popuwindowPrivacy, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            privacyPopupwindow!!.isTouchable = true
            val dw = ColorDrawable(0x00000000)
            privacyPopupwindow?.setBackgroundDrawable(dw)
        }

        privacyPopupwindow?.showAsDropDown(cb(ViewIds.check_privacy), -ViewUtils.dp2px(46f, this), 0, Gravity.START)
        doAsync {
            //2s后消失弹窗
            Thread.sleep(2000)

            uiThread {
                privacyPopupwindow?.dismiss()
            }
        }
    }

    var privacyPopupwindow: PopupWindow? = null

    private fun refreshServerInfo() {
        // A non-empty userInput is shown in preference to the enterpriseId. Nothing happens while
        // no server is set.
        AppConfigManager.getInstance().server?.let {
            if (it.enterpriseName != enterpriseName) {
                AvatarManager.getInstance().displayImage(it.enterpriseLogo, DrawableRes.ic_default_server, iv(ViewIds.server_name_img))
                tv(ViewIds.server_name_txt).text = if (AppConfigManager.getInstance().server.userInput.isNullOrEmpty()) it.enterpriseId else AppConfigManager.getInstance().server.userInput
                enterpriseName = it.enterpriseName
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UserInputEvent) {
        // Stores the input on the current server. refreshServerInfo shows it the next time the
        // enterprise name changes.
        AppConfigManager.getInstance().server.userInput = event.input
    }

    @SuppressLint("CheckResult")
    fun discover(wholePhone: String, path: String) {
        AKCDiscoverManager.getInstance().getServer(path, 2, {
            if (it.error.code == -1) {
                AppConfigManager.getInstance().setAndSaveServerInfo(it.server)
            }
            AppConfigManager.getInstance().getRequestIdBeforeSign(wholePhone, smsSendCount).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                retryTimes = 0
                iBaseActivity.dismissPGDialog()
                if (it.returnCode == 0) {
                    it.phone = wholePhone
                    AppConfigManager.getInstance().setReqSignUpResult(it)
                    if (AppConfigManager.isSupportSmsService()) {
                        val istip = Intent(this@BoxTalkRegisterActivity, BoxTalkRegisteCodeActivity::class.java)
                        istip.putExtra("phone", wholePhone)
                        startActivity(istip)
                    } else {
                        Log.d("BoxTalkRegisterActivity", "dont support register")
                    }
                } else if (it.returnCode == 128 * 1024) {
                    iBaseActivity.closeInput(et(ViewIds.accountInput))
                    iBaseActivity.showTIPAlertDialog(it.description, this@BoxTalkRegisterActivity.getString(StringRes.go_to_login)) {
                        iBaseActivity.dismissAlertDialog()
                        finish()
                    }
                } else {
                    Log.d("BoxTalkRegisterActivity", "phone error is ${it.description}")
                    tv(ViewIds.phone_error).text = it.description
                }
            }, {
                // Error path. A FindBoxFailedEvent is shown at once without any retry.
                Log.i("BoxTalkRegisterActivity", "retryTimes is $retryTimes")
                if (it is FindBoxFailedEvent) {
                        iBaseActivity.dismissPGDialog()
                        iBaseActivity.showAlertDialog(it.error) { iBaseActivity.dismissAlertDialog() }

                } else {
                    // Gives up when the network is down or three re-lookups are done. Example:
                    // failures at counts 0, 1 and 2 each retry, and the failure at count 3 stops.
                    if (!NetworkUtils.isNetWorkAvailableInPhysical() || retryTimes >= 3) {
                        retryTimes = 0
                        iBaseActivity.dismissPGDialog()
                        if (AkeyChatUtils.IsOrContainCertificateException(it)) {
                            iBaseActivity.showAlertDialog(this@BoxTalkRegisterActivity.getString(StringRes.certificate_verify_failed)) { iBaseActivity.dismissAlertDialog() }
                        } else if (it is NeedShowHintFromServerException) {
                            iBaseActivity.showAlertDialog(it.error) { iBaseActivity.dismissAlertDialog() }
                        } else {
                            smsSendCount++
                            iBaseActivity.dismissPGDialog()
                            tv(ViewIds.phone_error).text = this.getString(StringRes.net_err_op_failed)
                        }
                    } else {
                        // Re-looks up the server with argument 1. On code -1 it saves the server
                        // and recurses with the saved serverId, not the original path, so a
                        // master-mode path is replaced from then on. Any other code ends the
                        // attempt with the server's description.
                        retryTimes++
                        AKCDiscoverManager.getInstance().getServer(path, 1, {
                            if (it.error.code == -1) {
                                AppConfigManager.getInstance().setAndSaveServerInfo(it.server)
                                discover(wholePhone, AppConfigManager.getInstance().serverId)
                            } else {
                                retryTimes = 0
                                iBaseActivity.dismissPGDialog()
                                queryEnterpriseFail(it.error.description)
                            }
                        }, true)
                    }
                }
            })

        })
    }

    /**
     * Empty companion object.
     */
    companion object
}
