/*
 * Contract for a workflow approve or reject page, supplying reason, next operator, workflow id and
 * operation.
 */
package app.view

import ak.im.ui.activity.IBaseActivity

interface WorkflowOperateView{
    val iBaseActivity: IBaseActivity
    fun getReason():String
    fun getNextoperator():String
    fun getWorkFlowId():String
    fun getOperate():String
    fun showAgreeLayout()
    fun showRejectLayout()
    fun closePage()
}
