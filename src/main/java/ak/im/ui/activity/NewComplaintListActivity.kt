/*
 * Shows a paged list of complaints tied to one complaint id, with pull-to-refresh, load-on-scroll
 * and a bulk withdraw mode. onCreate registers for events and wires the views through initView.
 * initData then works out the complaint id, target type and jid from the launching intent, either
 * directly or through a stored message, and starts the first query. queryData runs on a background
 * thread: it caches a complaint key in AccountManager, fetches a batch of history, decrypts each
 * entry's content and hands the beans to the UI thread, which replaces or appends them in
 * dataList, while the adapter reports ticked rows through changeChosenBeans into chosenSet for the
 * withdraw button.
 */
package ak.im.ui.activity

import ak.im.module.ChatMessage
import ak.im.module.NewComplaintBean
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.adapter.NewComplaintListAdapter
import ak.im.ui.view.RecyclerViewItemDecoration
import ak.im.uitls.AKTools
import im.utils.EventBusUtils
import im.utils.Log
import im.utils.StringUtils
import im.utils.DateUtils as TimeUtils
import app.event.NewComplaintBeanReadChangeEvent
import app.event.RefreshComplaintEvent
import event.ToastEventFactory
import app.ids.ColorRes
import app.ids.LayoutRes
import app.ids.StringRes
import app.ids.ViewIds
import app.xmpp.iq.ComplainHistoryIQ
import app.xmpp.iq.ComplainKeyIq
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat
import com.baoyz.widget.PullRefreshLayout
import kotlin.text.Charsets
import codec.Base64Codec
import app.util.ViewUtils
import w.CipherUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync

class NewComplaintListActivity : SwipeBackActivity() {

    /**
     * Every use goes through a safe call, so a null adapter only skips view updates.
     */
    private var adapter: NewComplaintListAdapter? = null

    /**
     * Given to the adapter by reference and changed only inside runOnUiThread blocks, so each
     * change is followed by its notify call on the same thread.
     */
    val dataList = ArrayList<NewComplaintBean>()
    /**
     * Complaint id sent with every query, set in initData from the intent or from the stored
     * message's notification bean.
     */
    var iq = ""
    /**
     * Written by the background query: it stays true only when a batch returns exactly 20 entries,
     * and the scroll listener stops loading once it is false.
     */
    var canLoadMore = true
    /**
     * Blocks a second scroll-triggered load while one is running; it is reset after every query,
     * whether the query succeeded or threw.
     */
    private var isLoadingMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_new_complaint_list)
        findViewById<TextView>(ViewIds.back).setOnClickListener { finish() }
        EventBusUtils.register(this)
        // initView must run before initData, because the query callbacks use the adapter and
        // refresh layout that initView creates.
        initView()
        initData()
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    /**
     * Display name and akeyId of the complaint target, set once in initData and copied into every
     * bean built by queryData.
     */
    var username = ""
    var target = ""
    var jid = ""
    var akeyId = ""
    fun initData() {
        // Two launch forms are accepted: a message unique id, from which the complaint id is read,
        // or the complaint id with target and name passed as extras.
        var msgId = intent.getStringExtra("message.prop.id")

        if (msgId == null) msgId = ""

        iq = intent.getStringExtra("complaint_id") ?: ""

        // With neither key there is nothing to query, so the screen closes at once.
        if (msgId.isEmpty() && iq.isEmpty()) {
            Log.i(TAG, "msgId or iq is null")
            finish()
            return
        }

        if (msgId.isEmpty()) {
            target = intent.getStringExtra("complaint_target") ?: ""
            jid = intent.getStringExtra("complaint_name") ?: ""
        } else {
            // If the message is missing or carries an empty notification id, the screen closes;
            // when found, its id replaces any complaint_id extra.
            val msg = MessageManager.getInstance().getOneMessageByUniqueId(msgId)
            if (msg == null) {
                finish()
                return
            }

            iq = msg.notificationBean.id
            if (iq.isEmpty()) {
                finish()
                return
            }
            target = msg.notificationBean.target_type
            jid = msg.notificationBean.receiver
        }

        Log.i(TAG, "target is $target,iq is $iq,jid is $jid")

        // Target "user" looks up a local user by the username part of jid; any other target is
        // treated as a group keyed by jid.
        val name = if ("user" == target) {
            val user = UserManager.getInstance().getUserByNameFromLoacl(StringUtils.getUserNameByJid(jid))
            // akeyId is kept only when the user has a nickname; an empty nickname gives an empty
            // akeyId.
            akeyId = if (user.nickName.isEmpty())
                ""
            else
                user.akeyId

            user.nickName
        } else {
            val group = GroupManager.getInstance().getGroupBySimpleName(jid)
            // A missing group gives an empty akeyId and a null name, which becomes an empty
            // username below.
            akeyId = if (group?.akeyId.isNullOrEmpty()) "" else group!!.akeyId
            group?.nickName
        }
        Log.debug(TAG, "name is $name")
        username = if (name == null) "" else name
        // Page 1 also tells queryData to clear dataList before adding results.
        queryData(iq, 1)


    }


    fun initView() {
        findViewById<TextView>(ViewIds.title_hint).text = getString(StringRes.new_complaint_title)
        findViewById<TextView>(ViewIds.add_view).setOnClickListener {
            val intent = Intent(this, ComplainActivity::class.java)
            intent.putExtra("target", target)
            intent.putExtra("id", jid)
            intent.putExtra("need_check", false)
            startActivity(intent)
        }
        findViewById<TextView>(ViewIds.bulk_view).setOnClickListener {
            ViewUtils.gone(findViewById(ViewIds.add_view))
            ViewUtils.gone(findViewById(ViewIds.bulk_view))
            ViewUtils.visible(findViewById(ViewIds.cancel_view))
            ViewUtils.visible(findViewById(ViewIds.recalled_view))
            adapter?.setShowCheck(true)
            // The withdraw label shows the selection count, e.g. three chosen beans give
            // recalled_num with 3; none gives the plain withdraw text.
            if (chosenSet.size == 0) {
                findViewById<TextView>(ViewIds.recalled_view).text =
                        getString(StringRes.lng_complain_item_withdraw)
            } else {
                findViewById<TextView>(ViewIds.recalled_view).text =
                        getString(StringRes.recalled_num,  chosenSet.size)
            }
            adapter?.notifyDataSetChanged()
        }
        findViewById<TextView>(ViewIds.cancel_view).setOnClickListener {
            ViewUtils.visible(findViewById(ViewIds.add_view))
            ViewUtils.visible(findViewById(ViewIds.bulk_view))
            ViewUtils.gone(findViewById(ViewIds.cancel_view))
            ViewUtils.gone(findViewById(ViewIds.recalled_view))
            // Unticks every chosen bean before clearing the set, so rows redraw without check
            // marks.
            chosenSet.forEach {
                it.isChoose = false
            }
            chosenSet.clear()
            adapter?.setShowCheck(false)
            adapter?.notifyDataSetChanged()
        }
        findViewById<TextView>(ViewIds.recalled_view).setOnClickListener {
            if (chosenSet.size ==0)
                return@setOnClickListener
            val sendDate = ArrayList<String>()
            chosenSet.forEach {
                sendDate.add(it.id)
            }
            // Uses the phone of the chosen bean with the smallest timestamp; with beans at 200 and
            // 100, the one at 100 is used.
            var phone = chosenSet.sortedBy { it.timestamp }[0].phone
            // On returnCode 0 the callback leaves selection mode and marks each chosen bean
            // canceled locally without reloading; any other code shows the server description and
            // keeps the selection.
            AKTools.cancelComplaint(phone, sendDate, this, true) {
                if (it.result.returnCode == 0) {
                    ViewUtils.visible(findViewById(ViewIds.add_view))
                    ViewUtils.visible(findViewById(ViewIds.bulk_view))
                    ViewUtils.gone(findViewById(ViewIds.cancel_view))
                    ViewUtils.gone(findViewById(ViewIds.recalled_view))
                    chosenSet.forEach {
                        it.status = Akeychat.ComplainStatus.canceled.number
                        it.isChoose = false
                    }
                    chosenSet.clear()
                    adapter?.setShowCheck(false)
                    adapter?.notifyDataSetChanged()
                } else {
                    Log.e(TAG, "BulkCancelComplaintIQ failed ," + it)
                    iBaseActivity.showToast(it.result.description)
                }
            }
        }

        // Starts in normal mode: add and bulk buttons shown, cancel and withdraw hidden.
        ViewUtils.visible(findViewById(ViewIds.add_view))
        ViewUtils.visible(findViewById(ViewIds.bulk_view))
        ViewUtils.gone(findViewById(ViewIds.cancel_view))
        ViewUtils.gone(findViewById(ViewIds.recalled_view))

        adapter = NewComplaintListAdapter(this, dataList)
        findViewById<RecyclerView>(ViewIds.recycle_view).adapter = adapter
        findViewById<RecyclerView>(ViewIds.recycle_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recycle_view).addItemDecoration(RecyclerViewItemDecoration(this, ColorRes.white, dip(12)))
        findViewById<PullRefreshLayout>(ViewIds.mPullRefreshLayout).setRefreshStyle(4)
        // Pull-to-refresh reloads from page 1, replacing the whole list.
        findViewById<PullRefreshLayout>(ViewIds.mPullRefreshLayout).setOnRefreshListener { queryData(iq, 1) }
        findViewById<RecyclerView>(ViewIds.recycle_view)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val itemCount = findViewById<RecyclerView>(ViewIds.recycle_view).layoutManager!!.itemCount
                val firstVisibleItem = (findViewById<RecyclerView>(ViewIds.recycle_view).layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

                // Loads more only when scrolling stops with the last item visible, more data may
                // exist and no load is running; the request passes dataList.size + 1, so 20 loaded
                // items ask for 21.
                if (canLoadMore && !isLoadingMore && firstVisibleItem == itemCount - 1) {
                    isLoadingMore = true
                    queryData(iq, dataList.size + 1)
                }
            }
        })
    }


    /**
     * All network and decryption work runs off the UI thread; page 1 replaces dataList and any
     * other value appends, and every path, including exceptions, ends by stopping the spinner and
     * clearing isLoadingMore.
     */
    fun queryData(key: String, page: Int) {
        doAsync {
            try {
                var complaintKey = AccountManager.getInstance().complaintKey
                // The key is requested from the server only when none is cached, then stored in
                // AccountManager for later queries.
                if (complaintKey.isNullOrEmpty()) {
                    val mResponse = (XMPPConnectionManager.getInstance().sendIQDirectly(ComplainKeyIq(key)) as ComplainKeyIq).getmResponse()
                    // Without a key the content cannot be decrypted, so a toast is posted through
                    // EventBus and the screen closes without loading.
                    if (mResponse.result.returnCode != 0) {
                        Log.e(ComplaintDetailsActivity.TAG, "QueryComplaintKeyIQ failed ," + mResponse)
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.add_new_user_failure)))
                        finish()
                        return@doAsync
                    } else {
                        AccountManager.getInstance().complaintKey = mResponse.key
                    }
                }

                complaintKey = AccountManager.getInstance().complaintKey
                val client = XMPPConnectionManager.getInstance()
                val complainHistoryIQ = ComplainHistoryIQ(key, page)
                val mResponse = (client.sendIQDirectly(complainHistoryIQ) as ComplainHistoryIQ).mResponse!!
                if (mResponse.result.returnCode == 0) {
                    // Each image URL is the server base URL, then the response's download prefix,
                    // then the entry's first image file name.
                    val baseURL = AccountManager.getInstance().getBaseURL(AccountManager.getInstance().server)
                    var downloadPrefix = baseURL.substring(0, baseURL.length)
                    downloadPrefix += mResponse.downloadPrefix
                    val finalDownloadPrefix = downloadPrefix
                    // Computed before the UI hand-off so the UI block knows whether to clear or
                    // append.
                    val isReload = page == 1
                    val newItems = ArrayList<NewComplaintBean>()
                    mResponse.infoList.forEach {
                        val url = finalDownloadPrefix + it.firstImageFile
                        val complaintType = AKTools.getStrForComplaint(it.complainType, context)
                        val submitTimeText = TimeUtils.getDate(it.submittime, "yyyy/MM/dd HH:mm:ss")
                        val handledContent = it.handledContent
                        // fall back to the raw content when it cannot be decrypted
                        val content = try {
                            Log.i(TAG, it.content)
                            // Both the content and the key are Base64 text; they are decoded to
                            // bytes, decrypted, and the result read as UTF-8.
                            val decryptedData = CipherUtil.ecbModeDecryption(Base64Codec.decode(it.content, 0), Base64Codec.decode(complaintKey, 0))
                            String(decryptedData, Charsets.UTF_8)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            Log.e(ComplaintDetailsActivity.TAG, "ecbModeDecryption failed ,e is " + e.message)
                            it.content
                        }
                        // The readed flag is inverted into the bean's update field, so unread
                        // entries count as updated until a read-change event clears them.
                        newItems.add(NewComplaintBean(it.phone, it.submittime, it.id, url, complaintType, content, submitTimeText, handledContent, it.status.number, !it.readed, complaintKey!!, username, akeyId))
                    }
                    // A reload redraws every row, an append notifies only the new range, and an
                    // empty append notifies nothing.
                    runOnUiThread {
                        if (isReload) dataList.clear()
                        val position = dataList.size
                        dataList.addAll(newItems)
                        if (isReload) adapter?.notifyDataSetChanged()
                        else if (newItems.size > 0)
                            adapter?.notifyItemRangeInserted(position, newItems.size)
                    }
                    // a full page of 20 means more entries may follow
                    canLoadMore = mResponse.infoList.size == 20
                } else {
                    Log.e(TAG, "QueryNewComplaintIQ failed ," + mResponse)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            runOnUiThread {
                findViewById<PullRefreshLayout>(ViewIds.mPullRefreshLayout).setRefreshing(false)
                isLoadingMore = false
            }
        }
    }

    fun getNewComplaintListAdapter(): NewComplaintListAdapter? {
        return adapter
    }

    /**
     * Only changes the field used for notifications; the RecyclerView keeps the adapter attached
     * in initView.
     */
    fun setNewComplaintListAdapter(adapter: NewComplaintListAdapter?) {
        this.adapter = adapter
    }

    companion object {
        val TAG: String = NewComplaintListActivity::class.java.simpleName
    }

    var currentMsg: ChatMessage? = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: NewComplaintBeanReadChangeEvent) {
        Log.i(TAG, "NewComplaintBeanReadChangeEvent")
        var position = 0
        // Each bean id is checked with contains against event.id, so one event can clear several
        // rows; position tracks the index that notifyItemChanged needs.
        for (bean in dataList) {
            if (event.id.contains(bean.id)) {
                bean.update = false
                try {
                    adapter?.notifyItemChanged(position)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            position++
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshComplaintEvent) {
        Log.i(TAG, "RefreshComplaintEvent")
        // Reloads from page 1 with the same complaint id.
        queryData(iq, 1)
    }

    /**
     * Filled by changeChosenBeans and emptied when selection mode ends or a withdraw succeeds;
     * membership follows NewComplaintBean's equals and hashCode.
     */
    val chosenSet = HashSet<NewComplaintBean>()

    /**
     * Expects isChoose to be already toggled: true adds the bean, false removes it, and the
     * withdraw label is then refreshed with the new count.
     */
    fun changeChosenBeans(bean: NewComplaintBean) {
        if (bean.isChoose) {
            chosenSet.add(bean)
        } else {
            chosenSet.remove(bean)
        }
        if (chosenSet.size == 0) {
            findViewById<TextView>(ViewIds.recalled_view).text =
                    getString(StringRes.lng_complain_item_withdraw)
        } else {
            findViewById<TextView>(ViewIds.recalled_view).text =
                    getString(StringRes.recalled_num, chosenSet.size)
        }
    }
}
