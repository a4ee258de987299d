package ak.im.ui.activity;

import ak.im.R;
import ak.im.module.EnterpriseInfo;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.settings.SettingsActivity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * The "mine" tab of the main screen: the user's avatar, name, id and enterprise, with entries
 * to the invitations from other boxes (shown once some arrived), the invite code (as the user's
 * role allows) and the settings. The views are built in code.
 */
public class MineFragment extends BaseFragment {
    private ImageView avatarImage;
    private TextView nameText;
    private TextView idText;
    private TextView enterpriseText;
    private TextView otherBoxText;
    private TextView inviteCodeText;

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private TextView entry(LinearLayout parent, CharSequence text, View.OnClickListener click) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(Color.BLACK);
        tv.setPadding(dp(16), dp(14), dp(16), dp(14));
        tv.setOnClickListener(click);
        parent.addView(tv);
        return tv;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(root);
        LinearLayout head = new LinearLayout(getContext());
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(16), dp(24), dp(16), dp(24));
        avatarImage = new ImageView(getContext());
        head.addView(avatarImage, new LinearLayout.LayoutParams(dp(64), dp(64)));
        LinearLayout names = new LinearLayout(getContext());
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(dp(16), 0, 0, 0);
        nameText = new TextView(getContext());
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        nameText.setTextColor(Color.BLACK);
        idText = new TextView(getContext());
        enterpriseText = new TextView(getContext());
        names.addView(nameText);
        names.addView(idText);
        names.addView(enterpriseText);
        head.addView(names);
        root.addView(head);
        otherBoxText = entry(root, getString(R.string.box_add_1), v -> startActivity(new Intent(getActivity(), DealAddBoxActivity.class)));
        otherBoxText.setVisibility(View.GONE);
        inviteCodeText = entry(root, getString(R.string.share_invite_code), v -> startActivity(new Intent(getActivity(), InviteCodeActivity.class)));
        entry(root, getString(R.string.settings), v -> startActivity(new Intent(getActivity(), SettingsActivity.class)));
        refreshMyInfoView();
        return scroll;
    }

    /**
     * Fills the head from the signed-in user (or the one stored for the configured name when the
     * session has none yet) and applies the role's invite-code permission.
     */
    public void refreshMyInfoView() {
        if (nameText == null) return;
        User me = UserManager.getInstance().getUserMe();
        if (me == null) me = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
        if (me == null) return;
        nameText.setText(me.getDisplayName());
        idText.setText(me.getAkeyId());
        GlideImageManager.getInstance().displayUserAvatar(me, avatarImage);
        EnterpriseInfo ei = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
        enterpriseText.setText(ei != null ? ei.enterpriseName : "");
        onRoleChangedEvent();
    }

    /**
     * Shows the entry to the pending invitations from other boxes.
     */
    public void showReqFromOtherBox() {
        if (otherBoxText != null) otherBoxText.setVisibility(View.VISIBLE);
    }

    /**
     * Without a role the invite code stays available; with one it follows the role's permission.
     */
    public void onRoleChangedEvent() {
        if (inviteCodeText == null) return;
        User me = UserManager.getInstance().getUserMe();
        Role r = me == null ? null : RoleManager.getInstance().getRoleByIdFromDam(me.getUser_role_id());
        inviteCodeText.setEnabled(r == null || r.isShare_invitation_code());
        inviteCodeText.setTextColor(inviteCodeText.isEnabled() ? Color.BLACK : Color.GRAY);
    }
}
