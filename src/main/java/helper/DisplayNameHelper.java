package helper;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;

/** The names the screens show for users and group members, with or without their organisation. */
public class DisplayNameHelper {

    /** Remark, else nickname, else account name; "" for no user. */
    public static String getUserDisplayNameWithoutOrgGroup(User user) {
        return user == null ? "" : user.getDisplayName();
    }

    /** The display name of the user with this account name (the name itself when unknown). */
    public static String getUserDisplayNameWithoutOrgGroup(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        User user = UserManager.getInstance().getUserInfoByName(name);
        return user == null ? name : getUserDisplayNameWithoutOrgGroup(user);
    }

    /** "name(organisation)" with the organisation in grey, or the name alone when the user has none. */
    public static SpannableString getUserDisplayNameWithOrg(User user) {
        if (user == null) {
            return new SpannableString("");
        }
        String name = user.getDisplayName();
        SpannableString text = new SpannableString(withOrg(name, user.getOrgDisplayName()));
        if (text.length() > name.length()) {
            text.setSpan(new ForegroundColorSpan(Color.GRAY), name.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    private static String withOrg(String name, String org) {
        return TextUtils.isEmpty(org) ? name : name + "(" + org + ")";
    }

    /** Remark, else the group nickname, else the member's own name. */
    public static String getGroupUserDisplayNameWithoutOrgGroup(GroupUser member) {
        return member == null ? "" : member.getMainName();
    }

    /** The member {@code name} of group {@code groupSimpleName}; the user's name when not a member. */
    public static String getGroupUserDisplayNameWithoutOrgGroup(String name, String groupSimpleName) {
        Group group = TextUtils.isEmpty(groupSimpleName) ? null : GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
        GroupUser member = group == null || name == null ? null : group.getMemberByName(name);
        return member != null ? getGroupUserDisplayNameWithoutOrgGroup(member) : getUserDisplayNameWithoutOrgGroup(name);
    }

    public static String getGroupUserDisplayNameWithOrg(GroupUser member, Group group) {
        if (member == null) {
            return "";
        }
        return withOrg(getUserDisplayNameWithGroupProhibit(member, group), member.getOrgName());
    }

    /** In a group that forbids member nicknames, the member's own name; else the group name of the member. */
    public static String getUserDisplayNameWithGroupProhibit(GroupUser member, Group group) {
        if (member == null) {
            return "";
        }
        if (group != null && group.isProhibitedNickname() && member.getUser() != null) {
            return member.getUser().getDisplayName();
        }
        return member.getMainName();
    }

    /** The name written across a group's chat background. */
    public static String getWatermarkName(GroupUser member) {
        return getGroupUserDisplayNameWithoutOrgGroup(member);
    }

    public static String getWatermarkName(User user) {
        return getUserDisplayNameWithoutOrgGroup(user);
    }
}
