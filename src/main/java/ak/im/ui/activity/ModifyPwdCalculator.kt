/*
 * Lets the user change the calculator passcode kept in the "FlutterSharedPreferences" file.
 * onCreate reads the current calculator name, builds the key
 * "flutter.axt_calculator_<name>_passcode" and caches the stored passcode. The modify button runs
 * validateInput against that cached value, then writes the new passcode under the same key and
 * closes on success. Every passcode is normalized first, with "*" turned into "x" and "÷" into
 * "/", so that stored and typed values compare alike. The title bar colours follow the security
 * mode through a receiver that is registered in onResume and unregistered in onPause.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AKeyManager
import im.utils.AkeyChatUtils
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.ids.ActionRes
import app.ids.ColorRes
import app.ids.DrawableRes
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds

/**
 * 修改计算器密码
 */
class ModifyPwdCalculator : SwipeBackActivity() {
    private var oldPwdInput: EditText? = null
    private var newPwdInput: EditText? = null
    private var newPwdConfirmInput: EditText? = null
    private var modifyButton: Button? = null
    private var context: Context? = null
    private var titleBack: TextView? = null
    private var prefs: SharedPreferences? = null
    private var calculatorName: String = ""
    private var passcodeKey: String = ""
    /**
     * Set in onCreate and already normalized, so validateInput can compare the typed old passcode
     * with it directly.
     */
    private var expectedPasscode: String = ""

    /**
     * Checks run in a fixed order: empty fields, wrong old passcode, confirmation mismatch,
     * length, allowed pattern, then unchanged passcode. The first check that fails shows its own
     * toast and returns false.
     */
    private fun validateInput(): Boolean {
        // If any field is empty, execution falls through to the final return false.
        if (!AkeyChatUtils.isEmpty(oldPwdInput!!, resources.getString(StringRes.old_pwd)) &&
            !AkeyChatUtils.isEmpty(newPwdInput!!, resources.getString(StringRes.new_pwd)) &&
            !AkeyChatUtils.isEmpty(newPwdConfirmInput!!, resources.getString(StringRes.input_new_pwd_again))) {

            // Turns the calculator's "*" into "x" and "÷" into "/" so that "12*3" and "12x3" count
            // as the same passcode.
            val oldPwd = oldPwdInput!!.text.toString().replace("*", "x").replace("÷", "/")
            val newPwd = newPwdInput!!.text.toString().replace("*", "x").replace("÷", "/")
            val newPwdConfirm = newPwdConfirmInput!!.text.toString().replace("*", "x").replace("÷", "/")

            if (oldPwd != expectedPasscode) {
                getIBaseActivity().showToast(getString(StringRes.old_pwd_mismatch))
                return false
            }

            if (newPwd != newPwdConfirm) {
                getIBaseActivity().showToast(getString(StringRes.new_pwd_mismatch))
                return false
            }

            // Length is measured after normalization, so "12x" (3 characters) is rejected and
            // "12x3" passes.
            if (newPwd.length < 4) {
                getIBaseActivity().showToast(getString(StringRes.axt_pwd_calculator))
                return false
            }

            // The passcode must be digits, then at most one of + - x / or a dot, then optional
            // digits. "12x34" and "1234" match, while "x12" and "1+2+3" do not.
            if (!"^[0-9]+[+\\-x/.]?\\d*".toRegex().matches(newPwd)) {
                getIBaseActivity().showToast(getString(StringRes.axt_pwd_matcher))
                return false
            }

            if (oldPwd == newPwd) {
                getIBaseActivity().showToast(getString(StringRes.new_pwd_old_same))
                return false
            }

            return true
        }
        return false
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onModifyClicked(view: View) {
        if (validateInput()) {
            // Builds the key again from the current name at click time; it reads the same
            // preferences file that prefs points to.
            val flutterPrefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val currentCalculatorName = flutterPrefs.getString("flutter.axt_calculator_name", "")
            val currentPasscodeKey = "flutter.axt_calculator_${currentCalculatorName}_passcode"
            
            val newPwdValue = newPwdInput?.text.toString().replace("*", "x").replace("÷", "/")
            
            // commit writes synchronously and returns false if the write failed, so the activity
            // stays open for another try.
            val success = prefs!!.edit()
                .putString(currentPasscodeKey, newPwdValue)
                .commit()
            
            if (success) {
                AkeyChatUtils.showToast("修改成功")
                finish()
            } else {
                AkeyChatUtils.showToast("修改失败，请重试")
            }
        }
    }


    /**
     * Recolours the title whenever the security mode changes while the activity is in the
     * foreground.
     */
    private val secModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (ActionRes.SEC_MODE_CHANGED == action) {
                updateTitleBackground()
            }
        }
    }

    private fun updateTitleBackground() {
        val mMainHead = findViewById<View>(ViewIds.main_head_axt)
        // The string "running_switch_on" selects the secure colour set; any other value uses the
        // non-secure one.
        if ("running_switch_on" == AKeyManager.getInstance().getSecMode()) {
            mMainHead?.setBackgroundColor(resources.getColor(ColorRes.sec_title_unpress))
            titleBack?.setBackgroundResource(DrawableRes.sec_title_selector)
        } else {
            mMainHead?.setBackgroundColor(resources.getColor(ColorRes.unsec_title_unpress))
            titleBack?.setBackgroundResource(DrawableRes.unsec_title_selector)
        }
    }

    @SuppressLint("CheckResult")
    private fun initViews() {
        context = this
        // The casts throw if the layout does not contain these views. The listeners are bound
        // here, before the preferences are read.
        titleBack = findViewById<View>(ViewIds.tv_title_back) as TextView
        titleBack!!.setOnClickListener { view -> onBackClicked(view) }
        modifyButton = findViewById<View>(ViewIds.modify_btn) as Button
        modifyButton!!.setOnClickListener { view -> onModifyClicked(view) }
        oldPwdInput = findViewById<View>(ViewIds.old_password_input_txt) as EditText
        newPwdInput = findViewById<View>(ViewIds.new_pwd_1) as EditText
        newPwdConfirmInput = findViewById<View>(ViewIds.new_pwd_2) as EditText
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        
        // Must run before the content view is set, because Android rejects window feature requests
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_modify_pwd_calculator)
        initViews()
        
        // 读取计算器密码
        prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        calculatorName = prefs?.getString("flutter.axt_calculator_name", "").toString()
        passcodeKey = "flutter.axt_calculator_${calculatorName}_passcode"
        // Falls back to "123456" when no passcode is stored for this calculator name.
        expectedPasscode = (prefs?.getString(passcodeKey, "123456").toString())
            .replace("*", "x").replace("÷", "/")
    }

    override fun onDestroy() {
        // Closes any progress dialog so that it does not outlive the activity.
        getIBaseActivity().dismissPGDialog()
        super.onDestroy()
    }

    override fun onPause() {

        super.onPause()

        // Paired with the registration in onResume; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(secModeReceiver)
    }

    override fun onResume() {

        super.onResume()

        val intentFilter = IntentFilter()
        intentFilter.addAction(ActionRes.SEC_MODE_CHANGED)
        registerReceiver(secModeReceiver, intentFilter)
        // Applies the current mode at once, because broadcasts sent while paused were not
        // received.
        updateTitleBackground()
    }

}
