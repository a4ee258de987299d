package ak.im.ui.activity;

import android.os.Bundle;
import android.view.Window;

import ak.im.R;
import im.utils.AkeyChatUtils;

/**
 * Settings of a one-to-one chat with "aim_user" (its jid), which the chat's attachment entry opens
 * in security mode: the peer's profile and the files of the chat.
 */
public class SingleChatSettingActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_single_chat_setting);
        final String with = getIntent().getStringExtra("aim_user");
        findViewById(R.id.single_chat_user).setOnClickListener(v -> AkeyChatUtils.startUserInfoActivity(this, with));
        findViewById(R.id.single_chat_files).setOnClickListener(v ->
                AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(), "single_ak_cloud_manage", with, 0L, false));
    }
}
