/*
 * Holds the workflow definitions the app can start, keyed by id, and calls the server to create
 * workflows and act on approvals. loadWorkflowData fills workflowMap from a locally stored JSON
 * record once. When asked, it then requests fresh data with localMd5, and changed data replaces
 * the map, the md5 and the stored record. initWorkflowData guards that load with loadSuccess and
 * initializing. createWorkflow and doOperateForApproval each build an API client from the
 * configured base URL on every call. approvalManageList only builds a fixed local menu.
 */
package ak.im.sdk.manager

import ak.im.module.AKExternalApp
import ak.im.module.AKWorkspaceApplicationCategory
import ak.im.module.BaseField
import ak.im.module.BaseWorkflow
import ak.im.module.WorkflowCreateResult
import ak.im.module.WorkflowData
import ak.im.ui.activity.IBaseActivity
import ak.im.uitls.GsonUtil
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log
import android.annotation.SuppressLint
import android.content.Context
import api.ApiProvider
import app.event.RefreshApprovalStatusEvent
import app.ids.DrawableRes
import res.StringRes
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class WorkflowManager private constructor() {

    /**
     * Set when a network load ends with return code 0, or after a load that uses only RAM; once it
     * is true, initWorkflowData does nothing more.
     */
    var loadSuccess = false
    /**
     * Set by initWorkflowData. It is cleared on an exception, on a failed request or after a
     * RAM-only load, but it stays true after a network load that succeeds.
     */
    var initializing = false
    /**
     * Makes the stored record load into workflowMap only on the first loadWorkflowData call; later
     * calls keep the map as it is in memory.
     */
    private var firstLoad = true
    /**
     * 工作流程Map
     */
    private var workflowMap = LinkedHashMap<String, BaseWorkflow>()
    /* local md5 */
    var localMd5: String = ""

    companion object {
        @get:JvmName("instanceValue")
        val instance: WorkflowManager by lazy {
            WorkflowManagerHolder.INSTANCE
        }

        /** The same instance, under the name the Java code and some screens use. */
        @JvmStatic
        fun getInstance(): WorkflowManager = instance
    }

    /**
     * 获取应用内应用管理列表
     */
    fun approvalManageList(context: Context): ArrayList<AKWorkspaceApplicationCategory> {
        val akWorkspaceApplicationCategories = ArrayList<AKWorkspaceApplicationCategory>()
        // The category id 1 and the order values 1, 2 and 3 are fixed. All three apps are marked
        // localApp with built-in icons, and the category shows them in 3 columns.
        val akWorkspaceApplicationCategory = AKWorkspaceApplicationCategory(1, context.getString(StringRes.approval_manage), 0)
        //我需审批
        val approvedByMe = AKExternalApp("ID_APPROVED_BY_ME", 1, context.getString(StringRes.approved_by_me), "", "", "", "", 1)
        approvedByMe.localApp = true
        approvedByMe.iconRes = DrawableRes.ic_approval
        akWorkspaceApplicationCategory.apps.add(approvedByMe)
        //已发起
        val lauchedByMe = AKExternalApp("ID_LAUNCHED_BY_ME", 1, context.getString(StringRes.launched_by_me), "", "", "", "", 2)
        lauchedByMe.localApp = true
        lauchedByMe.iconRes = DrawableRes.ic_lauched_approval
        akWorkspaceApplicationCategory.apps.add(lauchedByMe)
        //抄送我的
        val ccLauchMe = AKExternalApp("ID_CC_TO_ME", 1, context.getString(StringRes.cc_me), "", "", "", "", 3)
        ccLauchMe.localApp = true
        ccLauchMe.iconRes = DrawableRes.ic_cc_to_me
        akWorkspaceApplicationCategory.apps.add(ccLauchMe)
        akWorkspaceApplicationCategory.defaultColumn = 3
        akWorkspaceApplicationCategories.add(akWorkspaceApplicationCategory)
        return akWorkspaceApplicationCategories
    }

    /**
     * 创建流程
     * @param workflowId 工作流ID
     * @param data   流程数据
     */
    fun createWorkflow(workflowId: String, data: String, approvalType: String): Observable<WorkflowCreateResult> {
        // The request is returned without a subscription, so the caller chooses the threads and
        // subscribes.
        val baseURL = AppConfigManager.getInstance().baseURL
        val needVerifyCertificate = AkeyChatUtils.isNeedVerifyCertificate(baseURL)
        val provider = ApiProvider(baseURL, true, needVerifyCertificate).getAKAPI()
        val param = HashMap<String, String>()
        param.put("workflowdefineid", workflowId)
        param.put("data", data)
        param.put("approvetype", approvalType)
        return provider.createWorkflowData(param)
    }

    //审批处理
    @SuppressLint("CheckResult")
    fun doOperateForApproval(id: String, operate: String, iBaseActivity: IBaseActivity, finishActivity: Boolean) {
        // The progress dialog is dismissed in both the success callback and the error callback.
        iBaseActivity.showPGDialog(StringRes.waiting)
        val baseURL = AppConfigManager.getInstance().baseURL
        val provider = ApiProvider(baseURL, true, AkeyChatUtils.isNeedVerifyCertificate(baseURL)).getAKAPI()
        val param = HashMap<String, String>()
        param["workflowid"] = id
        param["operate"] = operate
        provider
                .operateForStepByStep(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            iBaseActivity.dismissPGDialog()
                            // Only return code 0 posts RefreshApprovalStatusEvent and, when
                            // finishActivity is true, closes the activity; any other code shows
                            // the server's description as a toast.
                            if (it.returnCode == 0) {
                                EventBusUtils.sendEvent(RefreshApprovalStatusEvent(id))
                                if (finishActivity) {
                                    iBaseActivity.activity.finish()
                                }
                            } else {
                                iBaseActivity.showToast(it.description)
                            }
                        },
                        {
                            iBaseActivity.dismissPGDialog()
                            iBaseActivity.showToast(it.message)
                        }
                )
    }


    fun getBaseFieldByWorkflowIdAndFieldId(workflowId: String, fieldId: String): BaseField? {
        // Returns null when the workflow id is unknown, when the workflow has no fields or when
        // the field id is absent.
        val fields = getBaseWorkflowById(workflowId)?.getFields()
        return fields?.get(fieldId)
    }

    fun getBaseWorkflowById(tid: String): BaseWorkflow? {
        return workflowMap[tid]
    }

    fun initWorkflowData(context: Context) {
        // Once loadSuccess is true, later calls only log. A failed request clears initializing, so
        // a later call can try again.
        if (!loadSuccess && !initializing) {
            initializing = true
            try {
                loadWorkflowData(context, true)
            } catch (e: Exception) {
                Log.e("WorkflowManager","loadWorkflowData exception")
                AkeyChatUtils.logException(e)
                initializing = false
            }

        } else {
            Log.w("WorkflowManager","init success,or initializing do not init it $initializing")
        }
    }

    @SuppressLint("CheckResult")
    fun loadWorkflowData(context: Context, get: Boolean) {
        val baseURL = AppConfigManager.getInstance().baseURL
        val needVerifyCertificate = AkeyChatUtils.isNeedVerifyCertificate(baseURL)
        if (firstLoad){
            // Reads the record under the same key that updateSimpleData writes below, so the next
            // start sees the latest data the server sent.
            val localData = AppConfigManager.getInstance().getSimpleData(arrayListOf( "355c8e76849fcbd9"))
            val gson = GsonUtil.akGson()
            workflowMap.clear()
            if (localData != null && localData.isNotEmpty()){
                val it = gson.fromJson(localData[0] as String, WorkflowData::class.java)
                localMd5 = it.resultMd5 ?: ""
                it.workflowList?.forEach {
                    // A workflow with a null id throws NullPointerException here, and
                    // initWorkflowData catches it.
                    workflowMap[it.id!!] = it
                }
            }
            firstLoad = false
        }
        // With get false, the map keeps what was read from storage and the call counts as a
        // success without any request.
        if (!get){
            Log.w("WorkflowManager","just load it from ram")
            initializing = false
            loadSuccess = true
            return
        }
        ApiProvider(baseURL, true, needVerifyCertificate)
                .getAKAPI()
                .getNewWorkflowData(localMd5)
                .map {
                    // For example, isSame false with code 0 replaces the map, the md5 and the
                    // stored JSON. isSame true with code 0 only marks success. Any nonzero code
                    // changes nothing and leaves loadSuccess false.
                    if (!it.isSame && it.returnCode == 0){
                        workflowMap.clear()
                        // A null resultMd5 keeps the previous md5, so the next request still sends
                        // a value.
                        localMd5 = it.resultMd5 ?: localMd5
                        AppConfigManager.getInstance().updateSimpleData("355c8e76849fcbd9",it.jsonData)
                        it.workflowList?.forEach {
                            workflowMap[it.id!!] = it
                        }
                        loadSuccess = true
                    }else if (it.returnCode == 0){
                        loadSuccess = true
                    }
                    it
                }
                .subscribe({

                },{
                    it.printStackTrace()
                    // Clearing the flag lets a later initWorkflowData call start a new load.
                    initializing = false
                })
    }

    private object WorkflowManagerHolder {
        val INSTANCE = WorkflowManager()
    }
}
