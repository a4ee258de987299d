/*
 * attachToActivity must run first, since it sets the activity and content view and no drag starts
 * without them. A down within edgeSize of the left edge is intercepted and starts a drag. Moves
 * shift the content right through translationX, and percent() turns that shift into a fraction of
 * the width for the listeners. On the lift the code either calls scrollToFinishActivity or
 * animates the content back and reports STATE_IDLE.
 */
package ak.im.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity's content and lets the user close the activity by dragging the content from
 * the left edge. A drag released past a third of the width finishes the activity; a shorter one
 * slides the content back.
 */
public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = 1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    /**
     * A fraction of the width: in a 1080 px wide layout, 324 px of drag reaches it.
     */
    private static final float SCROLL_THRESHOLD = 0.3f;

    public interface SwipeListener {
        void onScrollStateChange(int state, float scrollPercent);

        void onEdgeTouch(int oritentationEdgeFlag);

        void onScrollOverThreshold();
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    /**
     * Width in pixels of the band at the left edge where a down starts a drag; twenty dp is 60 px
     * at density 3.
     */
    private final int edgeSize;
    private Activity activity;
    private View contentView;
    private boolean enableGesture = true;
    private boolean dragging = false;
    /**
     * Makes onScrollOverThreshold fire once per drag rather than on every move beyond the
     * threshold.
     */
    private boolean overThreshold = false;
    private float downX;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /**
     * Moves the activity's decor content into this layout and puts this layout in its place.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child holds the window's content; moving it under this layout lets a
        // translation of contentView shift the whole screen.
        View decorChild = decor.getChildAt(0);
        decor.removeView(decorChild);
        addView(decorChild);
        contentView = decorChild;
        decor.addView(this);
    }

    private float percent() {
        // Returns 0 before attachment or before layout, so a zero width is never divided by.
        return contentView == null || getWidth() == 0 ? 0 : contentView.getTranslationX() / getWidth();
    }

    private void notifyState(int state) {
        for (SwipeListener l : listeners) l.onScrollStateChange(state, percent());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a down can start a drag, so a gesture that began away from the edge never becomes a
        // back swipe.
        if (enableGesture && contentView != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && ev.getX() <= edgeSize) {
            dragging = true;
            overThreshold = false;
            downX = ev.getX();
            for (SwipeListener l : listeners) l.onEdgeTouch(EDGE_LEFT);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Clamped at 0, so moving left of the starting point cannot pull the content past
                // its resting place.
                contentView.setTranslationX(Math.max(0, ev.getX() - downX));
                notifyState(STATE_DRAGGING);
                if (!overThreshold && percent() >= SCROLL_THRESHOLD) {
                    overThreshold = true;
                    for (SwipeListener l : listeners) l.onScrollOverThreshold();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Uses the same test as the move, so any release at or past 30% of the width
                // finishes the activity.
                if (percent() >= SCROLL_THRESHOLD) {
                    scrollToFinishActivity();
                } else {
                    notifyState(STATE_SETTLING);
                    contentView.animate().translationX(0).withEndAction(() -> notifyState(STATE_IDLE)).start();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Slides the content out to the right and finishes the activity.
     */
    public void scrollToFinishActivity() {
        if (activity == null || contentView == null) return;
        notifyState(STATE_SETTLING);
        contentView.animate().translationX(getWidth()).withEndAction(() -> {
            // Guards against finishing twice if this method runs again while the first finish is
            // under way.
            if (!activity.isFinishing()) {
                activity.finish();
                // A zero transition drops the usual closing animation, since the content has
                // already slid off screen.
                activity.overridePendingTransition(0, 0);
            }
        }).start();
    }
}
