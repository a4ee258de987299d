/*
 * Base activity that wraps its content in a SwipeBackLayout inflated from LayoutRes.base. onCreate
 * must build the helper before anything calls findViewById or getSwipeBackLayout, since the helper
 * and its layout field are lateinit; onPostCreate then attaches the layout to the activity. It
 * also supplies showToast and the visible/gone view extensions used by subclasses.
 */
package ak.im.ui.activity

import ak.im.ui.view.CapacityFormatter
import ak.im.ui.view.SwipeBackLayout
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.IdRes
import app.ids.LayoutRes

open class SlideBaseActivity : BaseActivity(), SwipeBack {
    private lateinit var mHelper: SwipeBackHelper

    @Suppress("UNCHECKED_CAST", "NULLABLE")
    override fun <T : View> findViewById(@IdRes id: Int): T {
         var r: View? = super.findViewById<T>(id)
         if(r==null) r = mHelper.findViewById(id)
         return r as T
    }

    override fun getSwipeBackLayout(): SwipeBackLayout {
        return mHelper.swipeBackLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHelper = SwipeBackHelper(this)
        mHelper.onActivityCreate()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        mHelper.onPostCreate()
    }

    /**
     * Converts the activity to translucent before scrolling it away, as the swipe listener also
     * does when an edge touch is reported.
     */
    override fun scrollToFinishActivity() {
        CapacityFormatter.convertActivityToTranslucent(this)
        swipeBackLayout.scrollToFinishActivity()
    }

    override fun setSwipeBackEnable(enable: Boolean) {
        swipeBackLayout.setEnableGesture(enable)
    }

    open fun showToast(text: String?) {
        iBaseActivity.showToast(text)
    }

    fun View.visible() {
        visibility = View.VISIBLE
    }

    fun View.gone() {
        visibility = View.GONE
    }

    class SwipeBackHelper(private val mActivity: Activity) {
        lateinit var swipeBackLayout: SwipeBackLayout

        fun <T: View> findViewById(@IdRes id: Int): T? {
            return swipeBackLayout.findViewById(id)
        }

        fun onActivityCreate() {
            // The window background is made transparent and the decor view's background removed
            // before the layout is inflated; the inflated view is cast to SwipeBackLayout.
            mActivity.window
                    .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mActivity.window.decorView.background = null
            swipeBackLayout = LayoutInflater.from(mActivity).inflate(LayoutRes.base, null) as SwipeBackLayout
            swipeBackLayout.addSwipeListener(object:SwipeBackLayout.SwipeListener{
                override fun onScrollStateChange(state: Int, scrollPercent: Float) {
                }


                override fun onEdgeTouch(oritentationEdgeFlag: Int) {
                    CapacityFormatter.convertActivityToTranslucent(this@SwipeBackHelper.mActivity)
                }

                override fun onScrollOverThreshold() {
                }
            })

        }

        fun onPostCreate() {
            swipeBackLayout.attachToActivity(mActivity)
        }
    }
}
