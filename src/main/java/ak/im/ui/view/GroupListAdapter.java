/*
 * Adapts a list of Group objects to a list widget, inflating a row only when no recycled
 * convertView is handed in. Each bind refills the name, the member count and the avatar. The count
 * is the size of the group's member map, formatted into the people string. The avatar is loaded
 * through GlideImageManager.
 */
package ak.im.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ak.im.module.Group;
import ak.im.sdk.manager.GlideImageManager;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

/**
 * The list of public groups: name, member count and avatar of each. A row carries its group as
 * the tag under GROUP_TAG's hash, for the screen's item click.
 */
public class GroupListAdapter extends BaseAdapter {
    public static final String GROUP_TAG = "group_tag";

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Group> groups;

    public GroupListAdapter(Context context, List<Group> groups) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The list is kept as given. A null list reads as empty in getCount, but getItem and
        // getView index into it directly.
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place, not the group.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(LayoutRes.group_item, parent, false);
        }
        Group group = groups.get(position);
        ((TextView) convertView.findViewById(ViewIds.group_name)).setText(group.getNickName());
        TextView memberNum = convertView.findViewById(ViewIds.group_member_num);
        // The people string takes the count as its format argument. For example, a member map of
        // 12 entries gives 12.
        memberNum.setText(String.format(context.getString(StringRes.people), group.getMemberMap().size()));
        GlideImageManager.getInstance().displayGroupAvatar(group, (ImageView) convertView.findViewById(ViewIds.group_avatar_img));
        // Set on every bind, because a recycled row would otherwise still carry the previous
        // group.
        convertView.setTag(GROUP_TAG.hashCode(), group);
        return convertView;
    }
}
