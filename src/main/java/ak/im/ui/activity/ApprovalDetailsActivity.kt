/*
 * Loads and shows one approval, then lets an approver act on it. onCreate gives up at once without
 * an id. Otherwise it fetches the details on the io scheduler, shows a progress dialog meanwhile
 * and handles the answer on the main thread. A good answer fills the status line, the field list
 * and, for an open approval seen from an approver's list, the agree and reject buttons. Those
 * buttons pass the answer to WorkflowManager through operate.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.WorkflowManager
import ak.im.ui.view.ApprovalListAdapter
import ak.im.ui.view.ApprovalListDetailsAdapter
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.ApiProvider
import com.google.gson.internal.LinkedTreeMap
import im.utils.AkeyChatUtils
import im.utils.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * One approval (workflowidBundleKey): who applied and where it stands, then its fields as
 * "name: value" rows in the order of the workflow's definition; opened from an approver's list, an
 * open approval offers agree and reject.
 */
class ApprovalDetailsActivity : SwipeBackActivity() {

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_details)
        findViewById<TextView>(R.id.tv_title_back).setOnClickListener { finish() }
        val list = findViewById<RecyclerView>(R.id.rv)
        list.layoutManager = LinearLayoutManager(this)
        val workflowId = intent.getStringExtra("workflowidBundleKey")
        // A null or empty id closes the screen before any request is made.
        if (workflowId.isNullOrEmpty()) {
            finish()
            return
        }
        val baseUrl = AppConfigManager.getInstance().baseURL
        // Both the success and the error branch dismiss this dialog, so it never outlives the
        // request.
        getIBaseActivity().showPGDialog(R.string.please_wait)
        // The subscription goes through bindAutoDispose, tying it to the screen's lifecycle.
        ApiProvider(baseUrl, true, AkeyChatUtils.isNeedVerifyCertificate(baseUrl)).akapi.getApprovalDetails(workflowId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe({ details ->
                getIBaseActivity().dismissPGDialog()
                val workflow = details.workflow
                // A non-zero returnCode or a missing workflow shows the server's description and
                // leaves the screen empty.
                if (details.returnCode != 0 || workflow == null) {
                    getIBaseActivity().showToast(details.description)
                    return@subscribe
                }
                val author = UserManager.getInstance().getUserInfoByName(workflow.author, false, false)
                // the status reads as the list's row reads it
                val status = ApprovalListAdapter.statusText(this, workflow.status ?: "", intent.getStringExtra("EXTRA_APPROVAL_TYPE"))
                // The name falls back from display name to raw author to "". An unknown author
                // "u1" reads "u1 · " followed by the status text.
                findViewById<TextView>(R.id.tv_status).text = (author?.displayName ?: workflow.author ?: "") + " · " + status
                val data = workflow.data as? LinkedTreeMap<*, *>
                // The field list is filled only when data arrived as a Gson LinkedTreeMap; any
                // other shape leaves the list empty.
                if (data != null) list.adapter = ApprovalListDetailsAdapter(this, data, workflow.workflowdefineid)
                // an approver's list (EXTRA_APPROVAL_TYPE) offers agree and reject while the approval is open
                val type = intent.getStringExtra("EXTRA_APPROVAL_TYPE")
                // Both conditions must hold. A "cced" or "created" list never gets the buttons,
                // and neither does an approval that is no longer "processing".
                if (workflow.status == "processing" && (type == "my_approval" || type == "processing")) {
                    findViewById<View>(R.id.layoutApproval).visibility = View.VISIBLE
                    findViewById<View>(R.id.btnAgree).setOnClickListener { operate(workflowId, "accept") }
                    findViewById<View>(R.id.btnReject).setOnClickListener { operate(workflowId, "reject") }
                }
            }, { e ->
                Log.w(TAG, "load approval $workflowId failed:" + e.message)
                getIBaseActivity().dismissPGDialog()
                getIBaseActivity().showToast(R.string.request_failed)
            })
    }

    /** The approver's answer (accept or reject); the lists hear RefreshApprovalStatusEvent and this screen closes. */
    private fun operate(workflowId: String, operate: String) =
        WorkflowManager.instance.doOperateForApproval(workflowId, operate, getIBaseActivity(), true)

    companion object {
        private const val TAG = "ApprovalDetailsActivity"
    }
}
