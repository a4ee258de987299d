package ak.im.ui.activity

import ak.im.R
import android.os.Bundle
import android.view.Window
import android.widget.TextView

/**
 * Help for a missing SMS code, opened from the code screen's hint; the text is in the layout.
 */
class TipsActivity : SwipeBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tips)
        findViewById<TextView>(R.id.back).setOnClickListener { finish() }
    }
}
