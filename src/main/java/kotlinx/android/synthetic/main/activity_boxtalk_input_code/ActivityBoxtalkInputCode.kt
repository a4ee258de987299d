// View properties of layout activity_boxtalk_input_code (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_boxtalk_input_code

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import ak.im.R

val Activity.app_name: TextView get() = findViewById<TextView>(R.id.app_name)!!
val Activity.back: View get() = findViewById<View>(R.id.back)!!
val Activity.enterprise_id: TextView get() = findViewById<TextView>(R.id.enterprise_id)!!
val Activity.obtainSMSCode: TextView get() = findViewById<TextView>(R.id.obtainSMSCode)!!
val Activity.phone_error: TextView get() = findViewById<TextView>(R.id.phone_error)!!
val Activity.request_hint: TextView get() = findViewById<TextView>(R.id.request_hint)!!
val Activity.sign_continue: View get() = findViewById<View>(R.id.sign_continue)!!
val Activity.smsCodeInput: EditText get() = findViewById<EditText>(R.id.smsCodeInput)!!
val Activity.smsSendHint: TextView get() = findViewById<TextView>(R.id.smsSendHint)!!
