package ak.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks for the next page when scrolled to its end. It asks once per page:
 * the owner calls loadComplete when the page has arrived.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    public interface OnLoadListener {
        void onLoad();
    }

    private OnLoadListener listener;
    private boolean loading = false;

    public LoadMoreListView(Context context) {
        this(context, null);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setInterface(OnLoadListener listener) {
        this.listener = listener;
    }

    public void loadComplete() {
        loading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // a swipe on a list whose end shows already moves no row, so it asks when the swipe ends
        if (scrollState == SCROLL_STATE_IDLE) onScroll(view, getFirstVisiblePosition(), getChildCount(), getCount());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // each layout reports the rows too (a page drawn, the screen shown again): only a scroll asks
        if (!loading && listener != null && !isInLayout() && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            listener.onLoad();
        }
    }
}
