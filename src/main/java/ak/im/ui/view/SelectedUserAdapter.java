/*
 * Backs a strip of avatars for selected targets, holding User, GroupUser and Group objects in one
 * untyped list. add, remove, clear and contains work on that list and do nothing when it is null.
 * None of these methods notify the view, so the displayed rows change only after a notify call.
 * getSelectedJids turns the selection into a list of identifier strings.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.ids.LayoutRes;
import app.ids.ViewIds;

import java.util.ArrayList;

public class SelectedUserAdapter extends BaseAdapter {

    /**
     * Held by reference, as passed to the constructor or setmTargets, so edits made here also
     * change the caller's list.
     */
    private ArrayList<Object> items;
    private Context context;
    private LayoutInflater inflater;

    public SelectedUserAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void add(User user) {
        if (items == null)
            return;
        items.add(user);
    }

    public void clear() {
        if (items == null)
            return;
        items.clear();
    }

    public boolean contains(User user) {
        return items != null && items.contains(user);
    }

    @Override
    public int getCount() {
        return items.size();
    }


    public ArrayList<Object> getData() {
        return items;
    }

    @Override
    public Object getItem(int postion) {
        return items.get(postion);
    }

    @Override
    public long getItemId(int postion) {
        return postion;
    }

    public ArrayList<String> getSelectedJids() {
        int size = items.size();
        // Sized to the item count. Users and group users contribute their JID, groups contribute
        // their name, and any other object is skipped, so the result can be shorter than the list.
        ArrayList<String> jids = new ArrayList<String>(size);
        for (Object o : items) {
            if (o instanceof User) {
                User user = (User) o;
                jids.add(user.getJID());
            } else if (o instanceof GroupUser) {
                GroupUser user = (GroupUser) o;
                jids.add(user.getJID());
            } else if (o instanceof Group) {
                Group group = (Group) o;
                jids.add(group.getName());
            }
        }

        return jids;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Object item = items.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the layout params declared on the layout's root are
            // not applied.
            convertView = inflater.inflate(LayoutRes.selected_user_item,null);
            holder.avatarImage = convertView.findViewById(ViewIds.avatar_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //设置头像
        holder.avatarImage.setTag(item);
        // Tagging the image with the item lets code holding the avatar view tell which target it
        // shows. Any item that is neither a User nor a GroupUser is cast to Group.
        if (item instanceof User) {
            GlideImageManager.getInstance().displayUserAvatar(((User) item).getName(), holder.avatarImage);
        } else if (item instanceof GroupUser) {
            GlideImageManager.getInstance().displayUserAvatar(((GroupUser) item).getName(), holder.avatarImage);
        } else {
            GlideImageManager.getInstance().displayGroupAvatar((Group) item, holder.avatarImage);
        }
        return convertView;
    }

    public void remove(Object object) {
        if (items == null)
            return;
        items.remove(object);
    }

    /**
     * Replaces the list reference without notifying the view.
     */
    public void setmTargets(ArrayList<Object> selectedTargets) {
        items = selectedTargets;
    }

    private static class ViewHolder {
        private ImageView avatarImage;
    }
}
