/*
 * Edits a group's sign-in settings: the switch, public and auto flags and the sign-in message
 * arrive as intent extras and are held in companion-object fields, so every instance shares them.
 * The toggles flip those fields, the text watcher keeps the message within 20 characters, and the
 * confirm button compares each value with the group GroupManager holds for simpleName, sending
 * only the changed attributes to the server through updateGroupInfo. A successful reply copies the
 * switch into the cached group and closes the screen.
 */
package ak.im.ui.activity

import ak.im.module.Group
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.SignManager
import im.utils.Log
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.CompoundButton
import app.ids.LayoutRes
import ids.StringRes
import kotlinx.android.synthetic.main.activity_sign_setting.*
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SignSettingActivity : SlideBaseActivity() {
    /**
     * Static state that outlives the activity and is overwritten by each onCreate; oldTime and
     * newTime throttle the over-length toast.
     */
    companion object{
        var switch = false
        var `public` = false
        var auto = false
        lateinit var message: String
        var simpleName = ""
        var oldTime: Long = 0
        var newTime: Long = 0
    }

    /**
     * When open, shows the detail section and loads it from the companion fields; message is
     * lateinit, so it must be assigned first, which onCreate does before its first call.
     */
    private fun refreshSignViews(open: Boolean) {
        if (open) {
            isOpen.visible()
            sign_function_btn.setCheckedImmediately(switch)
            sign_auto_btn.setCheckedImmediately(auto)
            sign_public_btn.setCheckedImmediately(`public`)
            sign_password_edit.setText(message)
        }else{
            isOpen.gone()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_sign_setting)

        switch = intent.getBooleanExtra("sign_in_switch", false)
        `public` = intent.getBooleanExtra("sign_in_public", false)
        auto = intent.getBooleanExtra("sign_in_auto", false)
        message = intent.getStringExtra("sign_in_message") ?: ""
        simpleName = intent.getStringExtra("aim_group") ?: ""

        refreshSignViews(switch)

        tv_title_back.setOnClickListener{ onBackClick(it) }

        sign_function_btn.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // The flag is flipped on every change event rather than read from isChecked, while
                // the section's visibility follows the button's own checked state.
                switch = !switch
                refreshSignViews(sign_function_btn.isChecked)
            }
        })

        sign_public_btn.setOnClickListener { togglePublic(it) }
        sign_auto_btn.setOnClickListener { toggleAuto(it) }
        sureBtn.setOnClickListener { onSureClick(it) }
        sign_repeat_btn.setOnClickListener { onRepeatClick(it) }
        //限制签到描述的长度
        sign_password_edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Over-long input is trimmed to its first 20 characters and the cursor moved to
                // the end; the trimming setText fires this callback again, but the length is then
                // 20, so it stops there.
                if (sign_password_edit.text.toString().length > 20) {
                    // The first overflow stamps oldTime and shows the toast; later ones take the
                    // previous truncation time as oldTime, so a toast appears only when 800 ms or
                    // more separate two overflows. E.g. overflows at 0, 500 and 2000 ms toast at 0
                    // and 2000 only.
                    if (oldTime == 0L) {
                        oldTime = System.currentTimeMillis()
                        showToast(getString(StringRes.sign_setting_message))
                    } else {
                        oldTime = newTime
                    }
                    newTime = System.currentTimeMillis()
                    if (newTime - oldTime < 800L) {
                    } else {
                        showToast(getString(StringRes.sign_setting_message))
                    }
                    sign_password_edit.setText(sign_password_edit.text.toString().substring(0, 20))
                    sign_password_edit.setSelection(sign_password_edit.text.length)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    private fun onBackClick(v: View){
        finish()
    }

    private fun togglePublic(v: View){
        `public` =  !`public`
    }

    private fun toggleAuto(v: View) {
        auto = !auto
    }

    private fun onSureClick(v: View) {
        submitChanges()
    }

    private fun onRepeatClick(v: View) {
        SignManager.getInstance().handleResetSignData(this, getString(StringRes.reset_sign_dialog), simpleName)
    }

    /**
     * Builds parallel lists of attribute names and string values; with no cached group every flag
     * counts as changed, but nothing is sent because the request needs the group.
     */
    private fun submitChanges(){
        val attrs = ArrayList<String>()
        val values = ArrayList<String>()
        val group = GroupManager.getInstance().getGroupBySimpleName(simpleName)
        if (group == null || group.isOpenOfSign != switch) {
            attrs.add("sign_in_switch")
            values.add(switch.toString())
        }
        if (group == null || group.isPublicOfSign != `public`) {
            attrs.add("sign_in_public")
            values.add(`public`.toString())
        }
        if (group == null || group.isAutoOfSign != auto) {
            attrs.add("sign_in_auto")
            values.add(auto.toString())
        }
        // An empty message is replaced by a default string before the sensitive-word check, so
        // that default is what gets checked, compared and sent.
        if (sign_password_edit.text == null || sign_password_edit.text.isEmpty()) {
            sign_password_edit.setText(getString(StringRes.setting_sign_three))
        }
        // A message that fails the sensitive-word check ends the submit with a toast and nothing
        // is sent.
        if (AppConfigManager.getInstance().checkSensitive(sign_password_edit.text.toString())) {
            iBaseActivity.showToast(StringRes.lng_sensitive_signin_fobid_send_info)
            return
        }
        if (group != null) {
            if (group.passwordOfSign != sign_password_edit.text.toString()) {
                attrs.add("sign_in_message")
                values.add(sign_password_edit.text.toString())
            }
        }
        if (group != null) {
            updateGroupInfo(attrs.toTypedArray(), values.toTypedArray(), group)
        }
    }

    private fun updateGroupInfo(attrs: Array<String>, values: Array<String>, mGroup: Group) {
        // The progress dialog is dismissed in the error and completion handlers; a reply of
        // "success" updates the cached group's isOpenOfSign and finishes, while any other reply is
        // shown as a toast.
        iBaseActivity.showPGDialog(null, getString(StringRes.changeing_group), true)
        GroupManager.getInstance().updateGroupInfoToServerWithRx(mGroup, attrs, values)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {s->
                            if (s == "success") {
                                iBaseActivity.showToast(getString(StringRes.setting_sign_success))
                                val group = GroupManager.getInstance().getGroupBySimpleName(simpleName)
                                group?.isOpenOfSign = switch
                                finish()
                            } else {
                                iBaseActivity.showToast(s)
                            }
                        }
                        , { e ->
                            iBaseActivity.dismissPGDialog()
                            e.printStackTrace()
                            Log.w("SignSettingActivity", "update group info error")
                        }
                ) { iBaseActivity.dismissPGDialog() }
    }
}
