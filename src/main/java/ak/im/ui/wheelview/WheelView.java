/*
 * Every change of adapter, visible row count, cyclic mode or current item runs rebuild, which
 * drops all children and inflates one weighted row per visible slot, so the children always
 * reflect the current state. Touches are split between interception and handling: a down is left
 * to the rows so taps reach their click listeners, and a vertical move past 10 px takes the
 * gesture over. The taken-over moves add up in dragged, and each full row height of it steps the
 * current item through setCurrentItem, which clamps or wraps the index and triggers the rebuild.
 */
package ak.im.ui.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import wheel.AbstractWheelAdapter;

/**
 * A vertical picker: visibleItems rows of the adapter with the current item in the middle.
 * Dragging by a row's height moves the current item by one (wrapping round when cyclic); tapping
 * a row tells the clicking listeners its index. The foreground drawable marks the middle row.
 */
public class WheelView extends LinearLayout {
    public interface OnWheelClickedListener {
        void onItemClicked(WheelView wheel, int itemIndex);
    }

    /**
     * Called in the order they were added; a listener added twice is called twice for one tap.
     */
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();
    private AbstractWheelAdapter adapter;
    /**
     * The current item sits in row visibleItems / 2, so with 4 rows it takes row 2, the lower of
     * the two middle rows.
     */
    private int visibleItems = 5;
    private int currentItem = 0;
    private boolean cyclic = false;
    private float lastY;
    private float dragged;
    private boolean moved;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    public void setViewAdapter(AbstractWheelAdapter adapter) {
        this.adapter = adapter;
        rebuild();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        rebuild();
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    public void setWheelForeground(int resource) {
        setForeground(getContext().getDrawable(resource));
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // With no adapter or no items the call does nothing and currentItem keeps its old value.
        // For example, cyclic with 5 items maps -1 to ((-1 % 5) + 5) % 5 = 4, while non-cyclic
        // clamps -1 to 0 and 9 to 4.
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(count - 1, index));
        }
        // An unchanged index still rebuilds when there are no rows yet.
        if (index != currentItem || getChildCount() == 0) {
            currentItem = index;
            rebuild();
        }
    }

    /**
     * The adapter index shown in the given row, or -1 for an empty row past either end.
     */
    private int indexForRow(int row) {
        int count = adapter.getItemsCount();
        // Example: currentItem 0 and 5 rows give index -2 for row 0, which is -1 (blank) when not
        // cyclic and 8 when cyclic with 10 items.
        int index = currentItem + row - visibleItems / 2;
        if (cyclic) return ((index % count) + count) % count;
        return index >= 0 && index < count ? index : -1;
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null || adapter.getItemsCount() == 0) return;
        for (int row = 0; row < visibleItems; row++) {
            final int index = indexForRow(row);
            View item;
            if (index >= 0) {
                // A null convert view is passed, so each rebuild gets fresh item views from the
                // adapter.
                item = adapter.getItem(index, null, this);
                item.setOnClickListener(v -> {
                    // Listeners get the adapter index captured for this row, not the row number.
                    for (OnWheelClickedListener l : clickingListeners) l.onItemClicked(this, index);
                });
            } else {
                // The blank view keeps the row's share of the height past either end of a
                // non-cyclic list.
                item = new View(getContext());
            }
            // Height 0 with weight 1 gives every row an equal share of the wheel's height.
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
            dragged = 0;
            moved = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - lastY) > 10) {
            moved = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && getChildCount() > 0) {
            dragged += ev.getY() - lastY;
            lastY = ev.getY();
            // Example: height 500 with 5 rows gives 100 px rows; a drag of +250 makes two -1 steps
            // and leaves 50. The floor of 1 keeps the loop from spinning on a zero height.
            float rowHeight = Math.max(1, getHeight() / (float) visibleItems);
            while (Math.abs(dragged) >= rowHeight) {
                int step = dragged > 0 ? -1 : 1;
                dragged += step * rowHeight;
                // At a non-cyclic end the index is clamped, yet the loop still uses up the drag.
                setCurrentItem(currentItem + step);
            }
            return true;
        }
        // After a takeover the remaining events, including the up, are consumed here.
        return moved || super.onTouchEvent(ev);
    }
}
