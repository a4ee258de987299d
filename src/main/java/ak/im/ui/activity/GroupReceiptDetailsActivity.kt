/*
 * Shows, for one group chat message, which members have and have not reached its receipt state
 * (read, burned or remotely destroyed), as two member grids with counts. init() takes the message
 * by key from MessageManager's temporary store and the group from the "aim_group" extra.
 * loadReceiptStatus() then asks the server for each member's status on an io thread and splits the
 * answer into unreadUsers and readUsers. refreshReceiptViews() redraws both grids on the main
 * thread. Reloads happen on each onResume, on a group-refresh broadcast, and on a matching
 * ReceiptRefreshEvent when the mode is never_burn.
 */
package ak.im.ui.activity

import ak.im.module.ChatMessage
import ak.im.module.Group
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.MessageManager
import ak.im.ui.view.GroupMemberGridAdapter
import im.utils.EventBusUtils
import im.utils.Log
import event.ReceiptRefreshEvent
import app.ids.ActionRes
import app.ids.LayoutRes
import res.StringRes
import app.ids.ViewIds
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import app.util.ViewUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.GridView
import android.widget.TextView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GroupReceiptDetailsActivity : SwipeBackActivity() {
    /**
     * Updated in onNewIntent alongside setIntent; the extras themselves are always read through
     * getIntent(), not through this field.
     */
    private var intent: Intent? = null
    private var message: ChatMessage? = null
    private var group: Group? = null
    private var unreadMsgCountTv: TextView? = null
    private var readMoreTv: TextView? = null
    private var unreadMoreTv: TextView? = null
    private var readMsgCountTv: TextView? = null
    private var unreadGrid: GridView? = null
    private var readGrid: GridView? = null
    /**
     * Set once in init: "on_destroy" when the message status says so, otherwise the message's
     * destroy field. It picks the label set, the purpose extras and whether refreshView reloads;
     * it stays null when no message was found.
     */
    private var destroyMode: String? = null
    /**
     * hasReadMembers is true when unreadUsers is non-empty and gates openReadMembers, which
     * unreadMoreTv triggers; hasUnreadMembers pairs readUsers with readMoreTv and
     * openUnreadMembers in the same way.
     */
    private var hasReadMembers = false
    private var hasUnreadMembers = false

    /**
     * Filled only by loadReceiptStatus with objects returned by group.getMemberByName; the loader
     * recreates a list if it was set to null.
     */
    private var unreadUsers: ArrayList<Any>? = ArrayList()
    private var readUsers: ArrayList<Any>? = ArrayList()
    /**
     * Keyed by username and holding only positive timestamps; it is never cleared here, so entries
     * from earlier loads stay across reloads.
     */
    private var timestamps: HashMap<String,Long> = HashMap<String, Long>()

    /**
     * Live only between onStart and onStopped registration. It re-resolves the group from the
     * current intent, so a group that has since disappeared closes the screen with a toast instead
     * of reloading.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.action
            Log.i("GroupReceiptDetailsActivity", "receive action:${action}")
            if (ActionRes.GROUP_REFRESH_ACTION == action) {
                group = GroupManager.getInstance()
                        .getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")))
                if (group == null) {
                    Log.w("GroupReceiptDetailsActivity", "group is null,return.")
                    getIBaseActivity().showToast(getString(StringRes.group_expired))
                    finish()
                    return
                }
                Log.i("GroupReceiptDetailsActivity", "refresh read list after " + "receive action:${action}")
                loadReceiptStatus()
            }
        }
    }

    /**
     * Called once from onCreate after setContentView, because every findViewById here needs the
     * inflated layout.
     */
    private fun init() {
        intent = getIntent()
        unreadMsgCountTv = findViewById<View>(ViewIds.unread_msg_count_tv) as TextView
        unreadMoreTv = findViewById<View>(ViewIds.unread_more_tv) as TextView
        readMoreTv = findViewById<View>(ViewIds.read_more_tv) as TextView
        readMsgCountTv = findViewById<View>(ViewIds.read_msg_count_tv) as TextView
        var tv = findViewById<View>(ViewIds.tv_title_back) as TextView
        tv.text = getString(StringRes.group_msg_detail)


        tv.setOnClickListener { onBackClick(this) }
        unreadGrid = findViewById<View>(ViewIds.unread_msg_grid) as GridView
        readGrid = findViewById<View>(ViewIds.read_msg_grid) as GridView
        // A transparent selector, so tapping a grid cell shows no highlight.
        unreadGrid?.selector = ColorDrawable(0)
        readGrid?.selector = ColorDrawable(0)
        if (intent != null) {
            message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"))
        } else {
            Log.w("GroupReceiptDetailsActivity", "intent is null")
        }
        if (message != null) {
            // A status of "on_destroy" overrides the destroy field: with status "on_destroy" and
            // destroy "burn_after_read", destroyMode becomes "on_destroy".
            destroyMode = if ("on_destroy" == message!!.status) "on_destroy" else message!!.destroy
            if ("burn_after_read" == destroyMode) {
                unreadMsgCountTv!!.text = getString(StringRes.unburn_preson_counts, 0)
                readMsgCountTv!!.text = getString(StringRes.burn_preson_counts, 0)
            }
        }
        unreadMoreTv?.setOnClickListener { openReadMembers(this) }
        readMoreTv!!.setOnClickListener { openUnreadMembers(this) }
        // Resolves the group name to a simple name and then to a Group; with no group the activity
        // finishes before any grid is drawn.
        group = GroupManager.getInstance()
                .getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")))
        if (group == null) {
            Log.w("GroupReceiptDetailsActivity", "group is null finish activity.")
            finish()
            return
        }
        // This first draw uses empty lists, so both layouts are hidden and the counts read 0 until
        // the load started in onResume finishes.
        refreshReceiptViews()

    }

    /**
     * Must run on the main thread; it is called from init and from the loader's subscriber.
     */
    private fun refreshReceiptViews() {
        hasReadMembers = unreadUsers!!.size > 0
        hasUnreadMembers = readUsers!!.size > 0
        // GroupManager gets the full lists, not just the eight shown.
        GroupManager.getInstance().setTmepList1(unreadUsers)
        GroupManager.getInstance().setTmepList2(readUsers)
        // The grids show at most the first 8 members of each list
        val shownUnread = unreadUsers!!.subList(0, unreadUsers!!.size.coerceAtMost(8))
        val shownRead = readUsers!!.subList(0, readUsers!!.size.coerceAtMost(8))
        // Copies are needed because subList is a view of the live list, which the loader clears
        // and refills on another thread. With 11 unread members, 8 cells are shown but the count
        // label still says 11.
        val unreadItems = ArrayList<Any>(shownUnread.size)
        val readItems = ArrayList<Any>(shownRead.size)
        for (m in shownUnread) {
            unreadItems.add(m)
        }
        for (m in shownRead) {
            readItems.add(m)
        }
        unreadGrid!!.adapter = GroupMemberGridAdapter(unreadItems, group)
        readGrid!!.adapter = GroupMemberGridAdapter(readItems, group)
        getIBaseActivity().dismissPGDialog()
        // The order of each list must match the destructuring below: unread count, read count,
        // unread "more", read "more". An unknown or null mode returns after the grids are set,
        // leaving texts and layout visibility untouched.
        val labels: List<String>? = when (destroyMode) {
            "never_burn" -> listOf(
                getString(StringRes.unread_preson_counts),
                getString(StringRes.read_preson_counts),
                getString(StringRes.unread_more),
                getString(StringRes.read_more)
            )

            "burn_after_read" -> listOf(
                getString(StringRes.unburn_preson_counts),
                getString(StringRes.burn_preson_counts),
                getString(StringRes.unburn_more),
                getString(StringRes.burn_more)
            )

            "on_destroy" -> listOf(
                getString(StringRes.undestroy_person_counts),
                getString(StringRes.destroy_person_counts),
                getString(StringRes.unread_more),
                getString(StringRes.read_more)
            )

            else -> {
                null
            }
        }
        if (labels == null) {
            Log.w("GroupReceiptDetailsActivity", "other unknown,message type:$destroyMode")
            return
        }
        val (unreadCountLabel, readCountLabel, unreadMoreLabel, readMoreLabel) = labels
        unreadMoreTv?.text = unreadMoreLabel
        readMoreTv?.text = readMoreLabel
        // Each count label is a format string with one integer. For example, 3 read users fills
        // readCountLabel with 3 and shows do_layout.
        if (unreadUsers == null || unreadUsers!!.size == 0) {
            ViewUtils.gone(findViewById(ViewIds.undo_layout))
            unreadMsgCountTv?.text = String.format(unreadCountLabel, 0)
        } else {
            ViewUtils.visible(findViewById(ViewIds.undo_layout))
            unreadMsgCountTv?.text = String.format(unreadCountLabel, unreadUsers!!.size)
        }
        if (readUsers == null || readUsers!!.size == 0) {
            ViewUtils.gone(findViewById(ViewIds.do_layout))
            readMsgCountTv?.text = String.format(readCountLabel, 0)
        } else {
            ViewUtils.visible(findViewById(ViewIds.do_layout))
            readMsgCountTv?.text = String.format(readCountLabel, readUsers!!.size)
        }
    }

    /**
     * The "query" item only starts the chain and passes through map unchanged. The real work is
     * the blocking server call and list filling on the io thread, followed by the redraw on the
     * main thread.
     */
    private fun loadReceiptStatus() {
        Flowable.just("query").map {
            val message = message
            val currentGroup = group
            val members: JSONArray? = if (message != null &&
                message.uniqueId != null &&
                currentGroup != null &&
                currentGroup.simpleName != null
            ) {
                // The status requested follows the same precedence as destroyMode: remote destroy
                // first, then burn-after-read, otherwise plain read.
                val msgStatus = when {
                    "on_destroy" == message.status -> "remotedestroyed"
                    "burn_after_read" == message.destroy -> "destroyed"
                    else -> "read"
                }
                MessageManager.getInstance().queryMsgStatusFromServer(currentGroup.simpleName, message.uniqueId, msgStatus)
            } else {
                Log.w("GroupReceiptDetailsActivity", "some var is null give up do refresh")
                null
            }
            // The lambda's this is the activity, so this fill and the subscriber's redraw hold the
            // same lock. When the server returns null, the lists are kept and only redrawn.
            if (members != null) synchronized(this) {
                readUsers?.clear()
                unreadUsers?.clear()
                try {
                    var index = 0
                    val size = members.size
                    while (index < size) {
                        // Each entry needs "username" and "status". An element that is not a
                        // JSONObject throws, and the catch below leaves the lists only partly
                        // filled. Statuses outside both sets are skipped.
                        val jsonObject = members[index] as JSONObject
                        val userName = jsonObject.getString("username")
                        val status = jsonObject.getString("status")
                        if (jsonObject.containsKey("timestamp")) {
                            val timestamp = jsonObject.getLongValue("timestamp")
                            if (timestamp > 0) {
                                timestamps[userName] = timestamp
                            }
                        }
                        when (status) {
                            "unread", "undestroyed","unremotedetroyed" -> {
                                if (unreadUsers == null) {
                                    unreadUsers = ArrayList()
                                }
                                // Names that are not group members, or members with no user, are
                                // logged and dropped, so the shown counts can be lower than the
                                // server's list.
                                val groupUser = group!!.getMemberByName(userName)
                                if (groupUser != null && groupUser.user != null) {
                                    unreadUsers?.add(groupUser)
                                } else {
                                    Log.w("GroupReceiptDetailsActivity", "group user is null,name:$userName")
                                }
                            }
                            "read", "destroyed","remotedestroyed" -> {
                                if (readUsers == null) {
                                    readUsers = ArrayList()
                                }
                                val groupUser = group!!.getMemberByName(userName)
                                if (groupUser != null && groupUser.user != null) {
                                    readUsers?.add(groupUser)
                                } else {
                                    Log.w("GroupReceiptDetailsActivity", "group user is null,name:$userName")
                                }
                            }
                        }
                        ++index
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            it
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe({
                synchronized(this) {
                    // Stores this load's timestamps under the message's uniqueId. The empty error
                    // handler means a failed load leaves the screen as it was.
                    MessageManager.getInstance().putMsgTimestampData(message!!.uniqueId,timestamps)
                    refreshReceiptViews()
                }
            }, {})
    }

    /**
     * Only never_burn messages are reloaded by events; other modes refresh only on resume or
     * broadcast.
     */
    private fun refreshView() {
        if ("never_burn" == destroyMode) {
            loadReceiptStatus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // Called before super.onCreate and setContentView, because a window feature must be
            // requested before content is added. Any exception in setup is printed and the
            // activity stays open.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(LayoutRes.group_msg_details_layout)
            init()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the timestamp data put into MessageManager by the loader.
        MessageManager.getInstance().clearMsgTimestampData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: ReceiptRefreshEvent) {
        // An event with no message refreshes unconditionally. An event for another message's
        // uniqueId is ignored.
        val key = e.message
        if (key != null && message != null && key.uniqueId == message!!.uniqueId) {
            refreshView()
            return
        }
        if (key == null) {
            refreshView()
        }
    }

    /**
     * init does not run again, so message and group stay those of the first intent. Only the
     * broadcast receiver reads the new "aim_group".
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.intent = intent
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, for example after coming back from
        // UserListActivity, so the lists are always fetched again.
        loadReceiptStatus()
    }

    override fun onStart() {
        super.onStart()
        // Registration here is paired with onStop, so neither broadcasts nor events reach a
        // stopped activity.
        var filter = IntentFilter()
        filter.addAction(ActionRes.GROUP_REFRESH_ACTION)
        registerReceiver(receiver, filter)
        EventBusUtils.register(this)
    }

    override fun onStop() {
        unregisterReceiver(receiver)
        EventBusUtils.unregister(this)
        super.onStop()
    }

    companion object {
        private fun onBackClick(activity: GroupReceiptDetailsActivity) {
            activity.finish()
        }

        /**
         * Sends only the group, with a purpose chosen by destroyMode; unlike openUnreadMembers, it
         * passes no msg_key.
         */
        private fun openReadMembers(activity: GroupReceiptDetailsActivity) {
            if (!activity.hasReadMembers) {
                return
            }
            val intent = Intent(activity, UserListActivity::class.java)
            if ("burn_after_read" == activity.destroyMode) {
                intent.putExtra("purpose", "display_unburn_member")
            } else {
                intent.putExtra("purpose", "display_read_member")
            }
            intent.putExtra("aim_group", activity.group!!.simpleName)
            activity.startActivity(intent)
        }

        /**
         * Passes the message key as well as the group, so the opened list can relate to this
         * specific message.
         */
        private fun openUnreadMembers(activity: GroupReceiptDetailsActivity) {
            if (!activity.hasUnreadMembers) {
                return
            }
            val intent = Intent(activity, UserListActivity::class.java)
            if ("burn_after_read" == activity.destroyMode) {
                intent.putExtra("purpose", "display_burn_member")
            } else {
                intent.putExtra("purpose", "display_unread_member")
            }
            intent.putExtra("msg_key", activity.message!!.uniqueId)
            intent.putExtra("aim_group", activity.group!!.simpleName)
            activity.startActivity(intent)
        }
    }
}
