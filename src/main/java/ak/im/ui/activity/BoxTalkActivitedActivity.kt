/*
 * Shows the box found by the last discovery search key and sends the start button to one of two
 * screens based on whether the box is online. Online boxes lead to BoxTalkCheckMasterActivity,
 * offline ones to BoxTalkToFindNetActivity, and both receive the isScan flag. onCreate reads that
 * flag once, while initView runs on every onResume, so the labels and the destination are
 * refreshed each time the screen returns to the foreground.
 */
package ak.im.ui.activity

import ak.im.module.AKCDiscoverInstance
import ak.im.sdk.manager.AKCDiscoverManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import app.ids.LayoutRes
import ids.StringRes
import app.ids.ViewIds
import app.util.ViewUtils

class BoxTalkActivitedActivity : SwipeBackActivity() {
    /**
     * Read from the launching intent in onCreate and forwarded unchanged as the "isScan" extra.
     */
    var isScan=false

    private fun closeActivity(view: View) {
        finish()
    }

    private fun onStartClick(clazz:Class<*>,view: View) {
        val intent=Intent(this,clazz)
        intent.putExtra("isScan",isScan)
        startActivity(intent)
    }

    /**
     * Choosing another box simply returns to the previous screen.
     */
    private fun onChooseOtherBoxClick(view: View) {
        finish()
    }

    fun initView() {
        // A discover instance must exist for the last search key; the non-null assertion below
        // throws otherwise, and onResume does not catch it.
        val item = AKCDiscoverInstance.queryDiscoverInstanceBy(AKCDiscoverManager.getInstance().lastServerSearchKey)
        findViewById<TextView>(ViewIds.back).setOnClickListener {
            closeActivity(it)
        }
        findViewById<TextView>(ViewIds.box_name).text = item!!.server_id
        // Assigned in exactly one branch below and captured by the start button's listener.
        val gotoClazz:Class<*>
        //根据是否在线设置内容
        if (item.isBoxOnline){
            //在线
            ViewUtils.gone(findViewById<TextView>(ViewIds.box_off_line))
            findViewById<TextView>(ViewIds.start).text=getString(StringRes.boxtalk_activited_start)
            findViewById<TextView>(ViewIds.current_title).text=getString(StringRes.boxtalk_activited_title_online)
            gotoClazz = BoxTalkCheckMasterActivity::class.java
        }else{
            //不在线
            ViewUtils.visible(findViewById<TextView>(ViewIds.box_off_line))
            findViewById<TextView>(ViewIds.start).text=getString(StringRes.boxtalk_connect_start)
            findViewById<TextView>(ViewIds.current_title).text=getString(StringRes.boxtalk_activited_title_unline)
            gotoClazz = BoxTalkToFindNetActivity::class.java
        }
        // The listener is replaced on each resume, so it always uses the destination chosen at the
        // latest refresh.
        findViewById<TextView>(ViewIds.start).setOnClickListener {
            onStartClick(gotoClazz,it)
        }
        findViewById<TextView>(ViewIds.choose_other_box).setOnClickListener {
            onChooseOtherBoxClick(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_box_talk_activited)
        isScan=intent.getBooleanExtra("isScan",false)
    }

    override fun onResume() {
        super.onResume()
        initView()
    }
}
