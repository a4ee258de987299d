/*
 * Shows a text screen: it displays the "text" extra, which BeepSettingActivity fills with server
 * net info, and back closes it.
 */
package ak.im

import ak.im.ui.activity.SwipeBackActivity
import android.os.Bundle
import android.view.Window
import kotlinx.android.synthetic.main.activity_cert_debug.*

class DebugActivity : SwipeBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cert_debug)
        debug_text.text = intent.getStringExtra("text")
        debug_back.setOnClickListener { finish() }
    }
}
