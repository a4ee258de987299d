/*
 * Loads a paged list of approval workflows over Retrofit and RxJava and passes the results to an
 * ApprovalListView. loadApprovals fetches the first page with no cursor. loadNextPage fetches each
 * later page using the id of the last workflow seen, until the loaded count reaches the server's
 * total. Both pipelines run a mapping step on the io scheduler that finds unknown authors and
 * user-type field values and queries them as strangers before results reach the main thread. The
 * loading flag, the counters and the cursor are shared by both paths and are updated by their
 * observers. destroy clears the disposables collected in onSubscribe.
 */
package approval

import ak.im.module.ApprovalListBean
import ak.im.module.User
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.ApprovalManger
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.WorkflowManager
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.view.ApprovalListView
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log
import android.annotation.SuppressLint
import api.ApiProvider
import api.BaseObserver
import app.event.ApprovalCountEvent
import com.google.gson.internal.LinkedTreeMap
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import presenter.BasePresenter
import java.util.ArrayList

@SuppressLint("CheckResult")
class ApprovalListPresenter(private val view:ApprovalListView, var mType:String?) :BasePresenter{
    companion object {
        private const val TAG="ApprovalListFragmentPresenterImpl"
    }
    /**
     * totalCount is the total reported by the latest response, and loadedCount counts the entries
     * received so far; comparing the two decides when paging stops.
     */
    private var totalCount:Long =0
    private var loadedCount:Long=0
    /**
     * Guards against overlapping requests; it is set before a request and reset only in an
     * observer's onError or onComplete.
     */
    private var loading=false
    override fun cancelQuery() {

    }

    /**
     * Set by notifyLoadComplete; only a first-page load that leaves more entries to fetch resets
     * it to false.
     */
    private var loadComplete:Boolean=false
    private lateinit var observer:Observable<ApprovalListBean>
    /**
     * Paging cursor, the workflowid of the last entry of the most recent non-empty page; it stays
     * null until a page with entries arrives.
     */
    private var lastWorkflowId:String ?=null
    private val pageSize=10
    /**
     * Read once at construction, and the ApiProvider is built from it, so this presenter keeps
     * using the base URL it started with.
     */
    private val baseUrl=AccountManager.getInstance().baseURL
    private val retrofit=ApiProvider(baseUrl,true,AkeyChatUtils.isNeedVerifyCertificate(baseUrl))
    private val disposables= CompositeDisposable()
    override fun destroy() {
        // Clearing disposes in-flight subscriptions, so their observers stop updating the view;
        // the loading flag is left as it is.
        disposables.clear()
    }

    override fun loadApprovals(showLoading:Boolean) {
        // A second call while a request is running is ignored rather than queued.
        if(loading){
            Log.w(TAG,"loading address book")
            return@loadApprovals
        }
        loading=true
        view.setLoadStatus(1)
        // A null cursor asks for the first page, with pageSize entries per page.
        observer=retrofit.akapi.getApprovalList(mType,null,pageSize,true)
        // The map step comes after subscribeOn, so the stranger lookup in resolveStrangers runs on
        // the io thread rather than the main thread.
        observer.subscribeOn(Schedulers.io())
                .map (::mapApprovalsForLoad)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(PageLoadObserver(showLoading, this, view.iBaseActivity))
    }


    override fun loadNextPage() {
        Log.i(TAG,"total count is:$totalCount,current size:$loadedCount")
        // Example: with a total of 23, pages bring loadedCount to 10, then 20, then 23; at 23 any
        // further call just marks the list complete without a request.
        if(totalCount<=loadedCount||loadComplete){
            Log.w(TAG,"load all articles do not need load more")
            notifyLoadComplete()
            return@loadNextPage
        }
        if(loading){
            Log.w(TAG,"loading next page articles")
            return@loadNextPage
        }
        // notifyLoading sets the loading flag before the request so that later calls return early.
        notifyLoading()
        observer=retrofit.akapi.getApprovalList(mType,lastWorkflowId,pageSize,true)
        observer.subscribeOn(Schedulers.io())
                .map (::mapApprovalsForNext)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :BaseObserver<ApprovalListBean>(){
                    override fun onHandleSuccess(t: ApprovalListBean) {
                        totalCount=t.count
                        // Here loadedCount accumulates, unlike the first-page observer, which
                        // resets it.
                        loadedCount+=t.workflowlist.size
                        // The cursor advances only on a non-empty page, so an empty page leaves
                        // the next request at the same position.
                        if(t.workflowlist.size>0) lastWorkflowId=t.workflowlist[t.workflowlist.size-1].workflowid
                        // Example: 20 of 23 loaded sets status -1 for more pages; the next 3 make
                        // it 23 >= 23, so paging completes.
                        if(loadedCount>=totalCount){
                            notifyLoadComplete()
                        }else{
                            view.setLoadStatus(-1)
                        }
                        view.addData(t.workflowlist)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        e.printStackTrace()
                        loading=false
                    }

                    override fun onComplete() {
                        loading=false
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        disposables.add(d)
                    }
                })
    }

    override fun notifyLoadComplete() {
        loadComplete=true
        view.setLoadStatus(2)
    }

    override fun notifyLoading() {
        loading=true
        view.setLoadStatus(1)
    }

    /**
     * Handles the first-page response and passes the activity and showLoading on to BaseObserver.
     */
    private class PageLoadObserver(showLoading: Boolean, private val presenter: ApprovalListPresenter,
                                   iBaseActivity: IBaseActivity?) : BaseObserver<ApprovalListBean>(iBaseActivity, showLoading) {

        override fun onHandleSuccess(t: ApprovalListBean) {
            presenter.totalCount=t.count
            // Only the "processing" list publishes its total to ApprovalManger and posts an
            // ApprovalCountEvent.
            if("processing"==presenter.mType){
                ApprovalManger.getInstance().listSize=presenter.totalCount
                //发送消息总数变化消息
                EventBusUtils.sendEvent(ApprovalCountEvent())
            }
            // Reset to the size of the first page rather than added to, so a reload restarts the
            // paging count.
            presenter.loadedCount=t.workflowlist.size.toLong()
            if(t.workflowlist.size>0) presenter.lastWorkflowId=t.workflowlist[t.workflowlist.size-1].workflowid
            presenter.view.initAdapter(t.workflowlist)
            // Example: a total of 10 with 10 received completes at once; a total of 23 clears
            // loadComplete so that loadNextPage can continue.
            if(presenter.totalCount==presenter.loadedCount){
                presenter.notifyLoadComplete()
            }else{
                presenter.loadComplete=false
                presenter.view.setLoadStatus(-1)
            }
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            e.printStackTrace()
            presenter.loading=false
            Log.w(TAG,"ApprovalListFragment list load error")
        }

        override fun onComplete() {
            presenter.loading=false
        }

        override fun onSubscribe(d: Disposable) {
            super.onSubscribe(d)
            presenter.disposables.add(d)
        }

    }

    // Collects authors and user-type field values that are not known locally and queries them as strangers
    private fun resolveStrangers(approvalListBean: ApprovalListBean?): ApprovalListBean? {
        // Returns the input unchanged when it is null, when returnCode is non-zero or when the
        // list is empty.
        if(approvalListBean==null||approvalListBean.returnCode!=0||approvalListBean.workflowlist.size==0) return approvalListBean
        val workflows=approvalListBean.workflowlist
        val userManager=UserManager.getInstance()
        val queryJids = ArrayList<String>()
        for(w in workflows){
            if(userManager.getUserInfoByName(w.author, false, false) == null) queryJids.add(w.author)
            // A workflow with null data has no fields to scan and is skipped.
            if(w.data == null) continue
            // The cast expects the data to be a Gson LinkedTreeMap whose keys are field ids.
            val dataMap = w.data as LinkedTreeMap<*, *>
            val workflowdefineid: String = w.workflowdefineid
            for (o in dataMap.keys) {
                val value = dataMap[o].toString()
                var fieldType: String? = ""
                val wm = WorkflowManager.instance
                // If no field definition is found, fieldType stays "", so that value is never
                // queued.
                val baseField = wm.getBaseFieldByWorkflowIdAndFieldId(workflowdefineid, o as String)
                if (baseField != null) fieldType = baseField.type
                // Values go in as their toString form, and the same jid can be queued more than
                // once.
                if (fieldType == "user" && !userManager.isMyFriend(value)) queryJids.add(value)
            }
        }
        // The bean is returned without waiting for this query; its result reaches the user cache
        // only through addStrangersToRam, and a failure is only logged.
        if(queryJids.size>0) userManager.queryStrangerUser(queryJids).subscribe({ addStrangersToRam(it) }, { e -> Log.w(TAG, "query stranger users failed:${e.message}") })
        return approvalListBean
    }

    private fun addStrangersToRam(strangers: List<User>) {
        for (user in strangers) {
            UserManager.getInstance().addOneStrangerIntoRam(user)
        }
    }

    private fun mapApprovalsForLoad(it: ApprovalListBean): ApprovalListBean {
        // The !! holds because resolveStrangers returns the non-null bean it was given.
        return resolveStrangers(it)!!
    }

    private fun mapApprovalsForNext(it: ApprovalListBean): ApprovalListBean {
        return resolveStrangers(it)!!
    }

}
