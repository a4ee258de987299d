package api

import ak.im.module.ApprovalDetailsBean
import ak.im.module.ApprovalListBean
import ak.im.module.BaseReturn
import ak.im.module.SystemFraudTipData
import ak.im.module.UpdateBean
import ak.im.module.WorkflowCreateResult
import ak.im.module.WorkflowData
import io.reactivex.Observable
import model.NodeListResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The app server's REST API (reports, update check, discovery nodes, workflows and approvals).
 */
interface AKAPI {

    /** The newest version for this device, and whether it must or may be installed. */
    @GET("app/update_role")
    fun getUpdateRole(@QueryMap params: HashMap<String, String>): Observable<UpdateRoleResponse>

    @FormUrlEncoded
    @POST("app/statistics")
    fun postStatistics(@FieldMap params: HashMap<String, String>): Observable<BaseReturn>

    @POST("app/discovery_nodes")
    fun updateNodes(@Body body: RequestBody): Observable<NodeListResponse>

    /** A small request whose time tells how fast a discovery node answers. */
    @GET("app/third_app_info")
    fun getThirdAppInfo(@Query("app_id") appId: String): Observable<ak.im.module.ThirdAppInfo>

    @GET("speed_test")
    fun speedTest(): Observable<Response<ResponseBody>>

    @GET("app/system_fraud_tip")
    fun getSystemFraudTip(@QueryMap params: HashMap<String, @JvmSuppressWildcards Any>): Observable<SystemFraudTipData>

    @FormUrlEncoded
    @POST("app/workflow/create")
    fun createWorkflowData(@FieldMap params: HashMap<String, String>): Observable<WorkflowCreateResult>

    @FormUrlEncoded
    @POST("app/workflow/operate")
    fun operateForStepByStep(@FieldMap params: HashMap<String, String>): Observable<BaseReturn>

    /** The workflow definitions, unless those of md5 are still current (isSame). */
    @GET("app/workflow/definitions")
    fun getNewWorkflowData(@Query("md5") md5: String?): Observable<WorkflowData>

    /** One page of approvals of a type, after the workflow lastId. */
    @GET("app/workflow/approvals")
    fun getApprovalList(
        @Query("type") type: String?,
        @Query("last_id") lastId: String?,
        @Query("page_size") pageSize: Int,
        @Query("with_count") withCount: Boolean
    ): Observable<ApprovalListBean>

    /** One approval: its data, copies and operation record. */
    @GET("app/workflow/detail")
    fun getApprovalDetails(@Query("workflowid") workflowId: String): Observable<ApprovalDetailsBean>
}

/** The answer of getUpdateRole: returnCode 0 with the version offer in updateBean. */
class UpdateRoleResponse {
    var returnCode: Int = 0
    var description: String? = null
    val updateBean: UpdateBean? = null
}
