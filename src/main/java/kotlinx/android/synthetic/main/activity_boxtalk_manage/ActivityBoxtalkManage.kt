// View properties of layout activity_boxtalk_manage (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_boxtalk_manage

import android.app.Activity
import android.view.View
import android.widget.TextView
import ak.im.R

val Activity.add_member: View get() = findViewById<View>(R.id.add_member)!!
val Activity.box_id: TextView get() = findViewById<TextView>(R.id.box_id)!!
val Activity.mIVBack: View get() = findViewById<View>(R.id.mIVBack)!!
val Activity.manage_count: TextView get() = findViewById<TextView>(R.id.manage_count)!!
val Activity.manage_member: View get() = findViewById<View>(R.id.manage_member)!!
val Activity.manage_other_box: View get() = findViewById<View>(R.id.manage_other_box)!!
val Activity.other_box_count: TextView get() = findViewById<TextView>(R.id.other_box_count)!!
val Activity.req_paopao_txt: TextView get() = findViewById<TextView>(R.id.req_paopao_txt)!!
val Activity.time: TextView get() = findViewById<TextView>(R.id.time)!!
val Activity.count: TextView get() = findViewById<TextView>(R.id.count)!!
