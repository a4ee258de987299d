package listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ProfileActivity;
import ak.im.ui.activity.UserInfoActivity;
import app.ids.ViewIds;

/**
 * A tap on a member of a group's member list: one's own row opens the profile, another member's
 * the member page within the group. The row's avatar holds the member as its tag.
 */
public class GroupMemberClickListener implements View.OnClickListener {
    private final Activity activity;
    private final String groupName;

    public GroupMemberClickListener(Activity activity, String groupName) {
        this.activity = activity;
        this.groupName = groupName;
    }

    @Override
    public void onClick(View v) {
        View avatar = v.findViewById(ViewIds.avatar_img);
        Object tag = avatar == null ? v.getTag() : avatar.getTag();
        if (!(tag instanceof User)) {
            return;
        }
        User u = (User) tag;
        User me = UserManager.getInstance().getUserMe();
        if (me != null && me.getJID().equals(u.getJID())) {
            activity.startActivity(new Intent(activity, ProfileActivity.class));
            return;
        }
        Intent intent = new Intent(activity, UserInfoActivity.class);
        intent.putExtra("aim_user", u.getJID());
        intent.putExtra("group_mode", 1);
        intent.putExtra("group_name_key", groupName);
        activity.startActivity(intent);
    }
}
