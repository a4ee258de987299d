package notification

import ak.im.ui.activity.BaseFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import event.SecurityChangedEvent

/**
 * A main-screen tab whose layout is inflated only when the tab is first shown (resumed), so the
 * tabs the user never opens cost nothing. Subclasses name the layout and fill it once inflated;
 * a change of secure mode fills it again.
 */
abstract class BaseViewStubFragment : BaseFragment(), SecurityChangeHandler {
    private var viewStub: ViewStub? = null
    private var inflatedView: View? = null

    abstract fun getViewStubLayoutResource(): Int

    abstract fun onCreateViewAfterViewStubInflated(view: View?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context)
        val stub = ViewStub(inflater.context)
        stub.layoutResource = getViewStubLayoutResource()
        root.addView(stub, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        viewStub = stub
        inflatedView = null
        return root
    }

    override fun onResume() {
        super.onResume()
        val stub = viewStub
        if (inflatedView == null && stub != null) {
            inflatedView = stub.inflate()
            onCreateViewAfterViewStubInflated(inflatedView)
        }
    }

    override fun handleSecurityChangedEvent(event: SecurityChangedEvent) {
        inflatedView?.let { onCreateViewAfterViewStubInflated(it) }
    }
}
