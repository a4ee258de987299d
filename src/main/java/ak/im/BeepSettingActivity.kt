/*
 * Drives a settings screen that has two panels in one layout: the main settings panel, and a
 * currency panel that also holds a language picker. initData binds the controls when the activity
 * is created. After that, the show methods swap which panel is visible and rebind the title-bar
 * back action, so back steps out one level at a time. The version row observes UpdateManager's
 * LiveData and, after the user taps it, opens the update dialog on the next upgrade report. The
 * chosen language stays in currentChoose until save persists it and recreates every tracked
 * activity.
 */
package ak.im

import ak.application.AKApplication
import ak.im.module.AKCDiscoverInstance
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UpdateManager
import ak.im.ui.activity.SwipeBackActivity
import ak.im.ui.activity.WebViewActivity
import ak.im.ui.view.UpdateDialog
import ak.im.uitls.AKCAppConfiguration
import im.utils.AkeyChatUtils
import im.utils.ConvertUtils
import im.utils.LanguageManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import com.jakewharton.rxbinding3.view.clicks
import app.ext.gone
import app.ext.visible
import flavor.FlavorUtils
import kotlinx.android.synthetic.main.activity_beep_setting.*
import app.rx.RxObserver
import java.util.concurrent.TimeUnit

class BeepSettingActivity : SwipeBackActivity() {
    /**
     * Index of the selected language row: 0 system, 1 cn, 2 hk, 3 en, 4 vn, matching the ivArray
     * order in setupLanguageOptions.
     */
    var currentChoose = 0
    /**
     * Set when the user taps the version row. The observer opens the update dialog only while this
     * is true, then clears it; an emission without an upgrade leaves it set.
     */
    private var autoCheckPending = false

    /**
     * Built on first use. onDestroy also touches it, so it is created there if it was never shown.
     */
    private val updateDialog: UpdateDialog by lazy {
        UpdateDialog(iBaseActivity)
    }

    /**
     * Returns from the currency panel to the main panel and rebinds back to finish the activity,
     * replacing the back handler set by showCurrencyPage.
     */
    private fun showSettingsPage() {
        tv_title_back.text = getString(R.string.settings)
        content.visible()
        code_hint.visible()
        content_currency.gone()
        tv_title_back.setOnClickListener { finish() }
        resetViews()
    }

    /**
     * Each row listener hides the icon at the old currentChoose before showing its own, so one
     * check icon stays visible. For example, with currentChoose 3, tapping lan_cn hides
     * ivArray[3], shows ivArray[1] and sets 1. setOnClickListener replaces rather than stacks
     * listeners, so repeated calls rebind cleanly.
     */
    private fun setupLanguageOptions(choose: Int) {
        val ivArray = arrayOf<ImageView>(
            lan_system_icon,
            lan_cn_icon,
            lan_hk_icon,
            lan_en_icon,
            lan_vn_icon
        )

        currentChoose = choose

        findViewById<View>(R.id.lan_system).setOnClickListener {
            ivArray[currentChoose].visibility = View.GONE
            ivArray[0].visibility = View.VISIBLE
            currentChoose = 0
        }
        findViewById<View>(R.id.lan_cn).setOnClickListener {
            ivArray[currentChoose].visibility = View.GONE
            ivArray[1].visibility = View.VISIBLE
            currentChoose = 1
        }
        findViewById<View>(R.id.lan_hk).setOnClickListener {
            ivArray[currentChoose].visibility = View.GONE
            ivArray[2].visibility = View.VISIBLE
            currentChoose = 2
        }
        findViewById<View>(R.id.lan_en).setOnClickListener {
            ivArray[currentChoose].visibility = View.GONE
            ivArray[3].visibility = View.VISIBLE
            currentChoose = 3
        }
        findViewById<View>(R.id.lan_vn).let {
            // The vn row is shown only in the enterprise flavor, but its listener is bound either
            // way.
            if (FlavorUtils.isFlavor("enterprise")) {
                it.visible()
            } else {
                it.gone()
            }

            it.setOnClickListener {
                ivArray[currentChoose].visibility = View.GONE
                ivArray[4].visibility = View.VISIBLE
                currentChoose = 4
            }
        }

        ivArray[choose].visibility = View.VISIBLE

        // Saving persists the index, applies it through LanguageManager and recreates every
        // activity in the application's list so they redraw in the new language.
        lan_save.setOnClickListener {
            AppConfigManager.getInstance().chooseLan = currentChoose
            LanguageManager.getInstance(context).setCurrentLanguage(currentChoose)
            for (activity in AKApplication.getActivityList()) {
                activity.get()!!.recreate()
            }
        }

        // Forces every icon to match currentChoose, hiding any left visible by an earlier call.
        for (i in 0..4) {
            ivArray[i].visibility = if (currentChoose == i) View.VISIBLE else View.GONE
        }
    }

    /**
     * Switches the currency panel between its language-picker state and its normal state. The back
     * handler in showCurrencyPage reads lan_layout visibility to choose which way to go.
     */
    private fun setLanguageEditing(editing: Boolean) {
        if (editing) {
            clear.gone()
            lan_save.visible()
            lan_setting.visibility = View.GONE
            lan_layout.visible()
            // Re-renders the check icons from the index already held in currentChoose.
            setupLanguageOptions(currentChoose)
            tv_title_back.text = getString(R.string.multilingual_title)
        } else {
            clear.visible()
            tv_title_back.text = getString(R.string.beep_currency)
            lan_layout.gone()
            lan_save.gone()
            lan_setting.visible()
        }
    }

    /**
     * Back from this panel first leaves language editing if it is open, otherwise it returns to
     * the main panel.
     */
    private fun showCurrencyPage() {
        tv_title_back.text = getString(R.string.beep_currency)
        content.gone()
        code_hint.gone()
        content_currency.visible()
        tv_title_back.setOnClickListener {
            if (lan_layout.visibility == View.VISIBLE) {
                setLanguageEditing(false)
            } else {
                showSettingsPage()
            }
        }
        about_boxtalk.gone()
    }

    private fun resetViews() {
    }


    fun initData() {
        val bigVersion = AppConfigManager.getInstance().bigVersion
        version.text = String.format(
            getString(R.string.settings_asim_version), bigVersion)
        version.setCompoundDrawables(null, null, null, null)
        // Delivers UpdateManager's latest check result while this activity is at least started. A
        // non-null bean with upgrade other than 0 turns the row into a new-version label with a
        // dot; anything else restores the plain version text.
        UpdateManager.getInstance().updateBeanLiveData.observe(this){bean->
            if (bean!= null && bean.upgrade != 0) {
                version.text = String.format(
                    getString(R.string.settings_asim_new_version),
                    UpdateManager.getInstance().getBigVersion(bean.targetVersion)
                )
                val drawable = resources.getDrawable(R.drawable.shape_update_dot)
                // setCompoundDrawables draws nothing without bounds, so the dot is sized to its
                // minimum width and height.
                drawable.setBounds(
                    0,
                    0,
                    drawable.minimumWidth,
                    drawable.minimumHeight
                )
                version.compoundDrawablePadding =
                    ConvertUtils.dip2px(8f)
                version.setCompoundDrawables(drawable, null, null, null)

                if (autoCheckPending) {
                    updateDialog.init()
                    autoCheckPending = false
                    UpdateManager.getInstance().hasShownAuto = true
                }

            } else {
                version.text = String.format(
                    getString(R.string.settings_asim_version), bigVersion)
                version.setCompoundDrawables(null, null, null, null)
            }
        }
        ll_version.setOnClickListener {
            // Manual check; the flag lets the observer open the dialog once the result arrives.
            updateDialog.startCheckVersion(true, "")
            autoCheckPending = true
        }
        // Both links share one intent, and each click overwrites the purpose extra before starting
        // WebViewActivity.
        val intent = Intent(this, WebViewActivity::class.java)
        agreement.setOnClickListener {
            intent.putExtra("purpose", "62c151646774c20e")
            startActivity(intent)
        }

        privacy.setOnClickListener {
            intent.putExtra("purpose", "234fr56gce5gc5t5")
            startActivity(intent)
        }
        tv_title_back.setOnClickListener { finish() }
        share.setOnClickListener { }
        currency.setOnClickListener { showCurrencyPage() }
        val observer: RxObserver<Any> = object : RxObserver<Any>() {
            override fun onNext(o: Any) {
                AkeyChatUtils.handleExitProgress(
                    this@BeepSettingActivity,
                    iBaseActivity,
                    getString(R.string.sync_account_data_reminder),
                    true
                )
            }
        }
        // throttleFirst passes a tap and drops further taps for 500 ms, so taps at 0, 200 and 600
        // ms start the exit flow twice.
        clear.clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe(observer)
        feedback.setOnClickListener { startActivity(Intent(this, FeedBackActivity::class.java)) }

        about_boxtalk.gone()
        resetViews()
        val debugTextView = findViewById<View>(R.id.serverNetDebug)
        // The debug entry appears only when the configuration allows access info. A tap sends the
        // current server's server_net_info entry at bestAccessServerNetInfo to DebugActivity, and
        // does nothing if no instance is found.
        if (AKCAppConfiguration.canShowAccessInfo()) {
            debugTextView.visibility = View.VISIBLE
            debugTextView.setOnClickListener {
                val instance =
                    AKCDiscoverInstance.queryDiscoverInstanceBy(AppConfigManager.getInstance().serverId)
                if (instance != null) {
                    val intent = Intent(this, DebugActivity::class.java)
                    intent.putExtra(
                        "text",
                        instance.server_net_info[instance.bestAccessServerNetInfo].toString()
                    )
                    startActivity(intent)
                }
            }
        } else {
            debugTextView.visibility = View.GONE
        }
        code_hint.setOnClickListener {
            AkeyChatUtils.startWebActivity(getString(R.string.uri_for_sms), this)
        }

        // The first call loads the saved language into currentChoose, so the call inside
        // setLanguageEditing renders that saved choice.
        lan_setting.setOnClickListener {
            setupLanguageOptions(AppConfigManager.getInstance().chooseLan)
            setLanguageEditing(true)
        }

        // Same save logic as in setupLanguageOptions; whichever listener was assigned last handles
        // the tap.
        lan_save.setOnClickListener {
            AppConfigManager.getInstance().chooseLan = currentChoose
            LanguageManager.getInstance(context).setCurrentLanguage(currentChoose)
            for (activity in AKApplication.getActivityList()) {
                activity.get()!!.recreate()
            }
        }

        // Puts the currency panel in its non-editing state. This sets the title to beep_currency,
        // so the settings title has to be applied afterwards.
        setLanguageEditing(false)
        tv_title_back.text = getString(R.string.settings)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_beep_setting)
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the update dialog's windows when the activity is destroyed.
        updateDialog.dismissAll()
    }
}
