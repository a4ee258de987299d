package ak.im.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import ak.im.R;
import ak.im.sdk.manager.UserManager;
import app.event.IdEvent;
import codec.Base64Codec;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.QrCodeUtils;

/**
 * The code scanner (AkeyChatUtils.startQRCodeScanActivity, with a "purpose"). This host has no
 * camera: the code is read from a picture chosen through the system picker. From the main screen
 * the app's own codes (AkeyChatUtils.startQRCodeActivity: type, name, id) open the server choice, a
 * user's profile, a group (its details, or its preview for one not in it) or a channel, and an
 * invite link (InviteCodeActivity) the profile of the user its shareinfo names; from the server
 * choice a server code goes back to it as an IdEvent. Any other code shows as
 * AkeyChatUtils.recogniseQRCode shows it.
 */
public class CaptureActivity extends SimpleScreenActivity {
    private static final int PICK_PICTURE = 1;
    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_simple_info, R.string.lb_scan);
        infoText = findViewById(R.id.simple_info_text);
        Button pick = findViewById(R.id.simple_info_action);
        pick.setText(R.string.utils_from_album);
        pick.setVisibility(View.VISIBLE);
        pick.setOnClickListener(v -> pickPicture());
        if (savedInstanceState == null) pickPicture();
    }

    private void pickPicture() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        String text = QrCodeUtils.decode(FileUtil.readBitmapFromLocalFile(data.getData()));
        if (text == null) {
            infoText.setText(R.string.utils_no_code);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("result", text));
        handle(text);
    }

    private void handle(String text) {
        boolean fromMain = "scan_from_main_activity".equals(getIntent().getStringExtra("purpose"));
        JSONObject code = null;
        try {
            code = text.startsWith("{") ? JSONObject.parseObject(text) : null;
        } catch (Exception e) {
            Log.w("CaptureActivity", "not a code of the app: " + text);
        }
        String type = code == null ? null : code.getString("type");
        String name = code == null ? null : code.getString("name");
        String inviter = fromMain ? invitingUser(text) : null;
        if ("server".equals(type) && fromMain) {
            startActivity(new Intent(this, ChooseEnterpriseActivity.class).putExtra("ak-data", name));
        } else if ("server".equals(type)) {
            EventBusUtils.sendEvent(new IdEvent(name));
        } else if (fromMain && "userinfo".equals(type)) {
            AkeyChatUtils.startUserInfoActivity(this, UserManager.getJidByName(name));
        } else if (fromMain && "groupinfo".equals(type)) {
            AkeyChatUtils.startGroupInfoOrGroupPreviewActivity(this, name);
        } else if (fromMain && "channelinfo".equals(type)) {
            AkeyChatUtils.startChannelInfoActivity(this, name);
        } else if (inviter != null) {
            AkeyChatUtils.startUserInfoActivity(this, inviter);
        } else {
            infoText.setText(text);
            AkeyChatUtils.recogniseQRCode(text, getIBaseActivity(), this);
            return;
        }
        finish();
    }

    /** The jid of the user whose invite link (InviteCodeActivity.buildShareContent) this is, else null. */
    private static String invitingUser(String text) {
        if (!text.startsWith("http")) return null;
        String share = Uri.parse(text).getQueryParameter("shareinfo");
        if (share == null) return null;
        try {
            // the link carries the Base64 as it is, so a '+' of it reads as a space
            String user = Akeychat.QRCodeShareInfo.parseFrom(Base64Codec.decode(share.replace(' ', '+'))).getShareuser();
            return user.isEmpty() ? null : user;
        } catch (Exception e) {
            Log.w("CaptureActivity", "no share info in " + text);
            return null;
        }
    }
}
