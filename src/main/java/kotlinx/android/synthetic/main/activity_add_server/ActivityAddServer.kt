// View properties of layout activity_add_server (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_add_server

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import ak.im.R

val Activity.back: View get() = findViewById<View>(R.id.back)!!
val Activity.content_list: RecyclerView get() = findViewById<RecyclerView>(R.id.content_list)!!
val Activity.no_result: View get() = findViewById<View>(R.id.no_result)!!
val Activity.search: View get() = findViewById<View>(R.id.search)!!
val Activity.search_input: EditText get() = findViewById<EditText>(R.id.search_input)!!
val Activity.title_hint: View get() = findViewById<View>(R.id.title_hint)!!
