// View properties of layout activity_complain_submit (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_complain_submit

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import ak.im.R

val Activity.back: View get() = findViewById<View>(R.id.back)!!
val Activity.content: EditText get() = findViewById<EditText>(R.id.content)!!
val Activity.listView: GridView get() = findViewById<GridView>(R.id.listView)!!
val Activity.sizeTitle: TextView get() = findViewById<TextView>(R.id.sizeTitle)!!
val Activity.sureBtn: View get() = findViewById<View>(R.id.sureBtn)!!
val Activity.text_size: TextView get() = findViewById<TextView>(R.id.text_size)!!
val Activity.type: TextView get() = findViewById<TextView>(R.id.type)!!
