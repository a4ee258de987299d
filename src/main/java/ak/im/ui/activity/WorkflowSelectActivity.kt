/*
 * Shows the option values of one select field in a workflow, and sends the tapped value back to
 * the caller. The workflow and field IDs come from intent extras, and a missing one becomes an
 * empty string. If WorkflowManager finds no field, the activity finishes without setting a result,
 * so the caller sees RESULT_CANCELED. A tap returns the clicked item's tag as SELECT_RESULT with
 * RESULT_OK.
 */
package ak.im.ui.activity

import adapter.SelectFieldAdapter
import ak.im.module.SelectField
import ak.im.sdk.manager.WorkflowManager
import ak.im.ui.view.RecyclerViewItemDecoration
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ids.ActionRes
import ak.im.R

class WorkflowSelectActivity : SlideBaseActivity() {

    private var titleView : TextView? = null
    private lateinit var mRecyclerView  : RecyclerView




    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, so this call comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workflow_select)
        titleView = find<TextView>(R.id.tv_title_back)
        titleView?.let{
            it.setOnClickListener {
                finish()
            }
        }
        mRecyclerView = find(R.id.rv)
        val workflowId = intent.getStringExtra(ActionRes.WORKFLOW_ID) ?: ""
        val fieldId = intent.getStringExtra(ActionRes.FIELD_ID) ?: ""
        val baseField =  WorkflowManager.getInstance().getBaseFieldByWorkflowIdAndFieldId(workflowId, fieldId)
        if (baseField == null) {
            finish()
            return
        }
        titleView?.text = baseField.name
        // The field is treated as a SelectField, and its values fill the list. Each row's tag must
        // be the String value that the click callback sends back.
        val adapter = SelectFieldAdapter(this, (baseField as SelectField).values) {
            view ->
            val intent = Intent()
            intent.putExtra(ActionRes.SELECT_RESULT, view.tag as String)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        val builder = RecyclerViewItemDecoration.Factory.defaultZeroMarginBuilder().build()
        val itemDecoration = RecyclerViewItemDecoration(this, builder)
        // Adds a divider above the first row too, not only between rows.
        itemDecoration.showTopDivider = true
        mRecyclerView.addItemDecoration(itemDecoration)
        mRecyclerView.adapter = adapter
    }
}
