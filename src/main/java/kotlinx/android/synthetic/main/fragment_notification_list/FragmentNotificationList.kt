// View properties of layout fragment_notification_list (what Kotlin Android Extensions generated): each one looks its
// view up by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_notification_list

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.baoyz.widget.PullRefreshLayout
import ak.im.R

val Fragment.mPullRefreshLayout: PullRefreshLayout get() = requireView().findViewById<PullRefreshLayout>(R.id.mPullRefreshLayout)!!
val Fragment.mRVNotification: RecyclerView get() = requireView().findViewById<RecyclerView>(R.id.mRVNotification)!!
val Fragment.mTVEmptyHint: TextView get() = requireView().findViewById<TextView>(R.id.mTVEmptyHint)!!
