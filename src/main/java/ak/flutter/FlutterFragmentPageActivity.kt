/*
 * Shows a plain text page in place of a Flutter page, displaying the string passed in the
 * FLUTTER_FRAGMENT_EXTRA intent extra and keeping the FLUTTER_BUNDLE_EXTRA bundle in extraBundle.
 * onCreate first builds the IBaseActivityImpl helper, then runs the base activity setup, makes the
 * status bar transparent and finally calls init to read both extras and set the content view.
 */
package ak.flutter

import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.IBaseActivityImpl
import ak.im.ui.activity.OldActivity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView

class FlutterFragmentPageActivity : OldActivity() {
    private var extraBundle: Bundle? = null
    private fun init() {
        // the Flutter engine is not here: the page shows the url of the Flutter page it stands for
        val page = TextView(this)
        page.text = intent.getStringExtra(FLUTTER_FRAGMENT_EXTRA)
        setContentView(page)
        extraBundle = intent.getBundleExtra(FLUTTER_BUNDLE_EXTRA)
    }
    private lateinit var iBaseActivity: IBaseActivityImpl
    override fun getIBaseActivity(): IBaseActivity {
        return iBaseActivity
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so that if the base class calls getIBaseActivity during
        // its own creation, the lateinit property is already set and does not throw.
        iBaseActivity = IBaseActivityImpl(this)
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        init()

    }

    companion object {
        val FLUTTER_FRAGMENT_EXTRA = "flutter_fragment_extra"
        val FLUTTER_BUNDLE_EXTRA = "flutter_bundle_extra"
    }
}
