// View properties of layout activity_beep_setting (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_beep_setting

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ak.im.R

/**
 * Each read runs findViewById again, and nothing is cached between reads.
 */
val Activity.about_boxtalk: View get() = findViewById<View>(R.id.about_boxtalk)!!
val Activity.agreement: View get() = findViewById<View>(R.id.agreement)!!
val Activity.code_hint: View get() = findViewById<View>(R.id.code_hint)!!
/**
 * The !! throws NullPointerException when the activity's current layout has no view with this id,
 * for example before setContentView.
 */
val Activity.content: View get() = findViewById<View>(R.id.content)!!
val Activity.content_currency: View get() = findViewById<View>(R.id.content_currency)!!
val Activity.currency: View get() = findViewById<View>(R.id.currency)!!
val Activity.feedback: View get() = findViewById<View>(R.id.feedback)!!
/**
 * findViewById casts to the requested type, so a view under this id that is not an ImageView fails
 * with ClassCastException on read.
 */
val Activity.lan_cn_icon: ImageView get() = findViewById<ImageView>(R.id.lan_cn_icon)!!
val Activity.lan_en_icon: ImageView get() = findViewById<ImageView>(R.id.lan_en_icon)!!
val Activity.lan_hk_icon: ImageView get() = findViewById<ImageView>(R.id.lan_hk_icon)!!
/**
 * All five lan_*_icon properties are typed ImageView, so each read returns that type without a
 * cast at the call site.
 */
val Activity.lan_system_icon: ImageView get() = findViewById<ImageView>(R.id.lan_system_icon)!!
val Activity.lan_vn_icon: ImageView get() = findViewById<ImageView>(R.id.lan_vn_icon)!!
val Activity.lan_layout: View get() = findViewById<View>(R.id.lan_layout)!!
/**
 * Typed only as View, so callers get the base View API here, such as click listeners and
 * visibility, without a cast.
 */
val Activity.lan_save: View get() = findViewById<View>(R.id.lan_save)!!
val Activity.lan_setting: View get() = findViewById<View>(R.id.lan_setting)!!
val Activity.ll_version: View get() = findViewById<View>(R.id.ll_version)!!
val Activity.privacy: View get() = findViewById<View>(R.id.privacy)!!
val Activity.share: View get() = findViewById<View>(R.id.share)!!
val Activity.tv_title_back: TextView get() = findViewById<TextView>(R.id.tv_title_back)!!
/**
 * The TextView type lets callers set the text directly on this view.
 */
val Activity.version: TextView get() = findViewById<TextView>(R.id.version)!!
/**
 * Like the others, this lookup searches the whole content view of the activity it is called on,
 * whichever layout that is.
 */
val Activity.clear: TextView get() = findViewById<TextView>(R.id.clear)!!
