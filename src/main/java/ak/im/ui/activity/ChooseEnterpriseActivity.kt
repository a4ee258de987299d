/*
 * Lets the user find an enterprise server by typed text, by a scanned ID or by an "ak-data" intent
 * extra, then confirm it as the login server. The activity is the EnterpriseQueryView of a
 * ChooseEnterprisePresenterImpl: input is passed to the presenter, which calls back to show or
 * hide the progress dialog, the search layout, the server info layout and the hint. On
 * confirmation the temporary server goes into the login config, a UserInputEvent is posted, the
 * XMPP connection is reset and the screen closes. tempServerId holds the server ID whose update
 * check has already started, so the same ID is not checked twice.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.db.DbHelper
import ak.im.module.EnterpriseInfo
import ak.im.module.UpdateBean
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UpdateManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.view.UpdateDialog
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.StringUtils
import ak.presenter.impl.ChooseEnterprisePresenterImpl
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.view.Window
import androidx.core.content.ContextCompat
import app.event.IdEvent
import app.event.SimpleTextHolder
import app.event.UserInputEvent
import kotlinx.android.synthetic.main.choose_enterprise_layout.*
import app.ids.DrawableRes
import app.ids.LayoutRes
import res.StringRes
import app.view.EnterpriseQueryView
import java.util.regex.Pattern
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.ChooseEnterprisePresenter

/**
 * 企业选择
 */

class ChooseEnterpriseActivity : SlideBaseActivity(), EnterpriseQueryView {
    companion object {
        private val TAG = "ChooseEnterpriseActivity"
    }

    /**
     * Set by checkUpdate and by the IdEvent handler, and compared in onSelectServerClick, so an
     * update check runs once per server ID.
     */
    var tempServerId = ""

    override fun destroy() {
    }

    private lateinit var presenter:ChooseEnterprisePresenter
    /**
     * Read from the "purpose" intent extra in refreshView and handed on to the QR scanner in
     * clickScan.
     */
    private var purpose:String?  = null
    /**
     * The presenter is lateinit and is assigned in refreshView, so this must run after
     * refreshView; otherwise the trial server lookup below throws.
     */
    override fun initView() {
        tv_title_back.setOnClickListener { onBackClick(it) }
        input.setOnKeyListener(View.OnKeyListener { view, i, event -> onSearchKey(view, i, event) })
        input.addTextChangedListener(object : TextWatcher {
            // Holds the text from before each edit so that afterTextChanged can undo the whole
            // edit.
            var oldContent:String = ""
            override fun afterTextChanged(s: Editable?) {
                val p = Pattern.compile("[\u4E00-\u9FA5]")
                val m = p.matcher(s.toString())
                if (m.find()){
                    input.setText(oldContent)
                    input.setSelection(input.text.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                oldContent = s.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // The text only becomes clickable once showTrialServer sets a LinkMovementMethod.
        tvTrialServer.text = presenter.getTrailServerSpannableString()
        selectServerTV.setOnClickListener { onSelectServerClick(it) }
        ensureSearch.setOnClickListener { onEnsureSearchClick(it) }
        if (AKApplication.isAppHadLogin()) reselectServer.gone()
        reselectServer.setOnClickListener { onReselectServerClick(it) }
    }

    //查找企业
    private fun queryEnterpriseByInput() {
        // Text that begins with "osscenter:" is a command, not a query. The rest of the text
        // becomes the ossCenterHost, and "cancel" shows a different toast. No search runs in that
        // case.
        val inputStr = input.text.toString()
        if (inputStr.indexOf("osscenter:") == 0) { //测试中心运维平台配置
            // skip the "osscenter:" prefix
            val cmdStr = inputStr.substring(10)
            AccountManager.getInstance().ossCenterHost = cmdStr
            if ("cancel" == cmdStr) {
                getIBaseActivity().showToast("取消测试运维中心")
            } else {
                getIBaseActivity().showToast(resources.getString(StringRes.set_test_oss_center_success))
            }
            return
        }
        hintTV.text = ""

        // The trim removes spaces and control characters, so "  acme " is searched as "acme". Text
        // made only of such characters sends no query, and the hint stays cleared.
        if (StringUtils.isEmptyString(inputStr) || inputStr.trim { it <= ' ' }.isEmpty()) return
        // An IllegalArgumentException from the presenter closes any progress dialog and shows the
        // network-configuration hint instead of a result.
        try {
            presenter.queryEnterprise(inputStr.trim { it <= ' ' },false)
        } catch (e: IllegalArgumentException) {
            dismissQueryDialog()
            hintTV.text = getString(StringRes.please_check_your_network_configure)
        }
    }

    /**
     * Records the current server ID first, so that confirming the same server later does not start
     * a second update check.
     */
    override fun checkUpdate() {
        tempServerId = AccountManager.getInstance().serverId
        val ud = UpdateDialog(getIBaseActivity())
        ud.startCheckVersion(true)
        UpdateManager.getInstance().updateBeanLiveData.observe(this, { item -> initUpdateDialog(ud,item) })
    }
    private fun initUpdateDialog(updateDialog:UpdateDialog, item: UpdateBean?){
        // The dialog opens only for a non-null bean with a non-zero upgrade, and the flag records
        // that it was shown automatically.
        if (item != null && item.upgrade != 0){
            updateDialog.init()
            UpdateManager.getInstance().hasShownAuto = true
        }
    }
    /**
     * LiveData hands its current value to a new observer at once. The value is saved before the
     * old observers are removed, and the identity check skips it, so only a result from this new
     * check opens the dialog. Removing observers also drops the one bound to the dialog created in
     * checkUpdate.
     */
    fun checkUpdateForId(id:String){
        val liveData = UpdateManager.getInstance().updateBeanLiveData
        val staleBean = liveData.value
        liveData.removeObservers(this)
        val ud = UpdateDialog(getIBaseActivity())
        ud.startCheckVersion(true, id)
        liveData.observe(this, { item -> if (item !== staleBean) initUpdateDialogForId(ud,item) })
    }

    private fun initUpdateDialogForId(updateDialog:UpdateDialog,item: UpdateBean?){
        if (item != null && item.upgrade != 0){
            updateDialog.init()
            UpdateManager.getInstance().hasShownAuto = true
        }
    }

    override fun clearSearchInput() {
        input.setText("")
    }

    override fun displaySelectView() {
        searchLayout.visible()
    }

    override fun hideSelectView() {
        searchLayout.gone()
    }

    override fun getIBase(): IBaseActivity {
        return getIBaseActivity()
    }

    override fun hideServerInfoView() {
        serverInfoLayout.gone()
    }

    /**
     * Closes the keyboard, swaps the search layout for the info layout and loads the logo, using
     * the default server drawable as a fallback.
     */
    override fun displayServerInfoView(info: EnterpriseInfo) {
        getIBaseActivity().closeInput()
        serverInfoLayout.visible()
        searchLayout.gone()
        GlideImageManager.getInstance().displayImage(info.enterpriseLogoUrl, DrawableRes.ic_default_server, serverLogo)
        if (EnterpriseManager.getInstance().mTmpServer != null ) {
            val userName = EnterpriseManager.getInstance().mTmpServer.userInput
            if (!userName.isNullOrEmpty()) {
                val userInput: String = EnterpriseManager.getInstance().mTmpServer.getUserInput()
            }
        }
        serverNameTV.text = info.enterpriseName
    }

    override fun dismissQueryDialog() {
        getIBaseActivity().dismissPGDialog()
    }

    override fun queryEnterpriseSuccess(info: EnterpriseInfo) {
        dismissQueryDialog()
        displayServerInfoView(info)
    }

    /**
     * Shows the presenter's failure text in the hint and makes the hint visible even if it was
     * hidden.
     */
    override fun queryEnterpriseFail(des: String) {
        dismissQueryDialog()
        hintTV.text = des
        hintTV.visible()
        getIBaseActivity().closeInput()
    }

    override fun showQueryDialog() {
        getIBaseActivity().showPGDialog(null,getString(StringRes.querying_pls_wait))
    }

    override fun showTrialServer() {
        tvTrialServer.visible()
        // LinkMovementMethod makes the spans clickable, and the transparent highlight hides the
        // tap highlight.
        tvTrialServer.movementMethod = LinkMovementMethod.getInstance()
        tvTrialServer.highlightColor = ContextCompat.getColor(this, android.R.color.transparent)
    }

    override fun hint(hint: String) {
        hintTV.text = hint
    }

    private fun onSelectServerClick(view: View?) {
        // A logged-in user only closes the screen and the server does not change. Otherwise the
        // database and session are destroyed before the new server is applied.
        if (AKApplication.isAppHadLogin()) {
            finish()
            return
        } else {
            //clear all if destroy
            DbHelper.destroy()
            SessionManager.getInstance().destroy()
        }

        val server = EnterpriseManager.getInstance().tmpServer
        val inputStr = input.text.toString()
        // Non-empty input replaces userInput. With empty input, a stored value such as "acme" is
        // kept, and a null or empty one becomes "".
        if(inputStr.isNotEmpty()) {
            server.userInput = inputStr
        } else if (server.getUserInput().isNullOrEmpty())
            server.userInput = ""

        AccountManager.getInstance().getmLoginCfg().setServer(server)
        val userName: String = server.userInput
        EventBusUtils.sendEvent(UserInputEvent(userName))
        presenter.chooseEnterprise()
        XMPPConnectionManager.getInstance().resetConnection()

        // For sign-up, either a toast says registration is not supported, or phone number entry
        // opens.
        if ("for_sign_up" == intent.getStringExtra("purpose")) {
            if (!AccountManager.isSupportRegisterUser())
                getIBase().showToast(StringRes.signup_is_forbidden_login_derectly)
            else
                AkeyChatUtils.startInputPhoneActivity(getIBaseActivity(), "for_sign_up")
        }
        // one check for each server id: the server checked on entry is not checked again
        if (AccountManager.getInstance().serverId != tempServerId) UpdateManager.getInstance().checkUpdate(false,null)
        finish()
    }

    private fun onEnsureSearchClick(view: View?) {
        queryEnterpriseByInput()
    }

    private fun onReselectServerClick(view: View?) {
        presenter.chooseEnterpriseAgain()
    }

    private fun onSearchKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the down action of Enter runs the query and consumes the key. Every other key
        // returns false, so the field handles it as usual.
        if (event!!.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                queryEnterpriseByInput()
                return true
            }
        }
        return false
    }

    private fun onBackClick(view: View?) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before any content is set, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.choose_enterprise_layout)
        refreshView()
        EventBusUtils.register(this)
    }

    private fun refreshView(){
        purpose = intent.getStringExtra("purpose")
        presenter = ChooseEnterprisePresenterImpl(this)
        presenter.init()
        // With "ak-data", the presenter loads that server. Without it, saved enterprise info that
        // has a discovery IP is shown as if a query had just succeeded, after the account's server
        // is copied into mTmpServer. If neither applies, the search view stays.
        val data = intent.getStringExtra("ak-data")
        if (data != null) {
            presenter.loadServer(data)
        } else {
            val enterpriseInfo = EnterpriseManager.getInstance().currentEnterpriseInfo
            if (enterpriseInfo != null) {
                if(!enterpriseInfo.discoverServerIP.isNullOrEmpty()){
                    EnterpriseManager.getInstance().mTmpServer = AccountManager.getInstance().server
                    queryEnterpriseSuccess(enterpriseInfo)
                }
            }
        }
    }

    /**
     * Any SimpleTextHolder event closes this screen on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(enterpriseChooseActivity: SimpleTextHolder) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread( event: IdEvent) {
        // A scanned server (CaptureActivity) is looked up. Empty IDs and a repeat of the last
        // handled ID are ignored, so each new server ID triggers one update check.
        if (event.id.isNotEmpty()) presenter.loadServer(event.id)
        // For example, with tempServerId "a", an event "a" only reloads the server, while "b" sets
        // tempServerId to "b" and checks for updates.
        if (event.id.isNotEmpty() && event.id != tempServerId){
            tempServerId = event.id
            checkUpdateForId(tempServerId)
        }
    }

    /**
     * A null purpose is passed on as null, an empty one becomes "scan_server", and any other value
     * is passed unchanged.
     */
    fun clickScan(v:View){
        AkeyChatUtils.startQRCodeScanActivity(this.getIBaseActivity(),
            purpose?.let { if (it.isEmpty()) "scan_server" else it })
    }

    override fun onDestroy() {
        destroy()
        // Matches the registration in onCreate and runs before super.onDestroy, so no further
        // events reach this activity.
        EventBusUtils.unregister(this)
        super.onDestroy()
    }
}
