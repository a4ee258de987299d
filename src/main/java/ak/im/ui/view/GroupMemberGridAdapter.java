/*
 * Feeds a grid from a mixed item list. A GroupUser shows its display name and user avatar, while
 * any other item shows an empty name and the add-user drawable. When moreAdapterView is set, it is
 * counted after the items and returned unchanged at that last position. Member cells are vertical
 * LinearLayouts with an avatar ImageView and a single-line TextView built in code. A recycled view
 * is reused only when it holds the avatar id.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.sdk.manager.GlideImageManager;
import app.ids.DrawableRes;
import app.ids.ViewIds;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The cells of a group's member grid: each member's avatar and name, and for an "invite_member"
 * entry an add button. The avatar carries the member (or the entry's string) under tag
 * -835572091 for onItemClickListener. moreAdapterView, when set, is the last cell: the entry to
 * the whole member list. The cells are built in code.
 */
public class GroupMemberGridAdapter extends BaseAdapter {
    /**
     * Key for setTag(int, Object). Each avatar stores its item under this key on every bind.
     */
    private static final int ITEM_TAG = -835572091;
    /**
     * Public and read by getCount on each call. The grid sees a change to it only after
     * notifyDataSetChanged or refreshList.
     */
    public View moreAdapterView;
    public View.OnClickListener onItemClickListener;
    private List<Object> items;
    private final Group group;

    public GroupMemberGridAdapter(List<Object> items, Group group) {
        this.items = items;
        this.group = group;
    }

    public void refreshList(List<Object> items) {
        // The passed list is kept, not copied, so later changes made to it show at the next
        // redraw.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: 7 items plus a more cell gives 8, and position 7 is the more cell.
        return (items == null ? 0 : items.size()) + (moreAdapterView != null ? 1 : 0);
    }

    private boolean isMoreCell(int position) {
        // The more cell is always the last position, so every other position matches its index in
        // items.
        return moreAdapterView != null && position == getCount() - 1;
    }

    @Override
    public Object getItem(int position) {
        return isMoreCell(position) ? moreAdapterView : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored here, so the same view instance fills this position on every
        // call.
        if (isMoreCell(position)) return moreAdapterView;
        Context context = parent.getContext();
        LinearLayout cell;
        ImageView avatar;
        TextView name;
        // A recycled view can be the more cell or some other view. Requiring the avatar id keeps
        // such a view from being bound as a member cell.
        if (convertView instanceof LinearLayout && convertView.findViewById(ViewIds.group_element_avatar_img) != null) {
            cell = (LinearLayout) convertView;
            avatar = cell.findViewById(ViewIds.group_element_avatar_img);
            name = cell.findViewById(ViewIds.group_element_nickname);
        } else {
            // 48 dp converted to pixels for the square avatar. At a density of 3 this is 144 px.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
            cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            avatar = new ImageView(context);
            avatar.setId(ViewIds.group_element_avatar_img);
            cell.addView(avatar, new LinearLayout.LayoutParams(size, size));
            name = new TextView(context);
            name.setId(ViewIds.group_element_nickname);
            name.setSingleLine(true);
            name.setGravity(Gravity.CENTER);
            cell.addView(name);
        }
        Object item = items.get(position);
        avatar.setTag(ITEM_TAG, item);
        if (item instanceof GroupUser) {
            GroupUser gu = (GroupUser) item;
            name.setText(gu.getDisplayName());
            // With no user attached, no image is loaded, so a recycled cell keeps whatever image
            // it showed before.
            if (gu.getUser() != null) GlideImageManager.getInstance().displayUserAvatar(gu.getUser(), avatar);
        } else {
            name.setText("");
            avatar.setImageResource(DrawableRes.ic_qrcode_add_user);
        }
        // The listener is set on the whole cell while the tag sits on the avatar, so the view it
        // receives is the cell, not the tagged child.
        cell.setOnClickListener(onItemClickListener);
        return cell;
    }
}
