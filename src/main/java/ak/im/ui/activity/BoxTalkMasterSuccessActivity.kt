/*
 * Confirmation screen. Its check button closes any running AKeyLauncherActivity, starts a fresh
 * one with purpose Constants.REG_BT_MASTER and then closes itself; the back button only closes it.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import app.ids.Constants
import ak.im.R
import kotlinx.android.synthetic.main.activity_box_talk_check_master_success.*

//boxtalk变身老板成功页
class BoxTalkMasterSuccessActivity : SwipeBackActivity() {
    private fun onBackClick(v: View) {
        finish()
    }

    private fun onCheckClick(v: View) {
        // An error while walking the activity list is caught and printed, so the new launcher
        // below is still started.
        try {
            for (act in AKApplication.getActivityList()) {
                if (act.get() is AKeyLauncherActivity) {
                    act.get()!!.finish()
                }
            }
        } catch (thr: Throwable) {
            thr.printStackTrace()
        }
        val intent = Intent(this@BoxTalkMasterSuccessActivity, AKeyLauncherActivity::class.java)
        intent.putExtra("purpose", Constants.REG_BT_MASTER)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_talk_check_master_success)
        back.setOnClickListener(::onBackClick)
        check.setOnClickListener(::onCheckClick)
    }
}
