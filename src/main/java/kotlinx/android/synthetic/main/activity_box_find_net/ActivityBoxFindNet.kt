// View properties of layout activity_box_find_net (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_box_find_net

import android.app.Activity
import android.view.View
import ak.im.R

val Activity.back: View get() = findViewById<View>(R.id.back)!!
