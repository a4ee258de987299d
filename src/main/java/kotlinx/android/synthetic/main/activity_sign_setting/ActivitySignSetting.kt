// View properties of layout activity_sign_setting (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_sign_setting

import ak.view.AKSwitchBtn
import android.app.Activity
import android.view.View
import android.widget.EditText
import ak.im.R

val Activity.isOpen: View get() = findViewById<View>(R.id.isOpen)!!
val Activity.sign_auto_btn: AKSwitchBtn get() = findViewById<AKSwitchBtn>(R.id.sign_auto_btn)!!
val Activity.sign_function_btn: AKSwitchBtn get() = findViewById<AKSwitchBtn>(R.id.sign_function_btn)!!
val Activity.sign_public_btn: AKSwitchBtn get() = findViewById<AKSwitchBtn>(R.id.sign_public_btn)!!
val Activity.sign_password_edit: EditText get() = findViewById<EditText>(R.id.sign_password_edit)!!
val Activity.sign_repeat_btn: View get() = findViewById<View>(R.id.sign_repeat_btn)!!
val Activity.sureBtn: View get() = findViewById<View>(R.id.sureBtn)!!
val Activity.tv_title_back: View get() = findViewById<View>(R.id.tv_title_back)!!
