package notification

import ak.im.R
import ak.im.ui.activity.BaseFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * The news tab of the main screen: it hosts the list of all notifications
 * (NotificationListFragment) as a child fragment.
 */
class DialogHostFragment : BaseFragment() {
    private val containerId = R.id.content

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(inflater.context)
        frame.id = containerId
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(containerId, NotificationListFragment.newInstance("type_notification_fragment_all"))
                .commit()
        }
        return frame
    }

    /**
     * Scrolls the hosted list back to its first entry.
     */
    fun scrollToHead() {
        firstRecyclerView(view)?.smoothScrollToPosition(0)
    }

    private fun firstRecyclerView(v: View?): RecyclerView? {
        if (v is RecyclerView) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                firstRecyclerView(v.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}
