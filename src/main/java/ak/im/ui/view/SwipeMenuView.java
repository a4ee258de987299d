package ak.im.ui.view;

import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of menu buttons behind a swiped list row. A tap on one of its children reports the
 * child's index together with the row position and menu.
 */
public class SwipeMenuView extends LinearLayout implements View.OnClickListener {

    /** Told which menu button of which row was tapped. */
    public interface OnSwipeItemClickListener {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }

    private final SwipeMenu mMenu;
    private OnSwipeItemClickListener onSwipeItemClickListener;
    private int position;

    public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
        super(listView.getContext());
        mMenu = menu;
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (onSwipeItemClickListener != null) {
            onSwipeItemClickListener.onItemClick(this, mMenu, indexOfChild(v));
        }
    }

    public SwipeMenu getmMenu() {
        return mMenu;
    }

    public void setOnSwipeItemClickListener(OnSwipeItemClickListener listener) {
        onSwipeItemClickListener = listener;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
