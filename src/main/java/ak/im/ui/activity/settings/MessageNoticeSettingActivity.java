/*
 * Builds the screen in code as a back view above one row that holds a label and a switch for the
 * notice sound. The switch starts from the value stored on the account. Each change by the user
 * then starts a SetMessageNoticeSoundTask with the current user's JID, "on" or "off", and the
 * switch itself.
 */
package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.SwipeBackActivity;
import ak.view.AKSwitchBtn;
import app.ids.ViewIds;
import app.task.SetMessageNoticeSoundTask;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Message notice settings: whether a new message notice plays a sound. Switching sends the new
 * value to the server (SetMessageNoticeSoundTask), which puts the switch back when that fails.
 * The views are built in code.
 */
public class MessageNoticeSettingActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 16 dp to pixels for this screen's density, truncated by the cast; at density
        // 2.0 that is 32 px, used on all four sides of the back view and the row.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView back = new TextView(this);
        back.setId(ViewIds.tv_title_back);
        back.setPadding(pad, pad, pad, pad);
        back.setOnClickListener(v -> finish());
        root.addView(back);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        TextView label = new TextView(this);
        label.setText(R.string.message_notice_voice);
        // Width 0 with weight 1 gives the label all the row width the switch leaves, so the switch
        // sits at the right end.
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        AKSwitchBtn voiceSwitch = new AKSwitchBtn(this);
        voiceSwitch.setId(ViewIds.message_notice_voice_btn);
        row.addView(voiceSwitch);
        root.addView(row);
        setContentView(root);

        // Runs after setContentView, so the back view with its id is already part of the content.
        getIBaseActivity().setBackText(R.string.back);
        // The stored value is applied before the listener is attached below, so showing it never
        // starts a task.
        voiceSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
        // Each change starts its own task, reading the user's JID anew every time.
        voiceSwitch.setOnCheckedChangeListener((button, checked) ->
                new SetMessageNoticeSoundTask(UserManager.getInstance().getUserMe().getJID(),
                        checked ? "on" : "off", voiceSwitch).execute());
    }
}
