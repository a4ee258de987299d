/*
 * Drags the view with the finger once a touch has moved past the system touch slop, keeping it
 * inside its parent's bounds. A touch that never moves that far is left to ImageView's own
 * handling. downX, downY and moved hold the state of one gesture: ACTION_DOWN resets them, each
 * move past the slop shifts the view and moves the reference point, and ACTION_UP ends a drag
 * before ImageView sees it.
 */
package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * A round button floating over the main screen that the user can drag within its parent; a touch
 * that does not move counts as a click.
 */
public class FloatActionButton extends ImageView {
    /**
     * Distance in pixels, scaled for screen density, that a finger may wander before the gesture
     * counts as a drag.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean moved;

    public FloatActionButton(Context context) {
        this(context, null);
    }

    public FloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // On a plain ImageView, super.onTouchEvent returns false for ACTION_DOWN, so without this
        // the view would get no later events of the gesture.
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Once moved is set, the slop is no longer checked. For example, with a 16 px
                // slop, a 10 px wobble stays a tap and a 20 px move starts the drag.
                if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    moved = true;
                    View parent = (View) getParent();
                    // The parent is cast to View and read as given. Example: parent 1080 wide,
                    // button 150 wide, x 900 and dx +100 gives min(1000, 930) = 930.
                    setX(Math.max(0, Math.min(getX() + dx, parent.getWidth() - getWidth())));
                    setY(Math.max(0, Math.min(getY() + dy, parent.getHeight() - getHeight())));
                    // Resetting the reference point makes the next dx and dy the step since this
                    // move, so earlier distance is not added again.
                    downX = event.getRawX();
                    downY = event.getRawY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A drag's release never reaches super, so no click fires, and the pressed state
                // is cleared here by hand.
                if (moved) {
                    setPressed(false);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
