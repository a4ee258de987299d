// View properties of layout activity_discover (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_discover

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import ak.im.R

val Activity.discover_ip: EditText get() = findViewById<EditText>(R.id.discover_ip)!!
val Activity.error_info: TextView get() = findViewById<TextView>(R.id.error_info)!!
val Activity.sure: View get() = findViewById<View>(R.id.sure)!!
