package ak.im.ui.activity

import ak.im.R
import ak.im.module.ChatMessage
import ak.im.module.IMMessage
import ak.im.sdk.manager.WorkflowManager
import ak.im.ui.view.ApprovalNotificationAdapter
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.contract.ApprovalPresenter
import app.presenter.ApprovalNotificationPresenterImpl
import app.view.ChatMessageListView

/**
 * The approval notifications (the "approval_notice" session): the newest page first, the next
 * page once the list is scrolled to its end. Opening the screen clears the session's unread count.
 * A row's agree and reject answer its approval.
 */
class ApprovalNotificationActivity : SwipeBackActivity(), ChatMessageListView {

    private lateinit var presenter: ApprovalPresenter
    private var adapter: ApprovalNotificationAdapter? = null
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_notification)
        findViewById<View>(R.id.tv_title_back).setOnClickListener { finish() }
        recyclerView = findViewById(R.id.rv)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !rv.canScrollVertically(1)) presenter.loadNextPage()
            }
        })
        presenter = ApprovalNotificationPresenterImpl(this)
        presenter.clearUnread()
        presenter.loadApprovals()
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    /** Shows the list from its start; the list is handed back for the presenter's next step. */
    override fun refreshData(chatMessageList: List<ChatMessage>?): List<ChatMessage>? {
        val list = chatMessageList ?: ArrayList()
        if (adapter == null) {
            adapter = ApprovalNotificationAdapter(this, list)
            adapter!!.setOnAgreeClickListener { operate(it, "accept") }
            adapter!!.setOnRejectCLickListener { operate(it, "reject") }
            recyclerView.adapter = adapter
        } else {
            adapter!!.refreshData(list)
        }
        return chatMessageList
    }

    /** Appends a page below the rows shown; the page is handed back for the presenter's next step. */
    override fun addData(chatMessageList: List<ChatMessage>?): List<ChatMessage>? {
        if (adapter == null) return refreshData(chatMessageList)
        if (chatMessageList != null) adapter!!.addData(chatMessageList)
        return chatMessageList
    }

    override fun notifyDataChanged() {
        adapter?.notifyDataSetChanged()
    }

    override fun deleteMessage(chatMessage: ChatMessage) {
        adapter?.deleteItemBySeqNO(chatMessage.mSeqNO)
    }

    /** The answer to the notice the row's button carries as its tag. */
    private fun operate(button: View, operate: String) {
        val notice = button.tag as IMMessage.ApprovalNoticeInfo
        WorkflowManager.instance.doOperateForApproval(notice.workflowid, operate, getIBaseActivity(), false)
    }

    companion object {
        const val TAG = "ApprovalNotificationActivity"
    }
}
