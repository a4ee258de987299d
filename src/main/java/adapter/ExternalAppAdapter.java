/*
 * Keeps its own copy of the caller's app list, so later changes by the caller show only through
 * refresh; a null list at construction or refresh gives an empty list. onCreateViewHolder builds a
 * horizontal row with a 40dp icon beside a vertical name and description column, and
 * onBindViewHolder fills it. Icons come from a resource for local apps and through
 * GlideImageManager otherwise.
 */
package adapter;

import ak.im.module.AKExternalApp;
import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The workspace's apps: icon, name and description per line. Each line carries its app as its
 * tag for the click listener. The lines are built in code.
 */
public class ExternalAppAdapter extends RecyclerView.Adapter<ExternalAppAdapter.AppHolder> {
    private final Context context;
    private final List<AKExternalApp> apps = new ArrayList<>();
    private View.OnClickListener mClickListener;

    static class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView description;

        AppHolder(View root, ImageView icon, TextView name, TextView description) {
            super(root);
            this.icon = icon;
            this.name = name;
            this.description = description;
        }
    }

    public ExternalAppAdapter(Context context, List<AKExternalApp> apps) {
        this.context = context;
        if (apps != null) this.apps.addAll(apps);
    }

    /**
     * Rebinds every row, since the listener is attached only at bind time.
     */
    public void setMClickListener(View.OnClickListener listener) {
        mClickListener = listener;
        notifyDataSetChanged();
    }

    public void refresh(List<AKExternalApp> list) {
        apps.clear();
        if (list != null) apps.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Converts dp to pixels with the screen density, truncating the result; at density 2.75,
     * dp(10) is 27.5 and becomes 27 px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(10), dp(16), dp(10));
        // The row is made without a parent, so its RecyclerView params are set here: full width,
        // with height from its content.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView icon = new ImageView(context);
        row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        TextView name = new TextView(context);
        name.setTextColor(Color.BLACK);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TextView description = new TextView(context);
        description.setTextColor(Color.GRAY);
        texts.addView(name);
        texts.addView(description);
        row.addView(texts);
        return new AppHolder(row, icon, name, description);
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        AKExternalApp app = apps.get(position);
        holder.name.setText(app.name);
        holder.description.setText(app.description);
        // An empty or null description hides its view, so the column holds only the name.
        holder.description.setVisibility(TextUtils.isEmpty(app.description) ? View.GONE : View.VISIBLE);
        // A local app with a nonzero resource id uses that resource directly; any other app, or a
        // local one with iconRes 0, goes through GlideImageManager with both the url and iconRes.
        if (app.localApp && app.iconRes != 0) {
            holder.icon.setImageResource(app.iconRes);
        } else {
            GlideImageManager.getInstance().displayImage(app.iconUrl, app.iconRes, holder.icon);
        }
        holder.itemView.setTag(app);
        // Set on every bind, so a recycled row picks up the current listener, null included.
        holder.itemView.setOnClickListener(mClickListener);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
