// View properties of layout activity_device_detail (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_device_detail

import android.app.Activity
import android.view.View
import android.widget.TextView
import ak.im.R

val Activity.cancel_btn: TextView get() = findViewById<TextView>(R.id.cancel_btn)!!
val Activity.device_ip: TextView get() = findViewById<TextView>(R.id.device_ip)!!
val Activity.device_name: TextView get() = findViewById<TextView>(R.id.device_name)!!
val Activity.device_time: TextView get() = findViewById<TextView>(R.id.device_time)!!
val Activity.device_version: TextView get() = findViewById<TextView>(R.id.device_version)!!
val Activity.login_out: View get() = findViewById<View>(R.id.login_out)!!
val Activity.tv_title_back: View get() = findViewById<View>(R.id.tv_title_back)!!
val Activity.master: View get() = findViewById<View>(R.id.master)!!
val Activity.online: View get() = findViewById<View>(R.id.online)!!
