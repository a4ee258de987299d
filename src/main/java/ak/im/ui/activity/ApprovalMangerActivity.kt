/*
 * Pages through one kind of approval and reacts to status changes. onCreate builds the list,
 * creates the presenter with the type and asks for the first load. The presenter then calls back
 * addData, notifyDataSetChanged and setLoadStatus. The first page builds the adapter through
 * initAdapter, and later pages append to it. Scrolling to the end asks for the next page.
 * RefreshApprovalStatusEvent, received while registered between onCreate and onDestroy, reloads
 * the list.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.module.ApprovalListBean
import ak.im.ui.view.ApprovalListAdapter
import ak.im.ui.view.ApprovalListView
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import approval.ApprovalListPresenter
import app.event.RefreshApprovalStatusEvent
import im.utils.EventBusUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One list of approvals (EXTRA_APPROVAL_TYPE: "my_approval", "cced", "created", ...) under its
 * title (EXTRA_APPROVAL_TYPE_NAME), ten at a time: the next page loads once the list is scrolled
 * to its end. A row opens the approval (ApprovalDetailsActivity); the list reloads once an
 * approval's status changes (RefreshApprovalStatusEvent).
 */
class ApprovalMangerActivity : SwipeBackActivity(), ApprovalListView {

    /**
     * Set in onCreate before any scroll or event can reach it, since both the scroll listener and
     * the event handler call it.
     */
    private lateinit var presenter: ApprovalListPresenter
    /**
     * Null until the first page arrives; addData then creates it.
     */
    private var adapter: ApprovalListAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private var type: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_notification)
        type = intent.getStringExtra("EXTRA_APPROVAL_TYPE")
        val title = findViewById<TextView>(R.id.tv_title_back)
        intent.getStringExtra("EXTRA_APPROVAL_TYPE_NAME")?.let { title.text = it }
        title.setOnClickListener { finish() }
        recyclerView = findViewById(R.id.rv)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                // Fires when scrolling stops and the list can't move further down. A list short
                // enough to fit the screen also triggers it on any scroll.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !rv.canScrollVertically(1)) presenter.loadNextPage()
            }
        })
        presenter = ApprovalListPresenter(this, type)
        // The first load passes true; the event handler reloads with false.
        presenter.loadApprovals(true)
        // Registration comes after the presenter exists, because onEventMainThread uses it.
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        // Unregistering first keeps an event from reaching the presenter after destroy.
        EventBusUtils.unregister(this)
        presenter.destroy()
        super.onDestroy()
    }

    override fun initAdapter(list: List<ApprovalListBean.WorkflowlistBean>) {
        adapter = ApprovalListAdapter(this, type, list)
        // Each row carries its bean as the clicked view's tag.
        adapter!!.setClickListener { openApproval(it.tag as ApprovalListBean.WorkflowlistBean) }
        recyclerView.adapter = adapter
    }

    private fun openApproval(item: ApprovalListBean.WorkflowlistBean) {
        val intent = Intent(this, ApprovalDetailsActivity::class.java)
        intent.putExtra("workflowidBundleKey", item.workflowid)
        // The type is passed on so the details screen can decide whether to offer agree and
        // reject.
        intent.putExtra("EXTRA_APPROVAL_TYPE", type)
        startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshApprovalStatusEvent) {
        presenter.loadApprovals(false)
    }

    override fun addData(list: List<ApprovalListBean.WorkflowlistBean>) {
        // An existing adapter appends the page; otherwise the page becomes the first content of a
        // new adapter.
        adapter?.addData(list) ?: initAdapter(list)
    }

    override fun notifyDataSetChanged() {
        adapter?.notifyDataSetChanged()
    }

    override fun setLoadStatus(tag: Int) {
        // The load-state tag from the presenter is handed to the adapter unchanged.
        adapter?.notifyLoadStatusChanged(tag)
    }
}
