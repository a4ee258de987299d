/*
 * Shows a confirmation screen after a box talk is deleted, putting the launching intent's "name"
 * extra into a formatted message; the back and go buttons both just close the screen.
 */
package ak.im.ui.activity

import android.os.Bundle
import android.view.Window
import app.ids.StringRes
import kotlinx.android.synthetic.main.activity_box_delete_success.*

class BoxTalkDeleteSuccessActivity : BoxTalkManagerBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(app.ids.LayoutRes.activity_box_delete_success)
        name.text = getString(StringRes.boxtalk_manage_18, intent.getStringExtra("name"))
        back.setOnClickListener { onBackClicked() }
        go.setOnClickListener { onGoClicked() }
    }

    private fun onGoClicked() {
        finish()
    }

    private fun onBackClicked() {
        finish()
    }
}
