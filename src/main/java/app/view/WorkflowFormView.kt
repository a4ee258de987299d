/*
 * Contract for a workflow form screen that builds one view per field, validates input with hints,
 * reads values back from field layouts, and moves on to submission or the details page.
 */
package app.view

import ak.im.module.BaseField
import ak.im.module.BaseWorkflow
import ak.im.ui.activity.IBaseActivity
import android.view.ViewGroup
import android.widget.TextView
import app.contract.IAttachUploadPresenter

interface WorkflowFormView {
    fun getIBaseActivity(): IBaseActivity

    fun generateViewByBaseField(
        workFlow: BaseWorkflow,
        field: BaseField
    )

    fun hideHint(layout: ViewGroup?)

    fun hintStartTimeBiggerThanEndTime(
        layout: ViewGroup?,
        startTimeField: BaseField,
        endTimeField: BaseField
    )

    /**
     * mustSizeMore gives the required length for the target input.
     */
    fun hintInputTooShort(
        layout: ViewGroup?,
        target: String,
        mustSizeMore: Int
    )

    fun reallyWantToFinish()
    fun querySelectedUser(field: BaseField): ArrayList<String?>?
    fun addViewByType(
        workFlow: BaseWorkflow,
        field: BaseField
    )

    fun queryUploadPresenter(layout: ViewGroup?): IAttachUploadPresenter?
    fun hintError(field: BaseField)
    /**
     * Two overloads read a field's value: one looks inside a given layout, the other takes only
     * the field.
     */
    fun selectViewValue(
        layout: ViewGroup?,
        field: BaseField
    ): String?

    fun selectViewValue(field: BaseField): String?
    fun addSubmitView()
    fun inflateTitle(title: String)
    fun queryViewByBaseField(field: BaseField): ViewGroup?
    fun toDetailsActivity(workFlowId: String)
    fun startPickDateTime(edt: TextView)
}
