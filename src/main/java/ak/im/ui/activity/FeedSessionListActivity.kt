package ak.im.ui.activity

import adapter.FeedSessionListAdapter
import ak.im.module.AKSessionBean
import ak.im.sdk.manager.SessionManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ids.LayoutRes
import app.ids.ViewIds

/**
 * The feedback sessions, newest first; a tapped one opens its chat. Started with the share-action
 * extra it is a chooser instead: the tapped session goes back as the "aim_user_list" result.
 */
class FeedSessionListActivity : SwipeBackActivity() {
    private val sessions = ArrayList<AKSessionBean>()
    private lateinit var adapter: FeedSessionListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_feed_session_list)
        findViewById<TextView>(ViewIds.tv_title_back).setOnClickListener { finish() }
        adapter = FeedSessionListAdapter(this, sessions)
        adapter.isChoose = intent.getBooleanExtra("me.carrot.ak_share_action", false)
        val rv = findViewById<RecyclerView>(ViewIds.list)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
    }

    /** Reloaded on each return, so read chats drop their unread mark. */
    override fun onResume() {
        super.onResume()
        sessions.clear()
        sessions.addAll(SessionManager.getInstance().feedbackSessionMap.values)
        sessions.sortByDescending { it.feedbackSession?.timestamp ?: 0L }
        adapter.notifyDataSetChanged()
    }

    fun chooseFinish(withs: ArrayList<String>) {
        val data = Intent()
        data.putStringArrayListExtra("aim_user_list", withs)
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}
