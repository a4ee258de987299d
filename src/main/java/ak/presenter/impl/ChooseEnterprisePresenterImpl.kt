package ak.presenter.impl

import ak.im.module.AKCDiscoverGlobal
import ak.im.module.EnterpriseInfo
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.EnterpriseManager
import android.text.SpannableString
import app.view.EnterpriseQueryView
import im.utils.Log
import presenter.ChooseEnterprisePresenter

/**
 * Looks the enterprise up through the discover service; the server found becomes the temporary
 * server, and its info is what chooseEnterprise applies.
 */
class ChooseEnterprisePresenterImpl(private val view: EnterpriseQueryView) : ChooseEnterprisePresenter {

    companion object {
        private const val TAG = "ChooseEnterprisePresenterImpl"
    }

    /**
     * The info of the last enterprise found, null until a lookup succeeds.
     */
    private var enterpriseInfo: EnterpriseInfo? = null

    override fun init() {
        view.initView()
        view.checkUpdate()
    }

    /**
     * No trial server is configured, so the link text is empty and stays hidden.
     */
    override fun getTrailServerSpannableString(): CharSequence {
        return SpannableString("")
    }

    /**
     * Environment 0 is the default one, as for a login. A failure shows the service's text.
     */
    override fun queryEnterprise(key: String, isScan: Boolean) {
        Log.i(TAG, "query enterprise:$key,scan:$isScan")
        view.showQueryDialog()
        AKCDiscoverManager.getInstance().getServer(key, 0, { res -> handleDiscoverResponse(res) }, true)
    }

    private fun handleDiscoverResponse(res: AKCDiscoverGlobal.DiscoverServerResponse) {
        if (res.error.code == -1) {
            val manager = EnterpriseManager.getInstance()
            manager.mTmpServer = res.server
            val info = manager.parseEnterpriseInfo(res.server)
            enterpriseInfo = info
            view.queryEnterpriseSuccess(info)
        } else {
            Log.w(TAG, "query enterprise failed:" + res.error.code)
            view.queryEnterpriseFail(res.error.description ?: "")
        }
    }

    /**
     * The scanned or passed-in server key is looked up like a typed one.
     */
    override fun loadServer(data: String) {
        queryEnterprise(data.trim(), true)
    }

    override fun chooseEnterprise() {
        val info = enterpriseInfo ?: EnterpriseManager.getInstance().currentEnterpriseInfo
        if (info == null) {
            Log.w(TAG, "no enterprise to choose")
            return
        }
        EnterpriseManager.getInstance().chooseEnterprise(info)
    }

    override fun chooseEnterpriseAgain() {
        enterpriseInfo = null
        view.hideServerInfoView()
        view.clearSearchInput()
        view.displaySelectView()
    }
}
