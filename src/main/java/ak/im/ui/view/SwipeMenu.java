package ak.im.ui.view;

import android.content.Context;
import android.view.View;

/**
 * The swipe menu of one list row: its type (chosen per row by the adapter) and the row content
 * it belongs to.
 */
public class SwipeMenu {
    private final Context context;
    private int viewType;
    private View contentView;

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public View getContentView() {
        return contentView;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }
}
