/*
 * Expandable-list adapter for organisation and group rows, whose group-row layout depends on
 * level. At level 3 the items mix User and OrganizationBean entries: users get a contact row, and
 * departments get an indented row with a member count and an expand arrow. At levels 0 and 1 every
 * item is a Group, shown with its avatar and an optional member count, and its row is stretched to
 * the screen width measured in the constructor. Child counts come from childrenMap, keyed by
 * department mId. All rows share one click listener, and the bound object is stored as the tag of
 * the row's name TextView. notifyGroupAvatarChanged redraws the avatar of a Group row that is
 * currently on screen.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import im.utils.ConvertUtils;
import im.utils.Log;
import common.ByteArrayReverser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 组织结构适配器
 */
public class SecondLevelOrgAdapter extends BaseExpandableListAdapter {
    private String tag = "SecondLevelOrgAdapter";
    /**
     * Group rows in display order; their types must match level as described on getGroupView.
     */
    List<Object> items;
    /**
     * Keyed by OrganizationBean.mId. getChild and getChildrenCount expect each value to be an
     * ArrayList of that department's children.
     */
    private ConcurrentHashMap<String, Object> childrenMap;
    private Context context;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;
    /**
     * Chooses the rendering in getGroupView: 3 gives mixed user/department rows, 0 and 1 give
     * chat-group rows, and any other value builds no row.
     */
    int level;
    /**
     * When true, user rows show the full display name; when false, they show the name without
     * organisation and group parts.
     */
    boolean fullNameMode = true;

    public SecondLevelOrgAdapter(Context context, List<Object> items, int level,
                                 ConcurrentHashMap<String, Object> childrenMap, boolean fullNameMode) {
        this.items = items;
        this.level = level;
        this.childrenMap = childrenMap;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fullNameMode = fullNameMode;

        // 获取屏幕宽度
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        // Stored for the group rows at levels 0 and 1, whose root layout width is set to this
        // value.
        screenWidth = display.getWidth();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Assumes the group at groupPosition is an OrganizationBean. When childrenMap has no entry
        // for its mId, a warning is logged and the Integer 0 is returned instead of a child.
        OrganizationBean organizationBean = (OrganizationBean)items.get(groupPosition);
        String key = organizationBean.mId;
        Object obj = childrenMap.get(key);

        if(obj != null){
            ArrayList staffs = (ArrayList)obj;
            return staffs.get(childPosition);
        }else{
            Log.w(tag, "error state,pls check it");
            return 0;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Object obj = items.get(groupPosition);
        if(obj instanceof User){
            return 0;
        }else if(obj instanceof Group){
            return 0;
        }else if(obj instanceof OrganizationBean){
            OrganizationBean organizationBean = (OrganizationBean)obj;

            Object object = childrenMap.get(organizationBean.mId);
            if(object instanceof ArrayList){
                return 1;
            }else{
                return 0;
            }
        }

        return super.getChildType(groupPosition, childPosition);
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Levels 0, 1 and 3 never expand. At other levels user rows have no children, and every
        // other item is cast to OrganizationBean and counted from childrenMap.
        if(level == 3 || level == 1 || level == 0)
            return 0;

        Object obj = items.get(groupPosition);
        if(obj instanceof User){
            return 0;
        }else{
            OrganizationBean organizationBean = (OrganizationBean)obj;
            Object childListObj = childrenMap.get(organizationBean.mId);
            if(childListObj != null){
                ArrayList staffs = (ArrayList)childListObj;
                return staffs.size();
            }else{
                Log.w(tag, "error data,in child count,pls check it");
            }
        }

        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        // level 3 lists users and departments together
        if (level == 3) {
            Object obj = items.get(groupPosition);
            DepartmentViewHolder departmentViewHolder = null;
            OrgArchRootAdapter.ContactViewHolder contactViewHolder = null;
            View v = convertView;
            // A recycled view is reused only when its kind matches the item's kind: a
            // ContactViewHolder tag for a User, anything else for a department. Otherwise a fresh
            // view is inflated, for example when a department row's view comes back for a user
            // item.
            if (v == null || (obj instanceof User) != (v.getTag() instanceof OrgArchRootAdapter.ContactViewHolder)) {
                if (!(obj instanceof User)) {
                    v = inflater.inflate(LayoutRes.select_org_item, null);
                    departmentViewHolder = new DepartmentViewHolder();
                    departmentViewHolder.nameText = (TextView) v.findViewById(ViewIds.name);
                    departmentViewHolder.countText = (TextView) v.findViewById(ViewIds.count);
                    v.setTag(departmentViewHolder);
                } else {
                    v = inflater.inflate(LayoutRes.contact_expand_item, null);
                    contactViewHolder = new OrgArchRootAdapter.ContactViewHolder();
                    contactViewHolder.nameText = (TextView) v.findViewById(ViewIds.contact_name_txt);
                    contactViewHolder.dividerImage = (ImageView) v.findViewById(ViewIds.alphabetic_divide_img);
                    contactViewHolder.remarkText = (TextView) v.findViewById(ViewIds.contact_remark_txt);
                    contactViewHolder.avatarImage = (ImageView) v.findViewById(ViewIds.contact_head_img);
                    contactViewHolder.securityImage = (ImageView) v.findViewById(ViewIds.security_img);
                    contactViewHolder.memberCountText = (TextView) v.findViewById(ViewIds.group_user_number);
                    v.setTag(contactViewHolder);
                }
            } else {
                if (!(obj instanceof User)) {
                    departmentViewHolder = (DepartmentViewHolder) v.getTag();
                } else {
                    contactViewHolder = (OrgArchRootAdapter.ContactViewHolder) v.getTag();
                }
            }

            if (obj instanceof User) {
                User notifyInfo = (User) obj;

                boolean isFriend = UserManager.getInstance().contactersContainsKey(notifyInfo.getName());
                // The friend flag text is appended to the name only when the user is among the
                // current contacts.
                String friendFlag = ByteArrayReverser.getEmptyString();
                if (isFriend) {
                    friendFlag = context.getString(StringRes.friend_flag);
                }
                if(fullNameMode)
                    contactViewHolder.nameText.setText(notifyInfo.getDisplayName() + friendFlag);
                else
                    contactViewHolder.nameText.setText(notifyInfo.getDisplayNameWithoutOrgAndGroup() + friendFlag);
                contactViewHolder.nameText.setTag(notifyInfo);
                //设置头像
                GlideImageManager glideImageManager = GlideImageManager.getInstance();
                glideImageManager.displayUserAvatar(notifyInfo, contactViewHolder.avatarImage);
                contactViewHolder.securityImage.setVisibility(View.GONE);
                // The remark line shows the user's group only when it is non-blank after trimming;
                // otherwise it is hidden so recycled rows do not keep old text.
                if (notifyInfo.getmGroup() != null && notifyInfo.getmGroup().trim().length() != 0) {
                    contactViewHolder.remarkText.setText(notifyInfo.getmGroup());
                    contactViewHolder.remarkText.setVisibility(View.VISIBLE);
                } else {
                    contactViewHolder.remarkText.setVisibility(View.GONE);
                }
                v.setOnClickListener(clickListener);
                contactViewHolder.memberCountText.setVisibility(View.GONE);
            } else {
                OrganizationBean member = (OrganizationBean) obj;
                // Departments with an empty name show the org_un_set string instead.
                if (!TextUtils.isEmpty(member.mDepartment)) {
                    departmentViewHolder.nameText.setText(member.mDepartment);
                } else {
                    departmentViewHolder.nameText.setText(context.getString(StringRes.org_un_set));
                }
                departmentViewHolder.countText.setText(String.valueOf(member.mCount));
                Drawable drawable;
                // The arrow reflects the bean's own expanded flag, so the caller must update that
                // flag and rebind when a department is toggled.
                if (member.isExpanded()) {
                    drawable = context.getResources().getDrawable(DrawableRes.arrow_down, null);
                } else {
                    drawable = context.getResources().getDrawable(DrawableRes.arrow_right, null);
                }
                // setCompoundDrawables draws using the drawable's current bounds, so the bounds
                // are set to its minimum size first, or the arrow would have empty bounds.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                departmentViewHolder.countText.setCompoundDrawables(null, null, drawable, null);
                // This local level is the department's depth, not the adapter's level field. Each
                // depth step indents by 27dp; for example, depth 2 gives 54dp converted to pixels
                // as left padding.
                int level = member.getLevel();
                final float LEVEL_img_from = 27.0F;
                int levelWeight = ConvertUtils.dip2px(LEVEL_img_from);
                v.setPadding(level * levelWeight, 0, 0, 0);
                departmentViewHolder.nameText.setTag(member);
                v.setOnClickListener(clickListener);
            }
            return v;
        }
        else if(level == 0 || level == 1){
            // At levels 0 and 1 each item must be a Group; any other type throws
            // ClassCastException here.
            Group group = (Group) items.get(groupPosition);
            GroupViewHolder holder = null;
            View v = convertView;
            // The root width is set only when a view is first inflated; recycled views keep the
            // width they were given then.
            if (v == null) {
                v = inflater.inflate(LayoutRes.contact_expand_item, null);
                holder = new GroupViewHolder();
                v.setTag(holder);

                holder.nameText = (TextView) v.findViewById(ViewIds.contact_name_txt);
                holder.remarkText = (TextView) v.findViewById(ViewIds.contact_remark_txt);
                holder.avatarImage = (ImageView) v.findViewById(ViewIds.contact_head_img);
                holder.securityImage = (ImageView) v.findViewById(ViewIds.security_img);
                holder.memberCountText = (TextView) v.findViewById(ViewIds.group_user_number);

                // stretch the row to the screen width
                holder.rootLayout = (LinearLayout) v.findViewById(ViewIds.root);
                ViewGroup.LayoutParams lp = holder.rootLayout
                        .getLayoutParams();
                lp.width = screenWidth;
                holder.rootLayout.setLayoutParams(lp);

            } else {
                holder = (GroupViewHolder) v.getTag();
            }
            holder.nameText.setText(group.getNickName());
            group.isSecurity();
            holder.securityImage.setVisibility(View.INVISIBLE);
            holder.nameText.setTag(group);
            holder.remarkText.setVisibility(View.GONE);
            // The member count is shown only when the app config allows public room counts;
            // otherwise it is hidden.
            if (!AppConfigManager.getInstance().isPublicDisplayMucroomCount()) {
                holder.memberCountText.setVisibility(View.GONE);
            } else {
                // The shown text is the real member count followed by the x_p string.
                holder.memberCountText.setText(group.getRealGroupMemberCount() + context.getString(StringRes.x_p));
                holder.memberCountText.setVisibility(View.VISIBLE);
            }
            v.setOnClickListener(clickListener);
            // Kept so notifyGroupAvatarChanged can match on-screen rows to a Group by name.
            holder.group = group;
            GlideImageManager.getInstance().displayGroupAvatar(group, holder.avatarImage);
            return v;
        }else{
            // For any other level nothing is built, and the recycled view, possibly null, is
            // returned unchanged.
            Log.w(tag, "should not be here");
            return convertView;
        }
    }

    @Override
    public int getGroupType(int groupPosition) {
        return 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private int screenWidth = 0;

    /**
     * Only child views currently attached to listView are checked, so off-screen rows are not
     * touched and get the group's avatar when they are next bound. The search stops at the first
     * GroupViewHolder whose group name equals g's name. A null group or group name is logged and
     * ignored.
     */
    public void notifyGroupAvatarChanged(final Group g, ScrollableExpandableListView listView){
        if(g == null || g.getName() == null){
            Log.w(tag, "g is null or name is null:"+g);return;
        }

        final int childCount = listView.getChildCount();

        for(int i = 0; i < childCount; i++){
            View v = listView.getChildAt(i);
            Object tag = v.getTag();

            if(tag instanceof GroupViewHolder){
                final GroupViewHolder holder = (GroupViewHolder)tag;
                if(holder.group.getName().equals(g.getName())){
                    GlideImageManager.getInstance().displayGroupAvatar(g, holder.avatarImage);
                    break;
                }
            }
        }
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
    }

    @Override
    public Section getGroup(int groupPosition) {
        return null;
    }

    public static class DepartmentViewHolder {
        TextView nameText;
        TextView countText;
    }

    public static class GroupViewHolder {
        LinearLayout rootLayout;
        TextView nameText;
        TextView remarkText;
        ImageView avatarImage;
        ImageView securityImage;
        TextView memberCountText;
        Group group;
    }
}
