/*
 * Confirmation screen with two actions: back closes it, and go opens BoxTalkCheckMasterActivity
 * without an isScan extra and then finishes this screen.
 */
package ak.im.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import app.ids.LayoutRes
import app.ids.ViewIds

class BoxTalkConnectSuccessActivity : SwipeBackActivity(){
    private fun closeActivity(view: View) {
        finish()
    }

    private fun onGoClick(view: View) {
        startActivity(Intent(this,BoxTalkCheckMasterActivity::class.java))
        // Finishing here means back from the check screen skips this confirmation.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_box_talk_connect_success)
        findViewById<TextView>(ViewIds.back).setOnClickListener {
            closeActivity(it)
        }
        findViewById<TextView>(ViewIds.go).setOnClickListener {
            onGoClick(it)
        }
    }
}
