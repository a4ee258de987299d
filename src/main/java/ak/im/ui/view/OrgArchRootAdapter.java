/*
 * Adapts a list of Section objects to an ExpandableListView: each section's title is a bold header
 * row and each of its items a row inflated from contact_expand_item. setData replaces every
 * section and notifyDataChangedByChild one section's items, and both redraw. A child row is filled
 * by the item's type: a Group, an OrgNode whose user may be absent, or a User. Row views are
 * cached in a ContactViewHolder kept as the row's tag, and the listeners are attached to each
 * child row as it is bound.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.module.OrgNode;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import app.ids.LayoutRes;
import app.ids.ViewIds;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts tab: one expandable section per title (groups created, groups joined, contacts),
 * each listing its items: groups, or the organisation's nodes with their users. A row's name view
 * (contact_name_txt) carries the row's Group or User as its tag for the click listeners.
 */
public class OrgArchRootAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Starts empty so every count is 0 until setData is called.
     */
    private List<Section> sections = new ArrayList<>();
    /**
     * Applied only to child rows as they are bound; header rows get no listener.
     */
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    /**
     * Views of an organisation row (a user of a department).
     */
    public static class ArchHolder {
        public LinearLayout root;
        public TextView nameText;
        public ImageView dividerImage;
        public TextView remarkText;
        public ImageView avatarImage;
        public ImageView securityImage;
        public TextView userNumberText;
        public TextView serverIdText;
    }

    /**
     * Views of a contact or group row.
     */
    public static class ContactViewHolder {
        public TextView nameText;
        public ImageView dividerImage;
        public TextView remarkText;
        public ImageView avatarImage;
        public ImageView securityImage;
        public TextView memberCountText;
    }

    public OrgArchRootAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setData(List<Section> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    /**
     * Replaces the items of one section (when items is not null) and redraws.
     */
    @SuppressWarnings("unchecked")
    public void notifyDataChangedByChild(int sectionIndex, List items) {
        // A null list or an index outside the sections leaves the data as it was, but the redraw
        // happens in every case; e.g. with 3 sections, index 3 is ignored.
        if (items != null && sectionIndex >= 0 && sectionIndex < sections.size()) {
            sections.get(sectionIndex).setItems(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Redraws after the data of the given kind (0 contacts, other values groups) changed.
     */
    public void notifyDataSetChanged(int type) {
        notifyDataSetChanged();
    }

    public void notifyGroupAvatarChanged(Group g) {
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List items = sections.get(groupPosition).getItems();
        // A section whose items are null shows no children, which also keeps getChild from being
        // asked for them.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return sections.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids, which is why hasStableIds reports false: a row's id changes when
        // items move.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets child rows be selected and clicked.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView title = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        // 12 dp at the top, right and bottom, and 36 dp on the left so titles are indented.
        title.setPadding(pad * 3, pad, pad, pad);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(sections.get(groupPosition).getTitle());
        return title;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        View v = convertView;
        // A recycled view is reused only if its tag is a ContactViewHolder; header TextViews and
        // any other view get a fresh inflation.
        if (v != null && v.getTag() instanceof ContactViewHolder) {
            holder = (ContactViewHolder) v.getTag();
        } else {
            // Inflated without a parent, so the layout parameters written on the layout's root are
            // dropped.
            v = inflater.inflate(LayoutRes.contact_expand_item, null);
            holder = new ContactViewHolder();
            holder.nameText = v.findViewById(ViewIds.contact_name_txt);
            holder.dividerImage = v.findViewById(ViewIds.alphabetic_divide_img);
            holder.remarkText = v.findViewById(ViewIds.contact_remark_txt);
            holder.avatarImage = v.findViewById(ViewIds.contact_head_img);
            holder.securityImage = v.findViewById(ViewIds.security_img);
            holder.memberCountText = v.findViewById(ViewIds.group_user_number);
            v.setTag(holder);
        }
        Object item = getChild(groupPosition, childPosition);
        // Reset on each bind because rows are recycled: the member count is never shown here, and
        // the security badge comes back only for a secure group.
        holder.memberCountText.setVisibility(View.GONE);
        holder.securityImage.setVisibility(View.INVISIBLE);
        if (item instanceof Group) {
            Group g = (Group) item;
            holder.nameText.setText(g.getNickName());
            holder.nameText.setTag(g);
            GlideImageManager.getInstance().displayGroupAvatar(g, holder.avatarImage);
            // INVISIBLE elsewhere rather than GONE, so the badge keeps its space whether or not it
            // shows.
            if (g.isSecurity()) holder.securityImage.setVisibility(View.VISIBLE);
        } else if (item instanceof OrgNode) {
            OrgNode node = (OrgNode) item;
            User u = node.getmUser();
            // A node without a user shows the node's own name, clears the tag so listeners read
            // null, and clears the avatar so a recycled row's image does not linger.
            if (u != null) {
                holder.nameText.setText(u.getDisplayNameWithoutOrgAndGroup());
                holder.nameText.setTag(u);
                GlideImageManager.getInstance().displayUserAvatar(u, holder.avatarImage);
            } else {
                holder.nameText.setText(node.mName);
                holder.nameText.setTag(null);
                holder.avatarImage.setImageDrawable(null);
            }
        } else if (item instanceof User) {
            // A plain User is shown the same way as a node's user.
            User u = (User) item;
            holder.nameText.setText(u.getDisplayNameWithoutOrgAndGroup());
            holder.nameText.setTag(u);
            GlideImageManager.getInstance().displayUserAvatar(u, holder.avatarImage);
        }
        // Set on every bind so reused rows get the current listeners; the listener receives the
        // whole row, whose name view carries the tag.
        v.setOnClickListener(onClickListener);
        v.setOnLongClickListener(onLongClickListener);
        return v;
    }
}
