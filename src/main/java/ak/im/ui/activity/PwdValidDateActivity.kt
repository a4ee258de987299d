/*
 * Lets the user choose how long a saved password stays valid: never (0), 7 days, 30 days or
 * forever (-1). A tap stores the value in pwdValidDays, redraws the four check icons and sends the
 * value to AppConfigManager through an Rx call that runs on the io thread and reports back on the
 * main thread. The tap also copies the config's save date and validity tag into the first account
 * entry and persists it. Every choice except never also saves the password on a background thread.
 * Accounts with loginCategory 3 or 4 get disabled rows, a visible hint and a different selected
 * icon.
 */
package ak.im.ui.activity

import ak.im.sdk.manager.AppConfigManager
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ids.DrawableRes
import app.ids.LayoutRes
import ids.StringRes
import app.ids.ViewIds
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.doAsync

class PwdValidDateActivity : SlideBaseActivity() {

    /**
     * Filled in onCreate; the four row views are used only to disable them for restricted
     * accounts.
     */
    private var titleBackView: TextView? = null
    private var neverView: View? = null
    private var sevenView: View? = null
    private var thirtyView: View? = null
    private var foreverView: View? = null

    /**
     * 代表所选的时间，顺序为存储密码时间定义顺序，做判断使用
     */
    private var pwdValidDays: Int = 0

    /**
     * Copies whatever getmPwdSetDate and pwdSaveValidDate hold at the moment of the call into
     * accountInfos[0]; an empty accountInfos list would throw here.
     */
    private fun saveAccountInfo() {
        val configManager = AppConfigManager.getInstance()
        configManager.accountInfos[0].savePwdData = configManager.getmPwdSetDate()
        configManager.accountInfos[0].savePwdTag = configManager.pwdSaveValidDate
        configManager.saveAccountInfos()
    }

    /**
     * Checked both in onCreate and on every redraw of the icons.
     */
    private fun isLoginCategoryRestricted(): Boolean {
        return AppConfigManager.getInstance().loginCategory == 3
                || AppConfigManager.getInstance().loginCategory == 4
    }

    /**
     * Runs on Anko's background executor; callers continue without waiting for it.
     */
    private fun savePasswordAsync() {
        doAsync {
            val password = AppConfigManager.getInstance().password
            val encryptedPassword = AppConfigManager.getInstance().encryptedPassword
            AppConfigManager.getInstance().savePassword(password, encryptedPassword)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_pwd_valid_date)
        titleBackView = find<TextView>(ViewIds.tv_title_back)
        neverView = find<View>(ViewIds.rl_never)
        sevenView = find<View>(ViewIds.rl_7)
        thirtyView = find<View>(ViewIds.rl_30)
        foreverView = find<View>(ViewIds.rl_forever)

        val codeHint = find<TextView>(ViewIds.code_hint)

        //特殊登录类型的账号不能修改保存密码的设置
        if (isLoginCategoryRestricted()) {
            neverView!!.isEnabled = false
            sevenView!!.isEnabled = false
            thirtyView!!.isEnabled = false
            foreverView!!.isEnabled = false
            codeHint.visible()
        } else {
            codeHint.gone()
        }
        titleBackView?.setOnClickListener { onBackClicked(it) }

        // The screen opens showing the setting already stored in the config.
        pwdValidDays = AppConfigManager.getInstance().pwdSaveValidDate

        updateSelectedOption(pwdValidDays)

    }

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * Unlike the other three options, choosing never does not call savePasswordAsync.
     */
    fun clickNever(view: View) {
        pwdValidDays = 0
        updateSelectedOption(pwdValidDays)
        updatePwdValidDate()

        saveAccountInfo()
    }

    /**
     * Redrawing before the request makes the new choice visible at once; onUpdateFailed reverts it
     * if the request fails.
     */
    fun clickSeven(view: View) {
        pwdValidDays = 7
        updateSelectedOption(pwdValidDays)
        updatePwdValidDate()
        savePasswordAsync()
        saveAccountInfo()


    }

    fun clickThirty(view: View) {
        pwdValidDays = 30
        updateSelectedOption(pwdValidDays)
        updatePwdValidDate()
        savePasswordAsync()
        saveAccountInfo()
    }

    fun clickForever(view: View) {
        // -1 encodes forever in both the config value and the switch below.
        pwdValidDays = -1
        updateSelectedOption(pwdValidDays)
        updatePwdValidDate()
        savePasswordAsync()
        saveAccountInfo()
    }

    /**
     * Icons are looked up on every call; the chosen row gets resId and the other three get
     * ic_user_unselect.
     */
    private fun updateSelectedOption(sel: Int) {
        var resId = DrawableRes.ic_user_selected
        if (isLoginCategoryRestricted()) {
            resId = DrawableRes.ic_unselected_2
        }
        val neverSaveIcon = find<ImageView>(ViewIds.iv_1)
        val sevenDaysIcon = find<ImageView>(ViewIds.iv_2)
        val thirtyDaysIcon = find<ImageView>(ViewIds.iv_3)
        val foreverIcon = find<ImageView>(ViewIds.iv_4)

        when (sel) {
            //永远有效
            -1 -> {

                neverSaveIcon.setImageResource(DrawableRes.ic_user_unselect)
                sevenDaysIcon.setImageResource(DrawableRes.ic_user_unselect)
                thirtyDaysIcon.setImageResource(DrawableRes.ic_user_unselect)
                foreverIcon.setImageResource(resId)
            }

        //7天有效
            7 -> {
                neverSaveIcon.setImageResource(DrawableRes.ic_user_unselect)
                sevenDaysIcon.setImageResource(resId)
                thirtyDaysIcon.setImageResource(DrawableRes.ic_user_unselect)
                foreverIcon.setImageResource(DrawableRes.ic_user_unselect)
            }
        //30天有效
            30 -> {
                neverSaveIcon.setImageResource(DrawableRes.ic_user_unselect)
                sevenDaysIcon.setImageResource(DrawableRes.ic_user_unselect)
                thirtyDaysIcon.setImageResource(resId)
                foreverIcon.setImageResource(DrawableRes.ic_user_unselect)
            }
        //永不保存
            0 -> {
                neverSaveIcon.setImageResource(resId)
                sevenDaysIcon.setImageResource(DrawableRes.ic_user_unselect)
                thirtyDaysIcon.setImageResource(DrawableRes.ic_user_unselect)
                foreverIcon.setImageResource(DrawableRes.ic_user_unselect)
            }
            else -> {
                neverSaveIcon.setImageResource(resId)
                sevenDaysIcon.setImageResource(DrawableRes.ic_user_unselect)
                thirtyDaysIcon.setImageResource(DrawableRes.ic_user_unselect)
                foreverIcon.setImageResource(DrawableRes.ic_user_unselect)
            }
        }
    }

    /**
     * The Disposable returned by subscribe is not kept, and the lint check for that is suppressed.
     */
    @SuppressLint("CheckResult")
    private fun updatePwdValidDate() {
        // Both the success and the failure callback dismiss this progress dialog.
        iBaseActivity.showPGDialog(StringRes.waiting_pls)
        val configManager = AppConfigManager.getInstance()
        // subscribeOn moves the request off the main thread; observeOn brings the callbacks back
        // so they can touch views.
        configManager.updatePwdSaveValidDate(pwdValidDays).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onUpdateSucceeded(configManager, it) }, { onUpdateFailed(it) })

    }

    /**
     * The first account entry takes the new choice, and is kept (the switch-account list reads it).
     */
    private fun onUpdateSucceeded(configManager: AppConfigManager, l: Long) {
        iBaseActivity.dismissPGDialog()
        // Assumes at least one account entry, as saveAccountInfo does.
        val info = configManager.accountInfos[0]
        info.savePwdData = configManager.getmPwdSetDate()
        info.savePwdTag = configManager.pwdSaveValidDate
        configManager.saveAccountInfos()
    }

    /**
     * On failure the dialog is dismissed and the selection returns to the stored setting.
     */
    private fun onUpdateFailed(throwable: Throwable) {
        iBaseActivity.dismissPGDialog()
        // For example, tapping 30 while the stored value is 7 ends with pwdValidDays back at 7 and
        // the seven-day icon selected.
        pwdValidDays = AppConfigManager.getInstance().pwdSaveValidDate
        updateSelectedOption(pwdValidDays)
    }
}
