/*
 * An ExpandableListView meant to sit inside a scrolling parent. On touch down it asks the parent
 * not to intercept, so this list takes the gesture. It hands the gesture back on up, on cancel, or
 * when the finger moves down while the list is already at its top. onMeasure either takes the full
 * screen height when layoutMode is above 50, or measures with a very large AT_MOST height so the
 * list reports the height of all its rows.
 */
package ak.im.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import androidx.annotation.RequiresApi;

public class ScrollableExpandableListView extends ExpandableListView {
    Context context;
    int layoutMode;
    public ScrollableExpandableListView(Context context, int layoutType) {
        super(context);
        this.context = context;
        this.layoutMode = layoutType;
    }

    private void setParentScrollAble(boolean flag){
        // Passing false disallows interception, which stops the parent from taking the move events
        // that follow.
        getParent().requestDisallowInterceptTouchEvent(!flag);
    }

    private float lastTouchY;
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                setParentScrollAble(false);
                lastTouchY = ev.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
                setParentScrollAble(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // lastTouchY holds the down position. A move below it while canScrollList(-1) is
                // false, meaning the list is at its top, releases the gesture so the parent can
                // scroll.
                if(lastTouchY < ev.getY() && !canScrollList(-1)){
                    setParentScrollAble(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                setParentScrollAble(true);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public ScrollableExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        // Only the two-argument constructor sets layoutMode and context; the XML constructors
        // leave layoutMode at 0, so they always take the else branch.
        if(layoutMode > 50){
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int screenHeight = wm.getDefaultDisplay().getHeight();
            height = screenHeight;
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, height);
        }else{
            // Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec's size bits,
            // so AT_MOST with it lets the list measure every child rather than a viewport.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }

    }

}
