/*
 * Lists workspace apps from AppConfigManager.queryExternalApp under a banner and opens the right
 * screen when an app is tapped. Inflation starts a load with support false, and a pull starts one
 * with true. The two event handlers also reload. Each query is held in mDisposables until
 * onDestroyView clears it. Its result reaches handleAppList, which builds the adapter once and
 * refreshes it after that, then switches between the list and the empty text. Taps come back
 * through the adapter's click listener to onAppClick, which routes by local id or by appType.
 */
package notification

import adapter.ExternalAppAdapter
import ak.im.module.AKExternalApp
import ak.im.module.FlutterExtraParams
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.ApprovalMangerActivity
import im.utils.AkeyChatUtils
import im.utils.Log
import im.utils.ScreenUtils2
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ak.im.R
import com.baoyz.widget.PullRefreshLayout
import app.event.SupportNotifyEvent
import app.event.WorkspaceChangedEvent
import flutter.FlutterRouter
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import toast.ToastUtils
import app.util.ViewUtils

class WorkspaceFragment : BaseViewStubFragment() {

    var mRecyclerView: RecyclerView? = null
    var mAdapter: ExternalAppAdapter?= null
    var mPullRefresh: PullRefreshLayout? = null

    var mEmptyView: TextView? = null
    var mBannerView: ImageView? = null

    /**
     * Clearing this in onDestroyView drops pending query results, so they never reach views that
     * are gone.
     */
    private val mDisposables = CompositeDisposable()


    override fun getViewStubLayoutResource(): Int  = R.layout.workspace_layout

    override fun onDestroyView() {
        mDisposables.clear()
        super.onDestroyView()
    }


    /**
     * The event's support flag goes straight to the query; context!! throws if the fragment is
     * detached.
     */
    fun handleWorkflowChangedEvent(event: SupportNotifyEvent) {
        loadExternalApps(context!!,event.support)
    }

    /**
     * Reloads both the banner and the list, using the same support=false flag as the first load.
     */
    fun handleWorkspaceChangedEvent(event: WorkspaceChangedEvent){
        loadBanner()
        loadExternalApps(context!!,false)
    }

    override fun onCreateViewAfterViewStubInflated(view: View?) {
        mRecyclerView = view!!.findViewById<View>(R.id.mRVApprovalNotification) as RecyclerView
        mEmptyView = view.findViewById<View>(R.id.mTVEmpty) as TextView
        mBannerView = view.findViewById<View>(R.id.iv_banner) as ImageView
        mPullRefresh = view.findViewById<View>(R.id.pullRefreshLayout) as PullRefreshLayout
        mPullRefresh?.setOnRefreshListener { onRefreshRequested(view) }
        // refresh animation style
        mPullRefresh?.setRefreshStyle(4)
        // Only the first load uses false; the pull-to-refresh path passes true.
        loadExternalApps(view.context,false)


    }


    private fun loadBanner(){
        val bannerUrl = AppConfigManager.getInstance().bannerUrl

        val lp = mBannerView?.layoutParams
        // The banner is sized at two fifths of the screen width; for example, 1080 px gives
        // 1080*2/5 = 432 px. The multiply happens before the integer divide.
        lp?.height = ScreenUtils2.screenWidth() * 2 / 5
        GlideImageManager.getInstance().displayImage(bannerUrl,R.drawable.bg_workspace_banner,mBannerView)
    }


    /**
     * The subscription is kept until the view is destroyed. The query runs on the io scheduler, and the list or
     * error is handled on the main thread.
     */
    @SuppressLint("CheckResult")
    private fun loadExternalApps(context: Context,support: Boolean){
        mDisposables.add(AppConfigManager.getInstance().queryExternalApp(context,support)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
                .subscribe({handleAppList(context,it)},{onLoadError(it)}))
        // The banner reloads on every query, whether the query succeeds or not.
        loadBanner()
    }

    /**
     * The first result creates the adapter and layout manager. Later results go to refresh(), so
     * the same adapter instance is kept. The click listener is set again on every call.
     */
    private fun handleAppList(context: Context,list: ArrayList<AKExternalApp>){

        if (mAdapter == null) {
            mAdapter = ExternalAppAdapter(context, list)
            mRecyclerView?.adapter = mAdapter
            val layoutManager= LinearLayoutManager(context)
            layoutManager.isSmoothScrollbarEnabled = true
            layoutManager.isAutoMeasureEnabled = true
            mRecyclerView?.layoutManager = layoutManager
            mRecyclerView?.isNestedScrollingEnabled = false
        } else {
            mAdapter?.refresh(list)
        }

        mAdapter?.setMClickListener { view  ->
            onAppClick(view)
        }

        Log.w(TAG,"check  ${mEmptyView?.visibility},${mRecyclerView?.visibility}")
        // An empty list shows the empty text in place of the RecyclerView.
        if (list.size < 1) {
            ViewUtils.visible(mEmptyView)
            ViewUtils.gone(mRecyclerView)
        } else {
            // The adapter or layout manager is re-attached if the RecyclerView lacks one before it
            // is made visible.
            val adapter = mRecyclerView?.adapter
            val lm = mRecyclerView?.layoutManager
            if (lm == null) {
                val linearLayoutManager = LinearLayoutManager(getActivity())
                mRecyclerView?.layoutManager = linearLayoutManager
            }
            if (adapter == null) {
                Log.w(TAG, "adapter is null we set it ")
                mRecyclerView?.adapter = mAdapter
            }

            ViewUtils.visible(mRecyclerView)
            ViewUtils.gone(mEmptyView)
        }

        // The spinner stops for both empty and non-empty results.
        mPullRefresh?.setRefreshing(false)

    }


    private fun onAppClick(view: View){
        // A view with no AKExternalApp tag is ignored.
        val app = view.tag as AKExternalApp?:return
        // Local apps are matched by id. The three fixed ids open the approval list with type keys
        // my_approval, cced or created. Any other local id opens the workflow apply screen for its
        // workflowlType.
        if (app.isLocalApp){
            when(app.id){
                "ID_APPROVED_BY_ME" ->{
                    val title = getString(R.string.approved_by_me)
                    startApprovalList("my_approval",title)
                }
                "ID_CC_TO_ME" ->{
                    val title = getString(R.string.cc_me)
                    startApprovalList("cced",title)
                }
                "ID_LAUNCHED_BY_ME" ->{
                    val title = getString(R.string.launched_by_me)
                    startApprovalList("created",title)
                }
                else ->{
                    AkeyChatUtils.startWorkflowApplyActivity(app.workflowlType,activity!!)
                }
            }

        }else{
            //不是本地应用,那么就需要根据不同类型做对应操作
            when(app.appType){
                0x00 ->{ //web
                    if (app.appUrl.startsWith("flutter://")){
                        if  (FlutterRouter.WORK_SPACE_SUPPOT_FLUTTER.contains(app.appUrl)){
                            openFlutterPage(app.appUrl)
                        }else{
                            ToastUtils.showToast(activity!!,getString(R.string.unsupported_menu_type))
                        }
                    }else{
                        AkeyChatUtils.startWebActivityForWorkSpace(app.appUrl,activity)
                    }

                }
                0x01 ->{ //workflow
                    AkeyChatUtils.startWorkflowApplyActivity(app.workflowlType,activity!!)
                }
                0x02 ->{ //channel
                    AkeyChatUtils.startChannelChatActivity(activity,app.id,null,null)
                }
                0x03 ->{ //bot
                    AkeyChatUtils.startBotChatActivity(activity,app.id,null,null)
                }
                else ->{

                }
            }
        }
    }

    /**
     * Stops the spinner and shows a toast only while the fragment is attached. The empty text
     * appears only when nothing is listed yet, so an existing list stays after a failed refresh.
     */
    private fun onLoadError(it: Throwable) {
        mPullRefresh?.setRefreshing(false)
        Log.w(TAG, "query external app failed: ${it.message}")
        val act = activity
        if (act != null) {
            ToastUtils.showToast(act, getString(R.string.request_failed))
        }
        if (mAdapter == null || mAdapter!!.itemCount < 1) {
            ViewUtils.visible(mEmptyView)
            ViewUtils.gone(mRecyclerView)
        }
    }

    private fun onRefreshRequested(view: View){
        val context = view.context
        loadExternalApps(context,true)
    }

    private fun openFlutterPage(url: String){
        when(url){
            "flutter://61suo/Clock" ->{
                openClockPage()
            }
            else ->{

            }

        }
    }

    /**
     * The Clock page gets the 61Suo base URL and the access token packed in FlutterExtraParams
     * under "extraParamsKey".
     */
    private fun openClockPage() {
        val bundle = Bundle()
        val flutterExtraParams = FlutterExtraParams()
        flutterExtraParams.baseUrl = AppConfigManager.getInstance().get61SuoBaseUrl()
        flutterExtraParams.xAccessToken = AppConfigManager.getInstance().accessToken
        bundle.putParcelable("extraParamsKey", flutterExtraParams)
        FlutterRouter.openPageByUrl(context!!, "flutter://61suo/Clock", bundle)

    }

    /**
     * ApprovalMangerActivity gets the type key and its display title as extras.
     */
    private fun startApprovalList(approvalType: String, approvalTypeName: String) {
        val intent = Intent()
        intent.setClass(context!!, ApprovalMangerActivity::class.java)
        intent.putExtra("EXTRA_APPROVAL_TYPE", approvalType)
        intent.putExtra("EXTRA_APPROVAL_TYPE_NAME", approvalTypeName)
        startActivity(intent)
    }


    companion object {
        private const val TAG = "WorkspaceFragment"
    }
}
