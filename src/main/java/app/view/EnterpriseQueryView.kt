/*
 * Contract for an enterprise lookup screen: it shows and dismisses the query dialog, reports
 * success or failure, and switches between server info, selection and trial server views.
 */
package app.view

import ak.im.module.EnterpriseInfo
import ak.im.ui.activity.IBaseActivity

interface EnterpriseQueryView {

    fun initView()

    fun dismissQueryDialog()

    fun getIBase(): IBaseActivity

    fun queryEnterpriseSuccess(info: EnterpriseInfo)

    fun queryEnterpriseFail(message: String)

    fun displayServerInfoView(info: EnterpriseInfo)

    fun displaySelectView()

    fun clearSearchInput()

    fun hideServerInfoView()

    fun showTrialServer()

    fun hideSelectView()

    fun destroy()

    fun showQueryDialog()

    fun checkUpdate()

    fun hint(msg: String)
}
