/*
 * Binds User or GroupUser rows to row views; any other object fails the cast to User. The
 * selection is not kept in the adapter but in UserManager's shared selected list: the constructor
 * seeds it, selectAll, deselectAll and updateSelection edit it, and getView reads it. The mode is
 * a bit set: MODE_SELECT drives the check icon and the forbidden state, while MODE_DISPLAY
 * attaches the click listeners. markedNames means forbidden in select mode and banned in display
 * mode. The time map and the read-only and server-id flags are read in getView, so they show on
 * the next redraw after they are set.
 */
package ak.im.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ak.im.module.AKSessionBean;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.ReadOnlyInfo;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.ViewIds;
import im.utils.DateUtils;

/**
 * The user list of the user picker and of a group's member list. Rows are users or group
 * members. In selection mode (flag 2) a row shows its check mark and the marked names can't be
 * picked (the check mark's tag says "forbidden"); in display mode (flag 1) the marked names are
 * the members banned from speaking. Selections live in UserManager's selected list.
 */
public class ContactListAdapter extends BaseAdapter {
    /**
     * Tested with bitwise and, so a mode of 3 would get both the check marks and the click
     * listeners.
     */
    public static final int MODE_DISPLAY = 1;
    public static final int MODE_SELECT = 2;

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Not final because refreshList swaps it, and setSplitGroupOwnerAndManager reorders it in
     * place, which also changes the caller's list.
     */
    private List<Object> items;
    private final int mode;
    private final List<String> markedNames;
    private final Group group;
    private boolean needShowOnlyRead;
    private boolean broadCast;
    /**
     * Keyed by the user name as nameOf returns it; a row with no entry hides its time.
     */
    private HashMap<String, Long> timeMap;
    private View.OnLongClickListener memberLongClickListener;
    private View.OnClickListener onClickListener;

    public ContactListAdapter(Context context, List<Object> items, int mode, List<String> selectedNames,
                              List<String> markedNames, Group group) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.mode = mode;
        this.markedNames = markedNames;
        this.group = group;
        // Each row whose name is in selectedNames goes into UserManager's selected list, so
        // preselected users draw checked; names with no row are ignored.
        if (selectedNames != null) {
            for (Object item : items) {
                if (selectedNames.contains(nameOf(item))) {
                    UserManager.getInstance().addSelectedUserIntoList(item);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the list is refreshed or reordered.
        return position;
    }

    /** Shows a new (re-sorted) list of rows. */
    public void refreshList(List<Object> list) {
        items = list;
        notifyDataSetChanged();
    }

    public void setNeedShowOnlyRead(boolean needShowOnlyRead) {
        this.needShowOnlyRead = needShowOnlyRead;
    }

    public void setBroadCast(boolean broadCast) {
        this.broadCast = broadCast;
    }

    /** The time of each member (by user name), shown on the member's row. */
    public void initTimeMap(HashMap<String, Long> timeMap) {
        this.timeMap = timeMap;
    }

    /** Puts the group's owner first and its managers after it, the rest keeping their order. */
    public void setSplitGroupOwnerAndManager(boolean split) {
        // Does nothing unless split is true and both a group and a list exist.
        if (!split || group == null || items == null) {
            return;
        }
        List<Object> owner = new ArrayList<>();
        List<Object> managers = new ArrayList<>();
        List<Object> others = new ArrayList<>();
        for (Object item : items) {
            String name = nameOf(item);
            // The owner test comes first, so an owner goes to the owner bucket even when
            // isOwnerOrManager also holds for it.
            if (group.isOwner(name)) {
                owner.add(item);
            } else if (group.isOwnerOrManager(name)) {
                managers.add(item);
            } else {
                others.add(item);
            }
        }
        // The same list is refilled, keeping the order within each bucket, e.g. [a, manager m,
        // owner o, b] becomes [o, m, a, b].
        items.clear();
        items.addAll(owner);
        items.addAll(managers);
        items.addAll(others);
        notifyDataSetChanged();
    }

    public void setGroupMemberLongClickListener(View.OnLongClickListener listener) {
        this.memberLongClickListener = listener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    /** Selects every row that may be picked; silent leaves the redraw to the caller. */
    public void selectAll(boolean silent) {
        // In select mode forbidden rows are skipped; in display mode isForbidden is false, so
        // every row is added.
        for (Object item : items) {
            if (!isForbidden(item)) {
                UserManager.getInstance().addSelectedUserIntoList(item);
            }
        }
        // Passing silent as true lets a caller batch several changes before one redraw.
        if (!silent) {
            notifyDataSetChanged();
        }
    }

    public void deselectAll(boolean silent) {
        for (Object item : items) {
            // Removes every row of this list, forbidden ones included; selections of users outside
            // the list stay.
            UserManager.getInstance().removeSelectedUser(item);
        }
        if (!silent) {
            notifyDataSetChanged();
        }
    }

    public void updateSelection(int position, boolean selected) {
        // The position must be within the list, or get throws.
        updateSelection(items.get(position), selected);
    }

    public void updateSelection(Object item, boolean selected) {
        // A null item is ignored; otherwise the list always redraws.
        if (item == null) {
            return;
        }
        if (selected) {
            UserManager.getInstance().addSelectedUserIntoList(item);
        } else {
            UserManager.getInstance().removeSelectedUser(item);
        }
        notifyDataSetChanged();
    }

    /** The first row whose sort letter is the given one, or -1. */
    public int getPositionForSection(char section) {
        // A linear scan comparing first letters case-insensitively, e.g. section 'b' finds a row
        // whose letters start with "B"; rows with empty letters are skipped.
        for (int i = 0; i < getCount(); i++) {
            String letters = sortLettersOf(items.get(i));
            if (!TextUtils.isEmpty(letters) && Character.toUpperCase(letters.charAt(0)) == Character.toUpperCase(section)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // Child views are looked up once per inflated row and kept in its tag for recycled rows.
        if (convertView == null) {
            convertView = inflater.inflate(LayoutRes.recent_chat_list_item, parent, false);
            holder = new RowHolder();
            holder.nameText = convertView.findViewById(ViewIds.contact_name_txt);
            holder.avatarView = convertView.findViewById(ViewIds.contact_avatar_img);
            holder.securityIcon = convertView.findViewById(ViewIds.security_img);
            holder.bannedIcon = convertView.findViewById(ViewIds.iv_disable_send_msg);
            holder.timeText = convertView.findViewById(ViewIds.group_member);
            holder.onlyReadText = convertView.findViewById(ViewIds.only_read_status);
            holder.serverIdText = convertView.findViewById(ViewIds.server_id);
            holder.selectIcon = convertView.findViewById(ViewIds.is_select_img);
            holder.cantSelectText = convertView.findViewById(ViewIds.cant_select);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        Object item = items.get(position);
        // A GroupUser row takes its name text from the GroupUser itself, and any other row from
        // the User.
        User user = item instanceof GroupUser ? ((GroupUser) item).getUser() : (User) item;
        String name = nameOf(item);
        holder.nameText.setText(item instanceof GroupUser ? ((GroupUser) item).getDisplayName() : user.getDisplayName());
        GlideImageManager.getInstance().displayUserAvatar(user, holder.avatarView);
        holder.avatarView.setTag(user);
        // INVISIBLE rather than GONE keeps the icon's space when the user has no binding ID.
        holder.securityIcon.setVisibility(TextUtils.isEmpty(user.getBindingID()) ? View.INVISIBLE : View.VISIBLE);

        // split drops trailing empty parts, so "alice#srv" gives 2 parts and counts as another
        // server, while "alice#" gives 1 and does not.
        boolean otherServer = name.contains("#") && name.split("#").length > 1;
        if (broadCast && otherServer) {
            holder.serverIdText.setVisibility(View.VISIBLE);
            holder.serverIdText.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(user));
        } else {
            holder.serverIdText.setVisibility(View.GONE);
        }

        Long time = timeMap == null ? null : timeMap.get(name);
        if (time != null) {
            holder.timeText.setVisibility(View.VISIBLE);
            // The stored long is handed to DateUtils in its string form.
            holder.timeText.setText(DateUtils.getDisplayTime(context, String.valueOf(time)));
        } else {
            holder.timeText.setVisibility(View.GONE);
        }
        holder.onlyReadText.setVisibility(needShowOnlyRead && isReadOnly(user.getJID()) ? View.VISIBLE : View.GONE);

        // Both branches set every selection-related view, since a recycled row still carries the
        // previous row's state.
        if ((mode & MODE_SELECT) != 0) {
            boolean forbidden = isForbidden(item);
            holder.selectIcon.setVisibility(forbidden ? View.GONE : View.VISIBLE);
            holder.selectIcon.setImageResource(UserManager.getInstance().isUserSelected(item)
                    ? DrawableRes.ic_user_selected : DrawableRes.ic_user_unselect);
            // The tag holds "forbidden" or "normal"; the display branch resets it to "normal".
            holder.selectIcon.setTag(forbidden ? "forbidden" : "normal");
            holder.cantSelectText.setVisibility(forbidden ? View.VISIBLE : View.GONE);
            holder.bannedIcon.setVisibility(View.GONE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            holder.selectIcon.setTag("normal");
            holder.cantSelectText.setVisibility(View.GONE);
            holder.bannedIcon.setVisibility(markedNames != null && markedNames.contains(name) ? View.VISIBLE : View.GONE);
        }
        // mode is final, so a recycled row never keeps listeners from another mode.
        if ((mode & MODE_DISPLAY) != 0) {
            convertView.setOnClickListener(onClickListener);
            convertView.setOnLongClickListener(memberLongClickListener);
        }
        return convertView;
    }

    /** A chat with the user is read-only when forced for everyone or set on its session. */
    private static boolean isReadOnly(String jid) {
        // Empty IDs, the user and the assistant are never read-only; next, a forced global setting
        // makes everyone read-only; otherwise the session's own flag decides.
        if (TextUtils.isEmpty(jid) || UserManager.getInstance().isMeOrAssistant(jid)) {
            return false;
        }
        ReadOnlyInfo info = AppConfigManager.getInstance().getReadOnlyInfo();
        if (info != null && info.isFunc_open() && info.isForceUse()) {
            return true;
        }
        AKSessionBean bean = SessionManager.getInstance().getAKSession(jid);
        return bean != null && bean.isReadStatus();
    }

    private boolean isForbidden(Object item) {
        // Only select mode forbids, e.g. a marked name in display mode is not forbidden and
        // selectAll picks it.
        return (mode & MODE_SELECT) != 0 && markedNames != null && markedNames.contains(nameOf(item));
    }

    private static String nameOf(Object item) {
        // Anything that is not a GroupUser is cast to User.
        return item instanceof GroupUser ? ((GroupUser) item).getName() : ((User) item).getName();
    }

    private static String sortLettersOf(Object item) {
        return item instanceof GroupUser ? ((GroupUser) item).getSortLetters() : ((User) item).getSortLetters();
    }

    private static class RowHolder {
        TextView nameText;
        ImageView avatarView;
        ImageView securityIcon;
        ImageView bannedIcon;
        TextView timeText;
        TextView onlyReadText;
        TextView serverIdText;
        ImageView selectIcon;
        TextView cantSelectText;
    }
}
