/*
 * Lists MsgLongClickMenuItem entries as plain TextViews showing each entry's content. A recycled
 * view is restyled fully on every bind, so padding, size and text never carry over from an earlier
 * entry.
 */
package ak.im.ui.view;

import ak.im.module.MsgLongClickMenuItem;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The entries of a message's long-press menu, one line each; a line's tag is its entry, which the
 * menu's item click reads.
 */
public class MsgLongClickAdapter extends BaseAdapter {
    private final Context context;
    private final List<MsgLongClickMenuItem> items;
    /**
     * 16 sp unless setTextSize is called; it is applied when a row is bound, so a change shows on
     * rows bound after it.
     */
    private int textSizeSp = 16;

    public MsgLongClickAdapter(Context context, List<MsgLongClickMenuItem> items) {
        this.context = context;
        this.items = items;
    }

    /** The size of the entries' text, in sp. */
    public void setTextSize(int sp) {
        textSizeSp = sp;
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
        // The entry's operation type is its row id.
        return items.get(position).getmOpType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
        // Twice the vertical padding at the sides: 28 dp left and right, 14 dp above and below.
        tv.setPadding(pad * 2, pad, pad * 2, pad);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        tv.setText(items.get(position).getContent());
        tv.setTag(items.get(position));
        return tv;
    }
}
