/*
 * Drives the new-approval form by asking the view for each field's row and reading the picked
 * values from it. initializeViewByType must run first, because it alone sets the workflow that the
 * other methods read. submitWorkflow checks the fields in the map's iteration order and stops at
 * the first bad one with a hint on the view. When every check passes, it sends one request. The
 * user picker and the PDF signature-area picker report back through handleSelectedUsers and
 * handlePickedAreaData. Those results land in the adapter and the area object held here.
 */
package impl

import ak.im.R
import ak.im.module.AttachField
import ak.im.module.BaseField
import ak.im.module.BaseWorkflow
import ak.im.module.DateTimeField
import ak.im.module.InputField
import ak.im.module.TransmissionBean
import ak.im.module.UserField
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.WorkflowManager
import adapter.UserFiledAdapter
import android.annotation.SuppressLint
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import app.contract.IAttachUploadPresenter
import app.view.WorkflowFormView
import im.utils.AkeyChatUtils
import im.utils.FileUtil
import im.utils.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject
import presenter.WorkflowApplyPresenter
import java.io.File
import java.io.FileInputStream

/**
 * The form of a new approval: one row per field of the workflow, then the submit buttons. On
 * submit every field is checked (required, minimum length, end after start, no upload running)
 * and the values go to the server as one JSON object by field id: text, a time in ms, user names,
 * or the uploaded files. The approval's details follow once the server has it.
 */
class WorkflowPresenterImpl(private val view: WorkflowFormView) : WorkflowApplyPresenter {

    /**
     * Reading this before initializeViewByType has found a workflow throws
     * UninitializedPropertyAccessException. checkIsInputSmt guards against that, but
     * submitWorkflow and getCurrentWorkflow do not.
     */
    private lateinit var workflow: BaseWorkflow
    /**
     * Set by prepareForSelectUsers. Until then, picked users are dropped.
     */
    private var userAdapter: UserFiledAdapter? = null
    private var uploadPresenter: IAttachUploadPresenter? = null
    /**
     * Areas from every pick merge here by name, and a later pick overwrites an earlier one with
     * the same name.
     */
    private val signatureAreas = JSONObject()

    override fun getCurrentWorkflow(): BaseWorkflow = workflow

    override fun initializeViewByType(workflowId: String) {
        val found = WorkflowManager.getInstance().getBaseWorkflowById(workflowId)
        // An unknown id finishes the screen instead of showing an empty form.
        if (found == null) {
            Log.w(TAG, "no workflow $workflowId")
            view.reallyWantToFinish()
            return
        }
        workflow = found
        view.inflateTitle(found.name ?: "")
        // Rows appear in the fields map's iteration order, which submitWorkflow checks in the same
        // order.
        for (field in found.fields.values) {
            view.addViewByType(found, field)
        }
        view.addSubmitView()
    }

    override fun checkIsInputSmt(): Boolean {
        if (!::workflow.isInitialized) return false
        for (field in workflow.fields.values) {
            val group = view.queryViewByBaseField(field)
            // `?: 0 > 0` parses as `(count ?: 0) > 0`, so an attachment row without an upload
            // presenter counts as empty. TYPE_DEP fields never count as filled.
            val filled = when (field) {
                is UserField -> !view.querySelectedUser(field).isNullOrEmpty()
                is AttachField -> view.queryUploadPresenter(group)?.iAdapter?.realCount ?: 0 > 0
                is DateTimeField -> timeOf(group, field) != null
                else -> field.type != BaseField.TYPE_DEP && !view.selectViewValue(group, field).isNullOrEmpty()
            }
            // One filled field is enough to return true.
            if (filled) return true
        }
        return false
    }

    @SuppressLint("CheckResult")
    override fun submitWorkflow(approveType: String) {
        val data = JSONObject()
        // The end-before-start check needs the start-time field to come earlier in the map. If the
        // end time comes first, startTime is still null and nothing is compared.
        var startTime: Long? = null
        var startField: BaseField? = null
        for (field in workflow.fields.values) {
            val group = view.queryViewByBaseField(field)
            // Only fields reached on this pass get their old hint cleared, because the loop
            // returns at the first failing field.
            view.hideHint(group)
            when (field) {
                is UserField -> {
                    val names = view.querySelectedUser(field)?.filterNotNull() ?: emptyList()
                    // Returning the hint's Unit ends submitWorkflow, so nothing is sent.
                    if (field.isRequired && names.isEmpty()) return view.hintError(field)
                    // a single-user field holds the name itself, as ApprovalListDetailsAdapter reads it
                    data.put(field.id, if (!field.isMultiple() && names.size == 1) names[0] else JSONArray(names))
                }
                is AttachField -> {
                    val presenter = view.queryUploadPresenter(group)
                    // A running upload blocks the whole submit, not just this field.
                    if (presenter != null && presenter.isUploading) {
                        view.getIBaseActivity().showToast(R.string.uploading)
                        return
                    }
                    val files = presenter?.uploadedTransmissionBean ?: emptyList<TransmissionBean>()
                    if (field.isRequired && files.isEmpty()) return view.hintError(field)
                    val list = JSONArray()
                    for (file in files) {
                        // Each uploaded file becomes an object of its name, size, thumb key and
                        // file key.
                        list.put(JSONObject().put(BaseField.ATTACH_NAME_KEY, file.name).put(BaseField.ATTACH_SIZE_KEY, file.fileSize)
                            .put(BaseField.ATTACH_THUMB_KEY_KEY, file.thumbKey).put(BaseField.ATTACH_FILE_KEY_KEY, file.fileKey))
                    }
                    data.put(field.id, list)
                }
                is DateTimeField -> {
                    val time = timeOf(group, field)
                    if (field.isRequired && time == null) return view.hintError(field)
                    if (field.id == BaseField.ID_START_TIME) {
                        startTime = time
                        startField = field
                    } else if (field.id == BaseField.ID_END_TIME && time != null && startTime != null && startTime!! > time) {
                        return view.hintStartTimeBiggerThanEndTime(group, startField!!, field)
                    }
                    // An unset optional time is left out of data, while empty text is still sent
                    // as "".
                    if (time != null) data.put(field.id, time)
                }
                else -> {
                    val text = view.selectViewValue(group, field) ?: ""
                    if (field.isRequired && text.isEmpty()) return view.hintError(field)
                    // The minimum length applies only to non-empty text. With minLen 5, "abc" is
                    // too short, while an empty optional field passes.
                    if (field is InputField && field.minLen > 0 && text.isNotEmpty() && text.length < field.minLen) {
                        return view.hintInputTooShort(group, field.name ?: "", field.minLen)
                    }
                    data.put(field.id, text)
                }
            }
        }
        if (signatureAreas.length() > 0) data.put(KEY_SIGNATURE_AREA, signatureAreas)
        val host = view.getIBaseActivity()
        // The dialog is dismissed in both the success and the error callback.
        host.showPGDialog(R.string.please_wait)
        // The request runs on the io scheduler and its result comes back on the main thread. A
        // null workflow id throws here, before any request.
        WorkflowManager.getInstance().createWorkflow(workflow.id!!, data.toString(), approveType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                host.dismissPGDialog()
                // On a return code of 0 the details screen opens for the new id and the form
                // closes. Any other code shows the server's description and keeps the form open.
                if (result.returnCode == 0) {
                    view.toDetailsActivity(result.workflowid)
                    view.reallyWantToFinish()
                } else {
                    host.showToast(result.description)
                }
            }, { e ->
                Log.w(TAG, "submit workflow failed:" + e.message)
                host.dismissPGDialog()
                host.showToast(R.string.request_failed)
            })
    }

    /** The time picked for a date-time field: its text view's tag, in ms. */
    private fun timeOf(group: ViewGroup?, field: BaseField): Long? {
        // The end-time row keeps its time in tv_4 and other date rows use tv_2. A missing view or
        // a tag that is not a Long reads as no time.
        val id = if (field.id == BaseField.ID_END_TIME) R.id.tv_4 else R.id.tv_2
        return group?.findViewById<TextView>(id)?.tag as? Long
    }

    override fun prepareForSelectUsers(adapter: UserFiledAdapter, field: BaseField) {
        // Only the adapter is kept, and the field argument is not used.
        userAdapter = adapter
    }

    override fun handleSelectedUsers(names: ArrayList<String>?) {
        val adapter = userAdapter ?: return
        // the user picker hands back JIDs
        val users = ArrayList((names ?: ArrayList()).mapNotNull { UserManager.getInstance().getUserInfoByJid(it) })
        adapter.setUsers(users)
    }

    override fun updateCurrentUploadPresenter(presenter: IAttachUploadPresenter) {
        uploadPresenter = presenter
    }

    override fun currentUploadPresenter(): IAttachUploadPresenter? = uploadPresenter

    /**
     * A null path becomes "", and the work runs on whichever scheduler the subscriber picks.
     */
    override fun transferUriToPath(uri: Uri): Observable<String> =
        Observable.fromCallable { FileUtil.getPath(view.getIBaseActivity().context, uri) ?: "" }

    /** A PDF starts with "%PDF-". */
    override fun checkIsPDFFile(path: String): Boolean {
        val file = File(path)
        if (!file.isFile) return false
        val head = ByteArray(5)
        // A file shorter than 5 bytes reads fewer bytes and is not taken as a PDF. A directory or
        // a missing path already returned false.
        val read = FileInputStream(file).use { it.read(head) }
        return read == 5 && String(head, Charsets.US_ASCII) == "%PDF-"
    }

    /** The document signing reader is not part of this app: the PDF opens in the system's viewer. */
    override fun startPreviewPDFWithKingGrid(bean: TransmissionBean) {
        AkeyChatUtils.openFile(view.getIBaseActivity().activity, bean.localPath)
    }

    override fun handlePickedAreaData(data: String) {
        try {
            // Bad JSON is logged and leaves the areas picked so far unchanged.
            val areas = JSONObject(data)
            for (name in areas.keys()) {
                signatureAreas.put(name, areas.get(name))
            }
        } catch (e: Exception) {
            Log.w(TAG, "bad signature area data:" + e.message)
        }
    }

    override fun removeSignatureAreaForUser(name: String) {
        signatureAreas.remove(name)
    }

    companion object {
        private const val TAG = "WorkflowPresenterImpl"
        private const val KEY_SIGNATURE_AREA = "signaturearea"
    }
}
