/*
 * Shows a paged list of notification messages of one type and lets the user agree to, reject,
 * delete, open or withdraw entries. A notification presenter loads the data and calls back into
 * refreshData for a full reload and addData for each further page. A scroll listener and the
 * loadingNextPage flag allow one next-page request at a time: the flag is set before loadNextPage
 * and cleared only when a page of 10 or more arrives. EventBus handlers update the list as notices
 * are added, deleted, burned or digested elsewhere. Withdrawing a complaint opens an SMS-code
 * dialog with a 60-second resend countdown, and request times kept in a shared map keyed by
 * complaint id let a reopened dialog resume that countdown.
 */
package notification

import adapter.NotificationListAdapter
import ak.im.module.ChatMessage
import ak.im.module.ComplaintCodeTime
import ak.im.module.User
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.NoticeManager
import ak.im.sdk.manager.NotificationManger
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.activity.ApprovalNotificationActivity
import ak.im.ui.activity.BaseFragment
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.IBaseActivityDelegate
import ak.im.ui.activity.NotificationDetailsActivity
import ak.im.ui.view.LinearLayoutManagerWithScrollTop
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log
import im.utils.StringUtils
import ak.presenter.impl.HandleNotificationImpl
import ak.presenter.impl.NotificationPresenterImpl
import ak.view.AKeyDialog
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.ChatMessageEvent
import app.event.DensityUtils
import app.event.DigestDirective
import app.event.FriendAddedEvent
import app.event.MessageBurnEvent
import app.event.SessionDeleteEvent
import event.ToastEventFactory
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds
import app.rx.RxObserver
import app.presenter.HandleNotification
import app.presenter.NotificationPresenter
import app.rx.RxSchedulers
import app.util.ViewUtils
import app.view.ChatListView
import app.view.NotificationView
import app.xmpp.iq.CancelComplaintReqIdIQ
import app.xmpp.iq.CancelComplaintSubmitIQ
import com.baoyz.widget.PullRefreshLayout
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_notification_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.TimeUnit

/**
 * Acts as both ChatListView and NotificationView, so presenter and handler callbacks land in the
 * overrides below and work on this fragment's views.
 */
class NotificationListFragment : BaseFragment(), ChatListView, NotificationView {

    companion object {
        /**
         * Stores the type under the same bundle key that onCreateView reads back; a fragment built
         * without this factory has no type, and notificationListType then falls back to the
         * default key.
         */
        fun newInstance(type: String): NotificationListFragment {
            val args = Bundle()
            args.putString("bundle_notification_type_key", type)
            val fragment = NotificationListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private val TAG = "NotificationListFragment"
    private val DEFAULT_NOTIFICATION_TYPE_KEY = "type_notification_fragment_all"
    private var adapter: NotificationListAdapter? = null
    private var presenter: NotificationPresenter? = null
    private var handleNotification: HandleNotification? = null
    /**
     * True while a next-page request is pending. It starts false, so the first scroll to the end
     * triggers a load, and it stays true after a short page so no further pages are requested.
     */
    private var loadingNextPage = false
    private var mNotificationListType: String? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Points at the error label of the most recently built complaint dialog; failed submit results
     * write their description into it.
     */
    var codeErrorHint: TextView? = null
    /**
     * Holds the running resend countdown so resetVerifyCode can stop it; each startSmsCountdown
     * overwrites it.
     */
    private var countdownDisposable: Disposable? = null
    /**
     * Seconds left on the resend button, decremented once per tick of the countdown stream.
     */
    private var smsCountdown = 10
    /**
     * Number shown in the complaint dialog; the withdraw listener sets it before calling
     * cancelComplaint.
     */
    var phone: String = ""
    /**
     * Complaint id of the open dialog, also used as the key into complaintCodeTimeHashMap.
     */
    var iq = ""
    /**
     * Request id returned for the SMS code; while it is empty, submit sends the complaint id
     * instead.
     */
    var req = ""

    /**
     * Unread marks are cleared on both resume and pause, so notices that arrive while the page is
     * visible are also cleared when leaving.
     */
    override fun onResume() {
        super.onResume()
        clearUnreadNotifications()
    }

    override fun onPause() {
        super.onPause()
        clearUnreadNotifications()
    }

    /**
     * This registration pairs with the unregister in onDestroy, not onStop, so events keep
     * arriving while the fragment is stopped.
     */
    override fun onStart() {
        super.onStart()
        EventBusUtils.register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(LayoutRes.fragment_notification_list, container, false)
        // Null when the fragment was made without arguments; notificationListType handles that
        // case.
        mNotificationListType = arguments?.getString("bundle_notification_type_key")
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    /**
     * The presenter step is skipped while presenter is still null; the notice manager is cleared
     * either way.
     */
    private fun clearUnreadNotifications() {
        presenter?.clearUnread()
        NoticeManager.getInstance().clearNotificationMessageNotify()
    }

    /**
     * The presenter and handler are created before loadNotifications, because the load's results
     * come back through refreshData and the handlers on this fragment. At first the empty hint
     * reloads through HOnReloadListener; refreshData later replaces that with OnEmptyHintReload.
     */
    private fun initViews() {
        layoutManager = LinearLayoutManagerWithScrollTop(context)
        mRVNotification?.layoutManager = layoutManager
        presenter = NotificationPresenterImpl(this)
        handleNotification = HandleNotificationImpl(context, this)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        presenter?.loadNotifications()
        mPullRefreshLayout.setRefreshStyle(4)
        mPullRefreshLayout.setOnRefreshListener(PullRefreshReload)
        mTVEmptyHint.setOnClickListener(HOnReloadListener)
        // Runs on each scroll state change. Example: with 10 items and row 9 as the last visible
        // row, 9 == 10 - 1, so loadNextPage runs once and loadingNextPage blocks repeats until
        // addData clears it.
        mRVNotification?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val totalItemCount = mRVNotification.layoutManager!!.itemCount
                val lastVisibleItem =
                    (mRVNotification.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                if (!loadingNextPage && lastVisibleItem == totalItemCount - 1) {
                    loadingNextPage = true
                    presenter?.loadNextPage()
                }
            }
        })
    }

    /**
     * Appends a further page and returns the same list in every branch. An empty page or one of
     * fewer than 10 items is taken as the last, so loadingNextPage stays true and the scroll
     * listener stops asking. Example: a page of 7 leaves the flag set; a page of 10 clears it.
     */
    override fun addData(chatMessageList: List<ChatMessage>?): List<ChatMessage>? {
        if (chatMessageList.isNullOrEmpty()) {
            Log.w(TAG, "NotificationList is null cancel update")
            return chatMessageList
        }
        adapter?.addData(chatMessageList)
        if (chatMessageList.size < 10)
            return chatMessageList
        else
            loadingNextPage = false
        return chatMessageList
    }

    override fun deleteMessageInList(chatMessage: ChatMessage) {
        adapter?.deleteChatMessage(chatMessage)
    }

    /**
     * Casts the host activity, so this throws when the fragment is detached or the host does not
     * implement IBaseActivityDelegate.
     */
    override val iBaseActivity: IBaseActivity
        get() = (activity as IBaseActivityDelegate).iBaseActivity

    /**
     * Logs an error for a null or empty type, but only null falls back to the default key; an
     * empty string is returned as it is.
     */
    override val notificationListType: String get() {
        if (TextUtils.isEmpty(mNotificationListType)) {
            Log.e(TAG, "mNotificationListType is empty")
        }
        return mNotificationListType ?: DEFAULT_NOTIFICATION_TYPE_KEY
    }

    /**
     * Removes the handled entry and posts a ChatMessageEvent for it, which other subscribers and
     * this fragment's own handler receive.
     */
    override fun handleFriendRequestResult(chatMessage: ChatMessage, type: String) {
        adapter?.deleteChatMessage(chatMessage)
        EventBusUtils.sendEvent(ChatMessageEvent(chatMessage, true))
    }

    override fun notifyDataChanged() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Replaces the whole list. A null or empty result hides the list and shows the reload hint;
     * otherwise a new adapter is built and bound. Exactly 10 items clears loadingNextPage so
     * scrolling can fetch more, and any other size leaves the flag as it was. The session delete
     * handler also calls this with null, and the add handler calls it with a single item when no
     * list is shown yet.
     */
    override fun refreshData(chatMessageList: List<ChatMessage>?): List<ChatMessage>? {
        mPullRefreshLayout.setRefreshing(false)
        if (chatMessageList.isNullOrEmpty()) {
            Log.w(TAG, "empty list")
            ViewUtils.gone(mRVNotification)
            ViewUtils.visible(mTVEmptyHint)
            mTVEmptyHint.setOnClickListener(OnEmptyHintReload)
        } else {
            Log.i(TAG, "set pull refresh visible")
            ViewUtils.gone(mTVEmptyHint)
            ViewUtils.visible(mPullRefreshLayout)
            if (chatMessageList.size == 10) {
                loadingNextPage = false
            }
            // Each refresh makes a new adapter, so the listeners have to be bound again through
            // onBindAdapter before it is attached.
            adapter = NotificationListAdapter(context, chatMessageList)
            onBindAdapter(adapter)
            mRVNotification?.adapter = adapter
            ViewUtils.visible(mRVNotification)
        }
        return chatMessageList
    }

    /**
     * The listeners bound here cast the clicked view's tag to ChatMessage, so each row view must
     * carry its message as the tag.
     */
    private fun onBindAdapter(listAdapter: NotificationListAdapter?) {
        listAdapter?.let {
            it.setItemClickListener(ChatMessageOnItemClick)
            it.setOnAgreeClickListener(OnAgreeClickListener)
            it.setOnRejectCLickListener(OnRejectClickListener)
            it.setOnDeleteClickListener(OnDeleteClickListener)
            it.setWithdrawClickListener(OnWithdrawClickDialogListener)
        }
    }

    /**
     * The three reload entry points (the first hint click, pull to refresh and the hint set by
     * refreshData) all rerun the full first load.
     */
    private val HOnReloadListener = View.OnClickListener {
        presenter?.loadNotifications()
    }

    private val PullRefreshReload = object : PullRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            presenter?.loadNotifications()
        }
    }
    private val OnEmptyHintReload = View.OnClickListener {
        presenter?.loadNotifications()
    }

    /**
     * When the contact count is beyond the account's friend limit, this shows a limit dialog
     * instead of accepting; otherwise it hands the tagged message to the handler.
     */
    private val OnAgreeClickListener = View.OnClickListener {
        if (!AccountManager.getInstance().isWithinScopeOfMaxNum(UserManager.getInstance().contactCount)) {
            iBaseActivity.showAlertDialog(
                getString(
                    StringRes.friend_num_hint,
                    AccountManager.getInstance().limitNumForFriend
                ),
                getString(StringRes.do_delete),
                getString(StringRes.cancel),
                AlertDialogOnConfirmListener,
                AlertDialogOnCancelListener
            )
        } else {
            val chatMessage = it.tag as ChatMessage
            handleNotification?.accept(chatMessage)
        }
    }

    /**
     * Confirm closes the dialog, switches to the main activity and posts a DensityUtils event for
     * other subscribers.
     */
    private val AlertDialogOnConfirmListener = View.OnClickListener {
        iBaseActivity.dismissAlertDialog()
        AkeyChatUtils.switchToMainActivity(activity)
        EventBusUtils.sendEvent(DensityUtils())
    }

    private val AlertDialogOnCancelListener = View.OnClickListener {
        iBaseActivity.dismissAlertDialog()
    }

    private val OnRejectClickListener = View.OnClickListener {
        val chatMessage = it.tag as ChatMessage
        handleNotification?.reject(chatMessage)
    }

    private val OnDeleteClickListener = View.OnClickListener {
        val chatMsg = it.tag as ChatMessage
        deleteMessage(chatMsg)
    }

    /**
     * Falls back to the user's own phone when the notice has no first phone. phone must be set
     * before cancelComplaint runs, because the dialog reads it while it is built.
     */
    private val OnWithdrawClickDialogListener = View.OnClickListener {
        val message = it.tag as ChatMessage
        phone =
            if (message.notificationBean.first_phone.isEmpty()) UserManager.getInstance().userMe.phone else message.notificationBean.first_phone
        cancelComplaint(message.notificationBean.id)
    }

    /**
     * The selected message reaches the details screen through the NotificationManger instance
     * field, not through the intent.
     */
    private val ChatMessageOnItemClick = View.OnClickListener {
        val chatMessage = it.tag as ChatMessage
        NotificationManger.instance.notificationChatMsg = chatMessage
        val intent = Intent(activity, NotificationDetailsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Uses the existing session id, or generates one from the message's peer. A message without a
     * positive sequence number is looked up in the local database by unique id to fill one in. If
     * it still has none, the deletion stays local; otherwise it goes to the server and the row is
     * removed only on success.
     */
    private fun deleteMessage(message: ChatMessage) {
        val akSession = SessionManager.getInstance().getAKSession(message.with)
        val sessionId = if (TextUtils.isEmpty(akSession?.sessionId)) {
            SessionManager.getInstance().generateSessionID(message.with)
        } else {
            akSession!!.sessionId
        }

        // Example: mSeqNO null or 0 triggers the lookup, and if the stored copy has 42, that value
        // is used and the server path runs.
        if ((message.mSeqNO ?: 0L) < 1) {
            val dbMsg = MessageManager.getInstance().getOneMessageByUniqueId(message.uniqueId)
            dbMsg?.let { message.mSeqNO = it.mSeqNO }
        }
        val seqNoList = ArrayList<Long>()
        seqNoList.add(message.mSeqNO)
        Log.i(ApprovalNotificationActivity.TAG, "delete-singleChatMsg,session id:$sessionId,seqNo:${message.mSeqNO}")
        // Still below 1 after the lookup means there is no sequence number to send, so only local
        // history, the session's last message and the row are updated.
        if ((message.mSeqNO ?: 0L) < 1) {
            MessageManager.getInstance().delChatHisById(message.id)
            //update session last msg manually
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message)
            adapter?.deleteChatMessage(message)
        } else {
            deleteSingleChatMessage(sessionId, seqNoList, message)
        }
    }

    /**
     * Runs the server call on the io scheduler and handles its string reply on the main thread.
     * Only the exact reply success removes the row; any other reply shows a delete-failed toast.
     * bindAutoDispose ties the subscription to this fragment.
     */
    private fun deleteSingleChatMessage(
        sessionId: String,
        seqNos: List<Long>,
        msg: ChatMessage
    ) {
        Observable.create<String> { emitter ->
            emitter.onNext(
                MessageManager.getInstance().delSingleChatMsgToServer(
                    sessionId,
                    seqNos
                )
            )
            emitter.onComplete()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe(object : RxObserver<String>() {
                override fun onNext(s: String) {
                    if (s != "success") {
                        showToast(
                            StringUtils.getStrByResId(StringRes.delete_failed)
                        )
                    } else {
                        adapter?.deleteChatMessage(msg)
                    }
                }
            })
    }

    private fun startChatWithUser(user: User, l: Long?) {
        AkeyChatUtils.startChatActivity(activity, user.jid, null, "single", null)
        // The timer tick value is ignored. Opening the chat also finishes NotificationListActivity;
        // the News tab's host (DialogHostFragment) is the main screen, which stays.
        if (parentFragment !is DialogHostFragment) finishActivity()
    }

    /**
     * Handles only messages whose sender starts with the notification prefix. On delete, it
     * removes the row and reloads when one item is left. On add, it ignores messages the presenter
     * reports as not belonging to this page, inserts the rest on top, and scrolls up only when the
     * user is near the top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChatMessageEvent) {
        val from = event.mMsg.from
        if (!from.startsWith("notification_friendsandmucrooms")) {
            return
        }
        if (event.isDelete) {
            Log.d(TAG, "receive a message delete event current page type $notificationListType")
            adapter?.deleteChatMessage(event.mMsg)
            // The count is read after the removal, so the reload runs when a single row remains.
            if (adapter?.itemCount == 1) {
                presenter?.loadNotifications()
            }
        } else if (event.isAdd) {
            val curPresenter = presenter
            if (curPresenter == null || !curPresenter.isCurrentPageMsg(event.mMsg)) {
                return
            }
            // With no list shown yet (it was empty), the notice makes the list.
            if (adapter == null || mRVNotification?.visibility != View.VISIBLE) refreshData(arrayListOf(event.mMsg)) else adapter?.addMessageInTop(event.mMsg)
            // Example: a first visible position of 0 or 1 scrolls to 0 so the new notice shows,
            // while 5 keeps the user's position. -1, with no layout manager, also scrolls.
            val firstVisibleItemPosition = layoutManager?.findFirstVisibleItemPosition() ?: -1
            if (firstVisibleItemPosition < 2) {
                mRVNotification?.scrollToPosition(0)
            }
        }
    }

    /**
     * Clears the list when the deleted session's peer matches the one stored in
     * NotificationManger; refreshData(null) hides the list and shows the hint.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SessionDeleteEvent) {
        if (NotificationManger.instance.notificationWith == event.with) {
            refreshData(null)
        }
    }

    /**
     * Dismisses the progress dialog first in every case. On success it removes the row, on
     * had_deal it does nothing, and any other status is shown as a toast, with a network error
     * text when the status is null or empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DigestDirective) {
        iBaseActivity.dismissPGDialog()
        when (event.status) {
            "success" -> {
                val chatMessage = event.mChatMessage
                deleteMessageInList(chatMessage)
            }
            "had_deal" -> {
            }
            else -> {
                if (event.status.isNullOrEmpty()) {
                    iBaseActivity.showToast(getString(StringRes.net_err_op_failed))
                } else {
                    iBaseActivity.showToast(event.status!!)
                }
            }
        }
    }

    /**
     * Skips a null user and the assistant account. Status 2 opens a chat with the new friend after
     * a 2-second timer bound through bindAutoDispose; any other status does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FriendAddedEvent) {
        var user = event.user ?: return
        if (AkeyChatUtils.isAKeyAssistant(user.jid)) return
        if (event.status == 2) {
            Observable.timer(2, TimeUnit.SECONDS)
                .compose(RxSchedulers.applyObservableAsync<Long>())
                .`as`(bindAutoDispose())
                .subscribe { l -> startChatWithUser(user, l) }
        }
    }

    /**
     * Removes burned messages from the list; nothing happens while no adapter exists yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageBurnEvent) {
        adapter?.deleteChatMessage(event.mMsg)
    }

    /**
     * Shows the progress dialog only while attached, because iBaseActivity needs a host activity;
     * the DigestDirective handler dismisses it.
     */
    override fun showLoading() {
        if (activity != null)
            iBaseActivity!!.showPGDialog(StringRes.please_wait)
    }
    /**
     * Withdraws a complaint after verification with an SMS code.
     * @param id the id of the complaint notification
     */
    @SuppressLint("CheckResult")
    fun cancelComplaint(id: String) {
        // Resetting req keeps a request id from an earlier complaint from being submitted for this
        // one.
        iq = id
        req = ""
        val submitDialog = AKeyDialog(context)
        val view = layoutInflater.inflate(LayoutRes.complaint_submit_layout, null)
        val btn = view.findViewById<TextView>(ViewIds.btn)
        val code = view.findViewById<EditText>(ViewIds.code)
        view.findViewById<TextView>(ViewIds.phone).text =
            getString(StringRes.ca_phone) + phone
        // The countdown starts and the request time is recorded before the IQ is sent, so
        // reopening within the window resumes the countdown even before a reply arrives.
        btn.setOnClickListener {
            startSmsCountdown(btn)
            AccountManager.getInstance().complaintCodeTimeHashMap[iq] =
                ComplaintCodeTime(
                    System.currentTimeMillis(),
                    "",
                    iq
                )
            XMPPConnectionManager.instance.sendIQWithRx(CancelComplaintReqIdIQ(iq))
                .map {
                    // A missing response throws here and is routed to the error handler below.
                    return@map (it as CancelComplaintReqIdIQ).mResponse!!
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({ result ->
                    if (result.result.returnCode != 0) {//error
                        Log.i(
                            TAG,
                            "cancelComplaint failed code is ${result.result.returnCode},des is ${result.result.description}"
                        )
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(result.result.description))
                    } else {
                        // On success, the request id is stored both in the shared map entry and in
                        // req, which the submit button uses.
                        if (result.hasReqid()) {
                            AccountManager.getInstance().complaintCodeTimeHashMap[iq]?.apply { this.req = result.reqid }
                            req = result.reqid
                        } else {
                            Log.i(
                                TAG,
                                "cancelComplaint failed code is ${result.result.returnCode},des is ${result.result.description},$result"
                            )
                            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.add_new_user_failure)))
                        }
                    }

                },
                    { t: Throwable? ->
                        Log.i(
                            TAG,
                            "cancelComplaint failed ${t?.message}"
                        )
                        (t)?.printStackTrace()
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.add_new_user_failure)))
                    })
        }
        // Dismissing stops the countdown and re-enables the button. The map entry stays, so the
        // next dialog for the same id picks up the remaining time.
        submitDialog.setOnDismissListener {
            resetVerifyCode(btn)
        }
        // Example: a code requested 20000 ms ago gives 60 - 20 = 40 seconds left and reuses the
        // stored req. At more than 59000 ms the entry is removed and the button starts fresh.
        if (AccountManager.getInstance().complaintCodeTimeHashMap.containsKey(iq)) {
            val codeTime =
                (AccountManager.getInstance().complaintCodeTimeHashMap[iq])
            val duration = System.currentTimeMillis() - codeTime!!.time
            if (duration <= 59000) {
                req = codeTime.req
                startSmsCountdown(btn, (60 - duration / 1000).toInt())
            } else
                AccountManager.getInstance().complaintCodeTimeHashMap.remove(iq)
        }
        // Submit does nothing while the code field is empty. It sends the request id, or the
        // complaint id when no request id was received.
        view.findViewById<Button>(ViewIds.submit).setOnClickListener() { it ->
            if (!code.text.isNullOrEmpty()) {

                XMPPConnectionManager.instance.sendIQWithRx(
                    CancelComplaintSubmitIQ(
                        if (req.isEmpty())
                            iq
                        else
                            req, code.text.toString()
                    )
                )
                    .map {
                        return@map (it as CancelComplaintSubmitIQ).mResponse!!
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(bindAutoDispose())
                    .subscribe({ result ->
                        if (result.result.returnCode == 0 || result.result.returnCode == 20113) {
                            ViewUtils.gone(codeErrorHint)
                            submitDialog.dismiss()
                        } else if (result.result.returnCode == 20112) {
                            submitDialog.dismiss()
                            val dialog = AKeyDialog(context)
                            dialog.setTip(getString(StringRes.comlaint_list_13))
                            dialog.setPositiveButton(getString(StringRes.comlaint_list_13)) { _ ->
                                dialog.dismiss()
                            }
                            dialog.show()
                        } else {
                            codeErrorHint?.run {
                                ViewUtils.visible(this)
                                text = result.result.description
                            }
                        }
                    }, { t: Throwable? ->
                        Log.i(
                            TAG,
                            "CancelComplaintSubmitIQ failed ${t?.message}"
                        )
                        (t)?.printStackTrace()
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.add_new_user_failure)))
                    })
            }
        }
        view.findViewById<TextView>(ViewIds.cancel).setOnClickListener {
            submitDialog.dismiss()
        }
        // Set each time a dialog is built, so the field refers to the newest dialog's label.
        codeErrorHint = view.findViewById(ViewIds.error_hint)
        ViewUtils.gone(codeErrorHint)
        submitDialog.run {
            setContentView(view)
            setViewWidth(270)
        }
        submitDialog.show()
    }

    /**
     * Each tick sleeps one extra second on the io scheduler, decrements, then updates the button
     * on the main thread. At zero, resetVerifyCode restores the button and disposes the stream.
     * Example: countdown 3 shows 3, then 2 and 1, then the get-code label. This method does not
     * dispose an earlier countdown; resetVerifyCode does that.
     */
    private fun startSmsCountdown(btn: TextView, countdown: Int = 60) {
        smsCountdown = countdown
        btn.text = getString(StringRes.get_sms_again, countdown)
        btn.isEnabled = false
        countdownDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .map {
                Thread.sleep(1000)
                --smsCountdown
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { integer ->
                if (integer == 0) {
                    btn.text = getString(StringRes.get_verify_code)
                    btn.isEnabled = true
                    resetVerifyCode(btn)
                } else {
                    btn.text = getString(StringRes.get_sms_again, integer)
                }
            }
    }


    /**
     * Disposing is skipped while no countdown has been started, and calling this again after
     * disposal only resets the button's text and enabled state.
     */
    private fun resetVerifyCode(btn: TextView) {
        if (countdownDisposable != null)
            countdownDisposable!!.dispose()
        btn.text = getString(StringRes.get_verify_code)
        btn.isEnabled = true
    }

}
