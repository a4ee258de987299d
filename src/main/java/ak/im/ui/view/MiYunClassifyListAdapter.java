/*
 * Feeds AsimMiYunClassifyItem folders to an AdapterView, each row a horizontal LinearLayout whose
 * name takes the spare width and whose count sits at the right in grey. setData swaps the whole
 * list and redraws. The click and long-click listeners are attached to a row each time it is
 * bound, so a listener set later reaches a row only when that row is bound again. A listener finds
 * the folder of the tapped row through the title view's tag.
 */
package ak.im.ui.view;

import ak.im.module.AsimMiYunClassifyItem;
import app.ids.ViewIds;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders of the cloud storage: one row per folder with its name and message count. The
 * name view (miyun_classify_item_title) carries the folder as its tag for the row listeners.
 * The rows are built in code.
 */
public class MiYunClassifyListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Starts empty so getCount works before setData; a null given to setData also becomes an empty
     * list.
     */
    private List<AsimMiYunClassifyItem> items = new ArrayList<>();
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public MiYunClassifyListAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<AsimMiYunClassifyItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The folder's directory id serves as the row id.
        return items.get(position).getDirectoryId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        // A recycled view is reused only if it contains the title view, that is, it is a row this
        // adapter built; anything else gets a new row.
        if (convertView instanceof LinearLayout && convertView.findViewById(ViewIds.miyun_classify_item_title) != null) {
            row = (LinearLayout) convertView;
        } else {
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
            row = new LinearLayout(context);
            row.setId(ViewIds.miyun_classify_item_view);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            TextView title = new TextView(context);
            title.setId(ViewIds.miyun_classify_item_title);
            title.setTextColor(Color.BLACK);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Width 0 with weight 1 lets the title fill whatever the count leaves, pushing the
            // count to the right edge.
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView count = new TextView(context);
            count.setId(ViewIds.miyun_classify_item_count);
            count.setTextColor(Color.GRAY);
            row.addView(count);
        }
        AsimMiYunClassifyItem item = items.get(position);
        TextView title = row.findViewById(ViewIds.miyun_classify_item_title);
        title.setText(item.getName());
        // The tag is reset on every bind, so a reused row never carries the folder it showed
        // before.
        title.setTag(item);
        ((TextView) row.findViewById(ViewIds.miyun_classify_item_count)).setText(String.valueOf(item.getCount()));
        // Set on each bind so recycled rows pick up the current listeners; a null listener
        // replaces any old one.
        row.setOnClickListener(clickListener);
        row.setOnLongClickListener(longClickListener);
        return row;
    }
}
