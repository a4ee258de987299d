// View properties of layout activity_input_phone (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_input_phone

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import ak.im.R

val Activity.accountInput: EditText get() = findViewById<EditText>(R.id.accountInput)!!
val Activity.check_privacy: CheckBox get() = findViewById<CheckBox>(R.id.check_privacy)!!
val Activity.countryCodeTV: TextView get() = findViewById<TextView>(R.id.countryCodeTV)!!
val Activity.hintTV: TextView get() = findViewById<TextView>(R.id.hintTV)!!
val Activity.ll_login_policy: View get() = findViewById<View>(R.id.ll_login_policy)!!
val Activity.nextStep: TextView get() = findViewById<TextView>(R.id.nextStep)!!
val Activity.tv_policy: View get() = findViewById<View>(R.id.tv_policy)!!
val Activity.tv_privacy: View get() = findViewById<View>(R.id.tv_privacy)!!
val Activity.tv_title_back: TextView get() = findViewById<TextView>(R.id.tv_title_back)!!
