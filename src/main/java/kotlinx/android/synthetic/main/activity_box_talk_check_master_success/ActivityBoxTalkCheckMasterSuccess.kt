// View properties of layout activity_box_talk_check_master_success (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_box_talk_check_master_success

import android.app.Activity
import android.view.View
import ak.im.R

val Activity.back: View get() = findViewById<View>(R.id.back)!!
val Activity.check: View get() = findViewById<View>(R.id.check)!!
