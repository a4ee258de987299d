// View properties of layout activity_folder_preview (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_folder_preview

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import ak.im.R

val Activity.file_name: TextView get() = findViewById<TextView>(R.id.file_name)!!
val Activity.file_path_title: EditText get() = findViewById<EditText>(R.id.file_path_title)!!
val Activity.file_size: TextView get() = findViewById<TextView>(R.id.file_size)!!
val Activity.progress: ProgressBar get() = findViewById<ProgressBar>(R.id.progress)!!
val Activity.zip_layout: View get() = findViewById<View>(R.id.zip_layout)!!
