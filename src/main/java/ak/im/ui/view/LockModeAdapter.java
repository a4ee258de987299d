/*
 * Supplies lock mode choices to an AdapterView, drawing each Item's text as one centred TextView
 * built in code. getItem returns the Item itself, so a click handler can read its type.
 */
package ak.im.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The choices of the app lock menu: one centred line per lock mode.
 */
public class LockModeAdapter extends BaseAdapter {

    /**
     * A lock mode choice; type is the lock mode it selects (as AppConfigManager numbers them),
     * or MODE_CANCEL to close the menu.
     */
    public static class Item {
        public static final int MODE_ABKEY = 0;
        public static final int MODE_PATTERN = 1;
        public static final int MODE_CLOSE = 3;
        public static final int MODE_CANCEL = 4;

        public final int type;
        public final String text;

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    private final List<Item> items;
    private final Context context;

    public LockModeAdapter(List<Item> items, Context context) {
        this.items = items;
        this.context = context;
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
        // Ids are plain positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused whenever it is a TextView, which every row built here is; the
        // padding, gravity and size below are reapplied on each bind either way.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 14 dp converted to pixels for this screen and truncated, e.g. 28 px at density 2, used
        // on all four sides.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
        tv.setPadding(pad, pad, pad, pad);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setText(items.get(position).text);
        return tv;
    }
}
