/*
 * Shows label strings as rounded chips built in code, one TextView per label with a white fill, a
 * blue border and blue text. addData replaces all the labels. The click listener is attached at
 * bind only when the adapter is editable, and a read-only adapter clears it on every bind.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's labels as chips. In an editable list (the user's own profile) tapping a chip calls the
 * item click listener, which opens the label editor. The chips are built in code.
 */
public class LabelAdapter extends RecyclerView.Adapter<LabelAdapter.LabelHolder> {
    private final Context context;
    private final boolean editable;
    private final List<String> labels = new ArrayList<>();
    private android.view.View.OnClickListener onItemClickListener;

    static class LabelHolder extends RecyclerView.ViewHolder {
        final TextView text;

        LabelHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    /**
     * The one-argument form makes an editable list.
     */
    public LabelAdapter(Context context) {
        this(context, true);
    }

    public LabelAdapter(Context context, boolean editable) {
        this.context = context;
        this.editable = editable;
    }

    public void setOnItemClickListener(android.view.View.OnClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * Replaces the labels shown; null shows none.
     */
    public void addData(List<String> data) {
        labels.clear();
        if (data != null) labels.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public LabelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every size below is a dp value multiplied by density and truncated; at density 3 the
        // padding is 30 by 12 px and the corner radius is 36 px.
        float density = context.getResources().getDisplayMetrics().density;
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setTextColor(0xFF3C8CE7);
        tv.setPadding((int) (10 * density), (int) (4 * density), (int) (10 * density), (int) (4 * density));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        // The border width is the density cast to int, about 1dp; at density 1.5 it is 1 px.
        bg.setStroke((int) density, 0xFF3C8CE7);
        bg.setCornerRadius(12 * density);
        tv.setBackground(bg);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each chip has a 4dp margin on every side, so neighbouring chips sit 8dp apart.
        lp.setMargins((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));
        tv.setLayoutParams(lp);
        return new LabelHolder(tv);
    }

    @Override
    public void onBindViewHolder(LabelHolder holder, int position) {
        holder.text.setText(labels.get(position));
        // Set or cleared on every bind, so a recycled chip never keeps a listener in a read-only
        // list; a listener set after binding reaches only chips bound later.
        holder.text.setOnClickListener(editable ? onItemClickListener : null);
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }
}
