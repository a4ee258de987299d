/*
 * Lays the content across the full width of the row and the menu just past its right edge. Opening
 * the menu scrolls this layout's own content left, raising scrollX from 0 up to the menu's width.
 * While the finger drags, touches set scrollX directly; open and close run one of two Scrollers,
 * and computeScroll steps that Scroller on each frame until it is done.
 */
package ak.im.ui.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * One list row with its swipe menu to the right of the content: a swipe to the left scrolls the
 * menu in, a swipe back (or closeMenu) scrolls it out again. Rows with swiping switched off stay
 * closed.
 */
public class SwipeMenuLayout extends LinearLayout {
    private final View contentView;
    private SwipeMenuView menuView;
    /**
     * Two scrollers give opening and closing their own interpolators; computeScroll favours the
     * open one while it runs.
     */
    private final Scroller closeScroller;
    private final Scroller openScroller;
    /**
     * A move must exceed this distance before it counts as a swipe, so shorter movements stay with
     * the normal touch handling.
     */
    private final int touchSlop;
    private boolean swipEnable = true;
    private float downX;
    private int downScrollX;
    private boolean dragging;

    public SwipeMenuLayout(View contentView, SwipeMenuView menuView, Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(contentView.getContext());
        this.contentView = contentView;
        closeScroller = new Scroller(getContext(), closeInterpolator);
        openScroller = new Scroller(getContext(), openInterpolator);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setOrientation(HORIZONTAL);
        addView(contentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setMenuView(menuView);
    }

    public View getContentView() {
        return contentView;
    }

    public SwipeMenuView getMenuView() {
        return menuView;
    }

    public void setMenuView(SwipeMenuView view) {
        if (menuView != null) {
            removeView(menuView);
        }
        menuView = view;
        addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setPosition(int position) {
        menuView.setPosition(position);
    }

    public void setSwipEnable(boolean swipEnable) {
        this.swipEnable = swipEnable;
        if (!swipEnable) {
            closeMenu();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The content takes the whole row; the menu lies past its right edge until opened.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        // Measured without a width limit, so the menu's width is whatever its buttons need; it
        // gets the row's height.
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        contentView.layout(0, 0, width, b - t);
        // The menu starts at x = width, off screen until scrollX grows: a 1080 px row with a 300
        // px menu places it from 1080 to 1380.
        menuView.layout(width, 0, width + menuView.getMeasuredWidth(), b - t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipEnable) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // The scroll position at the down is kept so that a drag on a row already open
                // continues from where it is.
                downScrollX = getScrollX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = downX - event.getX();
                if (Math.abs(dx) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // With a 300 px menu and the row open at 300, a 50 px move to the right gives
                    // dx = -50 and scrollX 250; the clamp holds it between 0 and 300.
                    scrollTo((int) Math.max(0, Math.min(menuView.getWidth(), downScrollX + dx)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A release past half the menu width opens it fully, otherwise it closes: with
                    // a 300 px menu, 151 opens and 150 closes.
                    if (getScrollX() > menuView.getWidth() / 2) {
                        openMenu();
                    } else {
                        closeMenu();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public void openMenu() {
        // Starts from the current scroll, so opening after a partial drag covers only the
        // remaining distance.
        openScroller.startScroll(getScrollX(), 0, menuView.getWidth() - getScrollX(), 0);
        postInvalidate();
    }

    public void closeMenu() {
        // Any opening in progress is stopped, because computeScroll would otherwise keep following
        // the open scroller over the close.
        if (!openScroller.isFinished()) {
            openScroller.abortAnimation();
        }
        // A close already in progress is stopped, so the new close starts from the present
        // scrollX.
        if (closeScroller.computeScrollOffset()) {
            closeScroller.abortAnimation();
        }
        if (getScrollX() != 0) {
            closeScroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
            postInvalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame applies the scroller's current x and asks for another frame until the
        // scroller reports it has finished.
        if (openScroller.computeScrollOffset()) {
            scrollTo(openScroller.getCurrX(), 0);
            postInvalidate();
        } else if (closeScroller.computeScrollOffset()) {
            scrollTo(closeScroller.getCurrX(), 0);
            postInvalidate();
        }
    }
}
