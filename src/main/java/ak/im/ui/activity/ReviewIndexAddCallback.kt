package ak.im.ui.activity

import ak.im.ui.view.ReviewIndexLayout
import android.view.View
import android.widget.ScrollView

/**
 * After an index line is added to a new review, scrolls the form down to it.
 */
class ReviewIndexAddCallback(private val scrollView: ScrollView, private val activity: LaunchReviewActivity) :
    ReviewIndexLayout.AddCallback {
    override fun onIndexAdded() {
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }
}
