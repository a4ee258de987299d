// View properties of layout activity_boxtalk_manage_add (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_boxtalk_manage_add

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import ak.im.R

/**
 * Each property repeats its findViewById search on every read, and a missing id throws
 * NullPointerException through !!.
 */
val Activity.add: View get() = findViewById<View>(R.id.add)!!
val Activity.codeInput: EditText get() = findViewById<EditText>(R.id.codeInput)!!
/**
 * Typed ImageView, so a different widget class under this id fails with ClassCastException when
 * read.
 */
val Activity.displayHideSwitch: ImageView get() = findViewById<ImageView>(R.id.displayHideSwitch)!!
val Activity.error_account: TextView get() = findViewById<TextView>(R.id.error_account)!!
val Activity.error_phone: TextView get() = findViewById<TextView>(R.id.error_phone)!!
val Activity.error_pwd: TextView get() = findViewById<TextView>(R.id.error_pwd)!!
/**
 * female and male are separate RadioButton lookups, and this file does not group them.
 */
val Activity.female: RadioButton get() = findViewById<RadioButton>(R.id.female)!!
val Activity.male: RadioButton get() = findViewById<RadioButton>(R.id.male)!!
/**
 * The EditText type gives callers the editable text without a cast.
 */
val Activity.input_account: EditText get() = findViewById<EditText>(R.id.input_account)!!
val Activity.input_name: EditText get() = findViewById<EditText>(R.id.input_name)!!
val Activity.input_phone: EditText get() = findViewById<EditText>(R.id.input_phone)!!
val Activity.mIVBack: View get() = findViewById<View>(R.id.mIVBack)!!
