/*
 * Contract an approval details screen implements so its logic can close it, show status, workflow
 * parts and expedite results, and read the workflow id and type.
 */
package app.view

import ak.im.module.ApprovalDetailsBean
import ak.im.ui.activity.IBaseActivity
import com.google.gson.internal.LinkedTreeMap

interface ApprovalDetailsView {
    val iBaseActivity: IBaseActivity
    fun closePage()
    fun showStatusImage(status: Int)
    fun showApprovalLayout()
    fun setStatusText(statusText: String)
    fun showProposerLayout()
    fun showEmptyView()
    fun initWorkflow(status: String)
    fun showCustomView(workflow: ApprovalDetailsBean.WorkflowBean<*>)
    fun showCC(workFlow: ApprovalDetailsBean.WorkflowBean<*>)
    fun showNotifySuccess()
    fun showExpediteError(message: String)
    /**
     * fileKey holds the attachment entries as raw parsed maps and may be null.
     */
    fun handleAttach(value: String, fileKey: List<LinkedTreeMap<String, Any>>?)
    fun getWorkFlowId(): String
    fun getType(): String
}
