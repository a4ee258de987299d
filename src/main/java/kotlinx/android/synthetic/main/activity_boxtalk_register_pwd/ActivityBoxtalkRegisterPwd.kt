// View properties of layout activity_boxtalk_register_pwd (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_boxtalk_register_pwd

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import ak.im.R

val Activity.back: View get() = findViewById<View>(R.id.back)!!
val Activity.codeInput: EditText get() = findViewById<EditText>(R.id.codeInput)!!
val Activity.displayHideSwitch: ImageView get() = findViewById<ImageView>(R.id.displayHideSwitch)!!
val Activity.nickNameInput: EditText get() = findViewById<EditText>(R.id.nickNameInput)!!
val Activity.pwd_error_hint: TextView get() = findViewById<TextView>(R.id.pwd_error_hint)!!
val Activity.sign_continue: View get() = findViewById<View>(R.id.sign_continue)!!
