/*
 * Binds a list that mixes Group objects and plain strings to list rows, and tracks which groups
 * the user has picked. Group entries get a full group row showing name, member count, avatar,
 * select icon, voice-only, send-disabled and read-only markers. Any other entry is shown as a
 * one-line text row. Selection lives in a sparse array keyed by the hash of each group's simple
 * name. That array is created only by refreshList in select mode 1, so that call must come before
 * any selection method. Every selection change calls notifyDataSetChanged so getView redraws the
 * icons.
 */
package ak.im.ui.view;

import ak.im.module.AKSessionBean;
import ak.im.module.Group;
import ak.im.module.ReadOnlyInfo;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;
import ak.view.CircleImageView;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import java.util.ArrayList;

public class GroupListAdapter2 extends BaseAdapter {
    /**
     * Entries that are Group become group rows; anything else is cast to String in getView, so
     * only those two kinds may appear.
     */
    private ArrayList<Object> groups;

    /**
     * Keyed by getSimpleName().hashCode(); a key is present only while that group is selected.
     */
    private SparseArray<Group> selectedGroups;
    private LayoutInflater inflater = null;
    private Context context = null;
    private View.OnClickListener clickListener = null;
    private View.OnLongClickListener longClickListener = null;
    /**
     * 0 hides all selection UI; refreshList restores earlier picks only when this is 1.
     */
    private short selectMode = 0;
    /**
     * When true in select mode, only groups the current user owns or manages can show a select
     * icon; the rest show the cant-select label instead.
     */
    private boolean limitSelect = false;
    private boolean needShowOnlyRead = false;

    public GroupListAdapter2(Context context, ArrayList<Object> gs) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groups = gs;
    }

    public GroupListAdapter2(Context context, ArrayList<Object> gs, short selectMode, boolean limitSelect) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groups = gs;
        this.selectMode = selectMode;
        this.limitSelect = limitSelect;
    }

    /**
     * Returns 1 for unselected and 2 for selected; a null group counts as unselected.
     */
    private short getSelectedState(Group g) {
        if (g == null) {
            return (short) 1;
        }
        return this.selectedGroups.get(g.getSimpleName().hashCode()) == null ? (short) 1 : (short) 2;
    }

    public void deselectAll() {
        this.selectedGroups.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.groups.size();
    }

    public Object getItem(int position) {
        return this.groups.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * Group rows are type 0 and every other entry is type 1; with two view types the list recycles
     * a view only into a row of the same type, so the tag casts in getView hold.
     */
    public int getItemViewType(int position) {
        Object o = getItem(position);
        return o instanceof Group ? 0 : 1;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        TextViewHolder txtHolder = null;
        Object o = getItem(position);
        boolean isGroup = o instanceof Group;
        // A fresh view gets a holder of the matching kind, stored as its tag, so later reuse skips
        // findViewById.
        if (convertView == null) {
            if (isGroup) {
                convertView = this.inflater.inflate(LayoutRes.group_item, null);
                holder = new GroupViewHolder();
                holder.groupName = (TextView) convertView.findViewById(ViewIds.group_name);
                holder.memberNum = (TextView) convertView.findViewById(ViewIds.group_member_num);
                holder.avatarImg = (CircleImageView) convertView.findViewById(ViewIds.group_avatar_img);
                holder.selectIcon = (ImageView) convertView.findViewById(ViewIds.iv_select);
                holder.pureVoiceIcon = (ImageView) convertView.findViewById(ViewIds.iv_pure_voice);
                holder.disableSendIcon = (ImageView) convertView.findViewById(ViewIds.iv_disable_send_msg);
                holder.onlyReadStatus = (TextView) convertView.findViewById(ViewIds.only_read_status);
                holder.cantSelect = (TextView) convertView.findViewById(ViewIds.cant_select);
                convertView.setTag(holder);
            } else {
                convertView = this.inflater.inflate(LayoutRes.txt_item, null);
                txtHolder = new TextViewHolder();
                txtHolder.title = (TextView) convertView.findViewById(ViewIds.tv_title);
                convertView.setTag(txtHolder);
                holder = null;
            }
        } else if (isGroup) {
            holder = (GroupViewHolder) convertView.getTag();
        } else {
            txtHolder = (TextViewHolder) convertView.getTag();
            holder = null;
        }
        if (isGroup) {
            Group g = (Group) o;
            String name = g.getNickName();
            boolean isBan = g.isMemberBanSpeak(AppConfigManager.getInstance().getUsername());
            boolean cantSpeak;
            // The user cannot speak when banned, or when the group lets only the owner talk and
            // the user is neither owner nor manager; e.g. an unbanned ordinary member in an
            // owner-voice-only group gives cantSpeak true.
            if (!isBan && (g.isOwnerOrManager(AppConfigManager.getInstance().getUsername()) || !g.isOnlyOwnerVoice())) {
                cantSpeak = false;
            } else {
                cantSpeak = true;
            }
            // Reset first, because a recycled row may still show the label from another group.
            holder.cantSelect.setVisibility(8);
            holder.groupName.setText(name);
            int textColor = this.context.getResources().getColor(cantSpeak ? ColorRes.lightgray : ColorRes.darkgray);
            holder.groupName.setTextColor(textColor);
            // Groups that hide their member list show no count; otherwise the count is the size of
            // the member map, inserted into the people string.
            if (GroupManager.getInstance().isLimitedByMemberHideProperty(g.getSimpleName())) {
                holder.memberNum.setVisibility(View.GONE);
            } else {
                holder.memberNum.setText(String.format(this.context.getString(StringRes.people), new Object[]{Integer.valueOf(g.getMemberMap().size())}));
                holder.memberNum.setVisibility(View.VISIBLE);
            }
            if (this.selectMode == (short) 0) {
                holder.selectIcon.setVisibility(View.INVISIBLE);
            } else {
                boolean owner = g.isOwnerOrManager(UserManager.getInstance().getUserMe().getName());
                // In select mode the icon is hidden for groups where the user cannot speak, and
                // its image follows the stored selection state.
                if (!this.limitSelect || owner) {
                    holder.selectIcon.setVisibility(cantSpeak ? View.INVISIBLE : View.VISIBLE);
                    short state = getSelectedState(g);
                    if (state == (short) 1) {
                        holder.selectIcon.setImageResource(DrawableRes.ic_user_unselect);
                    } else if (state == (short) 2) {
                        holder.selectIcon.setImageResource(DrawableRes.ic_user_selected);
                    } else {
                        holder.selectIcon.setImageResource(DrawableRes.ic_user_unselect);
                    }
                } else {
                    holder.selectIcon.setVisibility(8);
                    holder.cantSelect.setVisibility(0);
                }
            }
            if (cantSpeak) {
                holder.disableSendIcon.setVisibility(View.VISIBLE);
            } else {
                holder.disableSendIcon.setVisibility(8);
            }
            if (this.longClickListener != null) {
                convertView.setOnLongClickListener(this.longClickListener);
            }
            holder.groupName.setTag(g);
            GlideImageManager.getInstance().displayGroupAvatar(g, holder.avatarImg);
            if (this.clickListener != null) {
                convertView.setOnClickListener(this.clickListener);
            }
            // Rows where the user cannot speak are made unclickable; the voice-only check below
            // runs after this and can turn clickability off again.
            convertView.setClickable(!cantSpeak);
            // Voice-only groups always hide the select icon; in select mode their row also becomes
            // unclickable, whatever cantSpeak set above.
            if (g.isOnlyAudio()) {
                holder.pureVoiceIcon.setVisibility(View.VISIBLE);
                if (this.selectMode != (short) 0) {
                    convertView.setClickable(false);
                }
                holder.selectIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.pureVoiceIcon.setVisibility(8);
            }
            boolean isShowOnlyReadIcon;
            AKSessionBean sb = SessionManager.getInstance().getAKSession(g.getName());
            // With read-only display on, a forced read-only setting shows the marker on every
            // group. Otherwise, or when the feature is missing or closed, the marker follows the
            // session's read status, and no session means no marker.
            if (this.needShowOnlyRead) {
                ReadOnlyInfo readOnlyInfo = AppConfigManager.getInstance().getReadOnlyInfo();
                if (readOnlyInfo == null || !readOnlyInfo.isFunc_open()) {
                    isShowOnlyReadIcon = sb != null ? sb.isReadStatus() : false;
                } else if (readOnlyInfo.isForceUse()) {
                    isShowOnlyReadIcon = true;
                } else {
                    isShowOnlyReadIcon = sb != null ? sb.isReadStatus() : false;
                }
            } else {
                // With read-only display off, the marker is always hidden and only a log line is
                // written.
                im.utils.Log.i("GroupsAdapter", "akSession is null" + " and group is " + g.getName());
                isShowOnlyReadIcon = false;
            }
            holder.onlyReadStatus.setVisibility(!isShowOnlyReadIcon ? View.GONE : View.VISIBLE);
        } else {
            txtHolder.title.setText((String) o);
        }
        return convertView;
    }

    /**
     * Replaces the backing list. In select mode 1 it also creates the selection array if needed
     * and adds every Group from the user manager's selected list, keeping entries already present.
     */
    public void refreshList(ArrayList<Object> gs) {
        this.groups = gs;
        if (this.selectMode == (short) 1) {
            if (this.selectedGroups == null) {
                this.selectedGroups = new SparseArray<>();
            }
            for (Object o : UserManager.getInstance().getSelectedUserList()) {
                if (o instanceof Group) {
                    Group g = (Group) o;
                    this.selectedGroups.put(g.getSimpleName().hashCode(), g);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Selects every Group entry whose member is not banned from speaking. The owner-voice-only
     * rule that getView uses to hide icons is not checked here.
     */
    public void selectAll() {
        for (Object o : this.groups) {
            if (!(o instanceof String)) {
                Group g = (Group) o;
                if (!g.isMemberBanSpeak(AppConfigManager.getInstance().getUsername())) {
                    this.selectedGroups.put(g.getSimpleName().hashCode(), g);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setNeedShowOnlyRead(boolean needShowOnlyRead) {
        this.needShowOnlyRead = needShowOnlyRead;
    }

    public void setOnClickListener(View.OnClickListener oc) {
        this.clickListener = oc;
    }

    public void setOnLongClickListener(View.OnLongClickListener ol) {
        this.longClickListener = ol;
    }

    /**
     * Toggles one group and returns its new state; e.g. an unselected group is put in the array
     * and true is returned, and a second call removes it and returns false.
     */
    public boolean switchSelectedState(Group g) {
        boolean isSelected = false;
        if (g != null) {
            short state = getSelectedState(g);
            if (state == (short) 1) {
                this.selectedGroups.put(g.getSimpleName().hashCode(), g);
            } else {
                this.selectedGroups.remove(g.getSimpleName().hashCode());
            }
            notifyDataSetChanged();
            if (state == (short) 1) {
                isSelected = true;
            }
            return isSelected;
        }
        Log.w("GroupsAdapter", " g is null");
        return false;
    }

    public class TextViewHolder {
        TextView title;
    }

    class GroupViewHolder {
        private TextView groupName;
        private TextView memberNum;
        private CircleImageView avatarImg;
        private ImageView selectIcon;
        private ImageView pureVoiceIcon;
        private ImageView disableSendIcon;
        private TextView onlyReadStatus;
        private TextView cantSelect;
    }
}
