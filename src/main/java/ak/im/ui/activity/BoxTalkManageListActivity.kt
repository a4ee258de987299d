/*
 * Shows the box's member list in pages of ten fetched through BoxApi, with a fixed add-member row
 * above the entries. getList sends one request, and its callbacks run on the main thread and
 * append to listData, the list the adapter reads. A reply for index 0 clears listData first, so
 * getList(0) also serves as a refresh. currentPage holds the last page asked for: load-more raises
 * it, and an empty or failed page lowers it again. BoxChangedEvent and MemberAddedEvent reset it
 * to 0. Tapping the header opens the add screen, and tapping a member opens its detail screen.
 */
package ak.im.ui.activity

import ak.im.module.BoxMemberListBean
import ak.im.module.BoxTalkMember
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.view.BoxMemberAdapter
import ak.im.ui.view.LoadMoreListView
import im.utils.AkeyChatUtils
import im.utils.EventBusUtils
import im.utils.Log
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.TextView
import api.BoxApi
import ak.im.R
import app.event.BoxChangedEvent
import app.event.MemberAddedEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_boxtalk_manage_list.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BoxTalkManageListActivity : BoxTalkManagerBaseActivity() {
    companion object {
        private const val TAG = "BoxTalkManageListActivity"
    }
    /**
     * Wraps the listData instance itself, so every change to listData must be followed by
     * notifyDataSetChanged to reach the screen.
     */
    var boxTalkMemberAdpater: BoxMemberAdapter? = null
    var currentPage = 0
    val listData = ArrayList<BoxTalkMember>()
    /**
     * Appends a page only while the server's totalCount is greater than the number already held.
     * For example, with totalCount 25 and 20 held, the page is added. A later page that arrives
     * with 25 held adds nothing, and currentPage steps back so the same index is asked for again.
     */
    private fun onMemberListLoaded(index: Int, bean: BoxMemberListBean) {
        // Ends the load-more state first, whether the return code is 0 or not.
        list.loadComplete()
        Log.d(TAG, "json is $bean")
        if (bean.return_code == 0) {
            if (index == 0) listData.clear()
            if (bean.totalCount > listData.size) {
                listData.addAll(bean.user_list)
                boxTalkMemberAdpater?.notifyDataSetChanged()
            } else {
                if (currentPage > 0) currentPage -= 1
            }
        } else {
            iBaseActivity.showToast(bean.description)
        }
    }

    private fun onMemberListError(throwable: Throwable) {
        list.loadComplete()
        // The failed index is asked for again on the next load-more.
        if (currentPage > 0) currentPage -= 1
        Log.e(TAG, throwable.message)
        throwable.printStackTrace()
    }

    private fun onBackClick(v: View) {
        finish()
    }

    @SuppressLint("CheckResult")
    fun getList(index: Int) {
        val map: HashMap<String, Any> = HashMap()
        map["index"] = index
        map["len"] = 10
        AkeyChatUtils.boxtalkBaseApi().create(BoxApi::class.java)
                .boxMemberManager(AppConfigManager.getInstance().accessToken, "list", map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bean -> onMemberListLoaded(index, bean) }, { throwable -> onMemberListError(throwable) })
    }

    fun initData() {
        getList(0)
        // The request above is asynchronous and delivers to the main thread, which this method is
        // occupying, so the adapter is in place before onMemberListLoaded runs.
        boxTalkMemberAdpater = BoxMemberAdapter(listData, this)
        // the add row heads the list: position 0 below
        val addRow = layoutInflater.inflate(R.layout.boxtalk_member_list_layout, list, false)
        addRow.findViewById<TextView>(R.id.name).setText(R.string.la_add_member)
        list.addHeaderView(addRow)
        list.adapter = boxTalkMemberAdpater
        list.setInterface(object : LoadMoreListView.OnLoadListener {
            override fun onLoad() {
                Log.d("lwx", "come in")
                // initData has asked for index 0, so the first load-more asks for index 1.
                val index = ++currentPage
                getList(index)
            }
        })
        list.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    var intent = Intent(this@BoxTalkManageListActivity, BoxTalkManageAddActivity::class.java)
                    startActivity(intent)
                } else {
                    // Subtracts one for the header row: position 1 is listData[0].
                    var member = listData[position - 1]
                    val intent = Intent(this@BoxTalkManageListActivity, BoxTalkManageDetailActivity::class.java)
                    intent.putExtra("member", member)
                    startActivity(intent)
                }
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage_list)
        mIVBack.setOnClickListener(::onBackClick)
        // Registered here and unregistered in onDestroy, so the two refresh handlers below run
        // only while the activity exists.
        EventBusUtils.register(this)
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: BoxChangedEvent) {
        // Restarting at page 0 makes the reply clear listData and rebuild the list from the first
        // page.
        currentPage = 0
        getList(0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(other: MemberAddedEvent) {
        currentPage = 0
        getList(0)
    }
}
