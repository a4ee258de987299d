// View properties of layout activity_box_delete_success (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_box_delete_success

import android.app.Activity
import android.view.View
import android.widget.TextView
import ak.im.R

val Activity.back: View get() = findViewById<View>(R.id.back)!!
val Activity.go: View get() = findViewById<View>(R.id.go)!!
val Activity.name: TextView get() = findViewById<TextView>(R.id.name)!!
