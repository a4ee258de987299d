/*
 * Renders each User from the supplied list as a contact row in a ListView, showing nickname, duty
 * or department line, gender icon and avatar (loaded through GlideImageManager). When setMode has
 * set the display mode to 7, each row also shows a selection marker with one of three states. It
 * is forbidden for the logged-in account or any name in selectedNames, selected when UserManager
 * reports the user as selected, and unselected otherwise. getView reuses recycled rows through a
 * ContactViewHolder kept as the view tag. It also stores the row's User on the row view under
 * TAG_KEY's hash code, so code holding only the row view can read the User back.
 */
package ak.im.ui.view;

import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.ViewIds;

import java.util.List;
import java.util.Set;

public class AddressBookAdapter extends BaseAdapter {
    /**
     * The string's hashCode, not the string itself, is the key under which getView stores each
     * row's User; the field is public and non-final, so reassigning it changes the key for rows
     * bound afterwards.
     */
    public static String TAG_KEY = "view_tag_key";
    private Context context;
    private LayoutInflater inflater;
    private User currentUser;
    private List<User> users;
    /**
     * Only the value 7 changes rendering; any other value, including this default 3, gives the
     * plain row with the selection marker hidden.
     */
    private int displayMode = 3;
    /**
     * These two fields are overwritten on every getView call, so they only describe the row
     * currently being bound.
     */
    View convertView = null;
    ContactViewHolder holder = null;
    /**
     * Usernames shown as not selectable in mode 7; null means only the logged-in account is
     * blocked.
     */
    private Set<String> selectedNames;

    public AddressBookAdapter(Context context, List<User> users, Set<String> selectedNames) {
        this.users = users;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.selectedNames = selectedNames;
    }

    /**
     * The logged-in account's own name is checked first, so it is forbidden even when
     * selectedNames is null; for example, a set holding "bob" makes bob's row show the forbidden
     * icon.
     */
    private boolean isForbidden(User u) {
        String username = u.getName();
        if (AppConfigManager.getInstance().getUsername().equals(u.getName())) {
            return true;
        }
        if (selectedNames == null) {
            return false;
        }
        return selectedNames.contains(username);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentUser = getItem(position);
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // child views are looked up once into a holder.
        if (convertView == null) {
            this.convertView = inflater.inflate(LayoutRes.address_book_item, null);
            holder = new ContactViewHolder();
            holder.nicknameText = this.convertView
                    .findViewById(ViewIds.address_book_nickname_txt);
            holder.akeyidText = this.convertView
                    .findViewById(ViewIds.address_book_akeyid_txt);
            holder.akeyidLayout = this.convertView
                    .findViewById(ViewIds.address_book_akeyid_layout);
            holder.remarkText = this.convertView
                    .findViewById(ViewIds.address_book_remark_txt);
            holder.dutyText = this.convertView.findViewById(ViewIds.tv_2);
            holder.remarkLayout = this.convertView
                    .findViewById(ViewIds.address_book_remark_layout);
            holder.avatarView = this.convertView
                    .findViewById(ViewIds.address_book_avatar);
            holder.genderView = this.convertView.findViewById(ViewIds.address_book_gender);
            holder.selectView = this.convertView.findViewById(ViewIds.address_is_select_view);
            this.convertView.setTag(holder);
        } else {
            this.convertView = convertView;
            holder = (ContactViewHolder) convertView.getTag();
        }

        holder.nicknameText.setTag(currentUser);
        String remark = currentUser.getRemark();
        // Both layouts are hidden on every bind, so a recycled row never carries them over as
        // visible.
        holder.akeyidLayout.setVisibility(View.GONE);
        holder.remarkLayout.setVisibility(View.GONE);
        String dutyDepart = currentUser.getDutyDepart();
        // Hiding the duty line when empty stops a recycled row from still showing the previous
        // user's department.
        if (TextUtils.isEmpty(dutyDepart)) {
            holder.dutyText.setVisibility(View.GONE);
        } else {
            holder.dutyText.setVisibility(View.VISIBLE);
            holder.dutyText.setText(dutyDepart);
        }
        String gender = currentUser.getGender();
        // Gender values are compared exactly and case-sensitively; null or any other value hides
        // the icon.
        if ("Female".equals(gender)) {
            holder.genderView.setVisibility(View.VISIBLE);
            holder.genderView.setImageResource(DrawableRes.sex_woman_icon);
        } else if ("Male".equals(gender)) {
            holder.genderView.setVisibility(View.VISIBLE);
            holder.genderView.setImageResource(DrawableRes.sex_man_icon);
        } else {
            holder.genderView.setVisibility(View.GONE);
        }
        // mode 7: multi-selectable contact list
        if (7 == displayMode) {
            holder.selectView.setVisibility(View.VISIBLE);
            // The forbidden state takes precedence, so a forbidden user never shows as selected
            // even if UserManager reports it; the view tag holds a string naming the shown state.
            if (isForbidden(currentUser)) {
                holder.selectView.setImageResource(DrawableRes.ic_user_forbidden);
                holder.selectView.setTag("forbidden");
            } else if (UserManager.getInstance().isUserSelected(currentUser)) {
                holder.selectView.setTag("ic_user_selected");
                holder.selectView.setImageResource(DrawableRes.ic_user_selected);
            } else {
                holder.selectView.setTag("ic_user_unselect");
                holder.selectView.setImageResource(DrawableRes.ic_user_unselect);
            }
            holder.nicknameText.setText(currentUser.getDisplayNickName());
        } else {
            // Outside mode 7 the nickname text includes the group, and the marker is hidden.
            holder.nicknameText.setText(currentUser.getGroupAndNickName());
            holder.selectView.setVisibility(View.GONE);
        }
        // Set on every bind, so a recycled row's stored User always matches what it currently
        // displays.
        this.convertView.setTag(TAG_KEY.hashCode(), currentUser);
        GlideImageManager.getInstance().displayUserAvatar(currentUser, holder.avatarView);
        return this.convertView;
    }

    public void setMode(int displayMode) {
        this.displayMode = displayMode;
    }

    class ContactViewHolder {
        TextView nicknameText;
        TextView akeyidText;
        View akeyidLayout;
        TextView remarkText;
        TextView dutyText;
        View remarkLayout;
        ImageView avatarView;
        ImageView genderView;
        ImageView selectView;
    }
}
