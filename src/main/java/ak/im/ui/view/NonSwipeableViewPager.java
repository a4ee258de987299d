/*
 * Puts ViewPager's touch handling behind a single flag that starts true.
 */
package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages change by swiping only while setSwipe(true); otherwise only
 * setCurrentItem changes them.
 */
public class NonSwipeableViewPager extends ViewPager {
    private boolean swipe = true;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipe(boolean swipe) {
        this.swipe = swipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting leaves touches to the pages' own views, so with swipe false the pager
        // never starts a drag.
        return swipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false without calling the pager's handler means no drag or fling can move the
        // pages.
        return swipe && super.onTouchEvent(ev);
    }
}
