/*
 * Lays all of the adapter's item views into one horizontal LinearLayout inside the scroll view, so
 * every item view exists at once and none is recycled. A DataSetObserver registered on the current
 * adapter calls rebuild on any change. rebuild clears the row and asks the adapter for fresh
 * views. Each child gets its own click handler, which forwards the child, its position and the
 * adapter's id for that position.
 */
package ak.im.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of the adapter's item views that scrolls sideways; the row is rebuilt whenever the
 * adapter's data changes. The item click listener gets a null parent.
 */
public class HorizontalListView extends HorizontalScrollView {
    /**
     * The scroll view's only child. HorizontalScrollView accepts a single direct child.
     */
    private final LinearLayout row;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first, so its later changes no longer rebuild this view.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        // Rebuilds at once, so setting a null adapter empties the row.
        rebuild();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private void rebuild() {
        row.removeAllViews();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // convertView is always null, so every rebuild creates each item view anew.
            final View child = adapter.getView(i, null, row);
            child.setOnClickListener(v -> {
                // The listener is read at click time, so one set after the adapter still applies.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(null, child, position, adapter.getItemId(position));
                }
            });
            row.addView(child);
        }
    }
}
