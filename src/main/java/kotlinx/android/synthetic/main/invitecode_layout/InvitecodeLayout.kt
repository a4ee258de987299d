// View properties of layout invitecode_layout (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.invitecode_layout

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import ak.im.R

/**
 * Every getter here repeats findViewById on each read, with no cache, and throws
 * NullPointerException when the activity's current layout lacks the id.
 */
val Activity.avatar_img: ImageView get() = findViewById<ImageView>(R.id.avatar_img)!!
val Activity.btn_save: View get() = findViewById<View>(R.id.btn_save)!!
val Activity.btn_save_bp: View get() = findViewById<View>(R.id.btn_save_bp)!!
val Activity.btn_share: View get() = findViewById<View>(R.id.btn_share)!!
val Activity.change_server: View get() = findViewById<View>(R.id.change_server)!!
val Activity.current_server_id: TextView get() = findViewById<TextView>(R.id.current_server_id)!!
val Activity.cv_invite_code: View get() = findViewById<View>(R.id.cv_invite_code)!!
val Activity.deliver: View get() = findViewById<View>(R.id.deliver)!!
val Activity.is_add_auto: View get() = findViewById<View>(R.id.is_add_auto)!!
val Activity.iv_set_time: View get() = findViewById<View>(R.id.iv_set_time)!!
val Activity.ll_save_transmit: View get() = findViewById<View>(R.id.ll_save_transmit)!!
val Activity.ll_save_transmit_bp: View get() = findViewById<View>(R.id.ll_save_transmit_bp)!!
val Activity.nick_name_txt: TextView get() = findViewById<TextView>(R.id.nick_name_txt)!!
val Activity.qr_code_img: ImageView get() = findViewById<ImageView>(R.id.qr_code_img)!!
val Activity.tv_invite_code_expired_time: TextView get() = findViewById<TextView>(R.id.tv_invite_code_expired_time)!!
val Activity.tv_invite_code_suggest: TextView get() = findViewById<TextView>(R.id.tv_invite_code_suggest)!!
/**
 * Typed TextView here, while the sign-setting and enterprise layouts declare tv_title_back as a
 * plain View, so the package imported decides whether text members are reachable without a cast.
 */
val Activity.tv_title_back: TextView get() = findViewById<TextView>(R.id.tv_title_back)!!
/**
 * The found view is cast to CheckBox where the property is read, so isChecked is available
 * directly, but a view with this id of another class fails that cast.
 */
val Activity.check: CheckBox get() = findViewById<CheckBox>(R.id.check)!!
