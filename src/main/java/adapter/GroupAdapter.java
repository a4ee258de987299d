/*
 * Renders a user's departments in rows built in code: the department name taken from the org tree,
 * then the duty, and a delete mark. addData replaces the whole list. Both the row and its delete
 * mark carry the OrgDepBean as their tag, so the single OnViewClickListener learns which
 * department was tapped from the view it receives.
 */
package adapter;

import ak.im.module.OrgDepBean;
import ak.im.module.OrgNode;
import ak.im.sdk.manager.UserManager;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's departments, one line each with the duty held there. When deletable, each line has a
 * delete button; the view click listener hears the line and delete taps. The lines are built in
 * code.
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.DepHolder> {
    /**
     * Both callbacks get the tapped view, and its tag is the row's OrgDepBean.
     */
    public interface OnViewClickListener {
        void deleteClick(View view);

        void itemClick(View view);
    }

    private final Context context;
    private final boolean deletable;
    private final List<OrgDepBean> departments = new ArrayList<>();
    /**
     * The listener is read when a tap happens, not at bind time, so setting it later still reaches
     * rows already shown.
     */
    private OnViewClickListener listener;

    static class DepHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView delete;

        DepHolder(View root, TextView name, TextView delete) {
            super(root);
            this.name = name;
            this.delete = delete;
        }
    }

    public GroupAdapter(Context context, boolean deletable) {
        this.context = context;
        this.deletable = deletable;
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given beans rather than keeping the list; null clears the rows.
     */
    public void addData(List<OrgDepBean> data) {
        departments.clear();
        if (data != null) departments.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public DepHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 8dp in pixels, used for the row padding on every side and for the delete mark's side
        // padding.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setPadding(pad, pad, pad, pad);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView name = new TextView(context);
        name.setTextColor(Color.BLACK);
        // Zero width with weight 1 lets the name take all the space the delete mark leaves.
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView delete = new TextView(context);
        delete.setText("\u00d7");
        delete.setPadding(pad, 0, pad, 0);
        row.addView(delete);
        return new DepHolder(row, name, delete);
    }

    @Override
    public void onBindViewHolder(DepHolder holder, int position) {
        OrgDepBean bean = departments.get(position);
        // The name is looked up by the department id as a string; when the org tree has no node
        // for it, the id itself is shown, e.g. id 42 with duty Manager reads "42 Manager".
        OrgNode node = UserManager.getInstance().getOrgNode(String.valueOf(bean.getId()));
        String name = node != null ? node.mName : String.valueOf(bean.getId());
        holder.name.setText(TextUtils.isEmpty(bean.getDuty()) ? name : name + " " + bean.getDuty());
        holder.itemView.setTag(bean);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.itemClick(v);
        });
        // Visibility is set on every bind, so the deletable flag fixed at construction also holds
        // for recycled rows.
        holder.delete.setVisibility(deletable ? View.VISIBLE : View.GONE);
        holder.delete.setTag(bean);
        holder.delete.setOnClickListener(v -> {
            if (listener != null) listener.deleteClick(v);
        });
    }

    @Override
    public int getItemCount() {
        return departments.size();
    }
}
