// View properties of layout activity_cert_debug (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_cert_debug

import android.app.Activity
import android.view.View
import android.widget.TextView
import ak.im.R

val Activity.debug_back: View get() = findViewById<View>(R.id.debug_back)!!
val Activity.debug_text: TextView get() = findViewById<TextView>(R.id.debug_text)!!
