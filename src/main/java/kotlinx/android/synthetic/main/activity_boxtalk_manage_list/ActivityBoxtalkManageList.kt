// View properties of layout activity_boxtalk_manage_list (what Kotlin Android Extensions generated): each one looks its
// view up by id in the activity.
package kotlinx.android.synthetic.main.activity_boxtalk_manage_list

import ak.im.ui.view.LoadMoreListView
import android.app.Activity
import android.view.View
import ak.im.R

val Activity.list: LoadMoreListView get() = findViewById<LoadMoreListView>(R.id.list)!!
val Activity.mIVBack: View get() = findViewById<View>(R.id.mIVBack)!!
