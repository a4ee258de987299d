/*
 * Shows a selectable contact list in a RecyclerView, pairing each username in names by index with
 * a flag in the caller-supplied selected array. handleItemClick toggles that array in place, so
 * the caller's array reflects selections directly. onBindViewHolder looks each name up through
 * UserManager to show its display and organisation names, loads the avatar by name, and picks the
 * selected or unselected icon through isSelected. Every item's tag is its bound position and all
 * items share one click listener. Rows keep whichever listener was set when they were last bound,
 * so setClickListener should be called before rows bind.
 */
package ak.im.ui.view;

import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.ViewIds;

import helper.DisplayNameHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明 可选择的通讯录列表
 */
public class SelectableUserAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private List<String> names;
    /**
     * Parallel to names: selected[i] belongs to names.get(i); isSelected and handleItemClick check
     * its length, while getSelectedCount and getSelectedNameList walk the whole array.
     */
    private boolean[] selected;
    private View.OnClickListener clickListener;

    @Override
    public int getItemCount() {
        return names == null ? 0 : names.size();
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView orgText;
        ImageView avatarView;
        ImageView selectView;
        View itemView;

        public UserViewHolder(View v) {
            super(v);
            nameText = v.findViewById(ViewIds.tv_nick);
            orgText = v.findViewById(ViewIds.tv_org);
            avatarView = v.findViewById(ViewIds.iv_avatar);
            selectView = v.findViewById(ViewIds.iv_select);
            itemView = v;
        }
    }

    public SelectableUserAdapter(Context context, ArrayList<String> names, boolean[] selected) {
        this.context = context;
        this.names = names;
        this.selected = selected;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below names.size() give type 1; since getItemCount returns names.size(), every
        // bound position gets 1, and onCreateViewHolder ignores the type anyway.
        if (position < names.size()) {
            return 1;
        }
        return 2;
    }

    public int getSelectedCount() {
        int cnt = 0;
        // Counts true flags across the whole array; for example, {false, true, true} gives 2.
        for (int i = 0, size = selected.length; i < size; i++) {
            if (selected[i]) {
                cnt++;
            }
        }
        return cnt;
    }

    public ArrayList<String> getSelectedNameList() {
        ArrayList<String> list = new ArrayList<>();
        if (selected == null) {
            return list;
        }
        for (int i = 0, size = selected.length; i < size; i++) {
            if (selected[i]) {
                // Each true flag at index i adds names.get(i), so the returned list keeps the
                // list's order.
                list.add(names.get(i));
            }
        }
        return list;
    }

    public void handleItemClick(int pos) {
        if (names != null && names.size() > pos) {
            String username = names.get(pos);
            // The logged-in user's own row returns before toggling or refreshing, so it can never
            // become selected through a click.
            if (username.equals(AppConfigManager.getInstance().getUsername())) {
                //自己不能被选中
                return;
            }
        }
        // An out-of-range position leaves the flags unchanged but still refreshes that item; for
        // {false, true}, handleItemClick(0) yields {true, true}.
        if (selected != null && selected.length > pos) {
            selected[pos] = !selected[pos];
        }
        notifyItemChanged(pos);
    }

    public boolean isSelected(int pos) {
        if (selected == null) {
            return false;
        }
        if (selected.length <= pos) {
            return false;
        }
        return selected[pos];
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserViewHolder viewHolder = (UserViewHolder) holder;
        String name = names.get(position);
        User user = UserManager.getInstance().getUserInfoByName(name);
        // An unknown name blanks both texts so a recycled holder does not keep the previous user's
        // name; the avatar is still requested by name.
        if (user != null) {
            viewHolder.nameText.setText(DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(user));
            viewHolder.orgText.setText(OrgDepartmentManger.getUserSimpleOrgName(user));
        } else {
            viewHolder.nameText.setText("");
            viewHolder.orgText.setText("");
        }
        GlideImageManager.getInstance().displayUserAvatar(name, viewHolder.avatarView);
        if (isSelected(position)) {
            viewHolder.selectView.setImageResource(DrawableRes.ic_user_selected);
        } else {
            viewHolder.selectView.setImageResource(DrawableRes.ic_user_unselect);
        }
        viewHolder.selectView.setVisibility(View.VISIBLE);
        // The tag is the position at bind time, which a shared click listener can read to know
        // which row was tapped.
        viewHolder.itemView.setTag(position);
        viewHolder.itemView.setOnClickListener(this.clickListener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching gives the item the RecyclerView's layout
        // parameters and leaves adding the view to the RecyclerView.
        return new UserViewHolder(inflater.inflate(LayoutRes.simple_user_item, parent, false));
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
