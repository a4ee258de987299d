package ak.im.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A popup window over a list of items. The subclass builds its views (initViews), then wires
 * them (initEvents), then does its own set-up (init), in that order, when it is created.
 */
public abstract class BasePopup<T> extends PopupWindow {
    protected final Context context;
    protected final View contentView;
    protected final List<T> dataList;

    public BasePopup(View contentView, int width, int height, boolean focusable, List<T> dataList) {
        super(contentView, width, height, focusable);
        this.contentView = contentView;
        this.context = contentView.getContext();
        this.dataList = dataList;
        initViews();
        initEvents();
        init();
    }

    public <V extends View> V findViewById(int id) {
        return contentView.findViewById(id);
    }

    protected abstract void initViews();

    protected abstract void initEvents();

    protected abstract void init();

    /** Shows new data; what the data is is up to the subclass. */
    protected abstract void refresh(Object... data);
}
