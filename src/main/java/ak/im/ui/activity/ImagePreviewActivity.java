package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

import ak.im.R;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import im.utils.Log;

/**
 * Shows one image message, full screen. The chat screens put the message in MessageManager's
 * temporary store and pass its unique id under "message.im.key"; burn messages add the
 * "burn_message_*" tags and "start_mode_key" (secure window, see OldActivity). A tap closes it.
 */
public class ImagePreviewActivity extends SimpleScreenActivity {
    private static final String TAG = "ImagePreviewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_image_preview);
        ImageView imageView = findViewById(R.id.preview_image);
        imageView.setOnClickListener(v -> finish());
        ChatMessage message = messageOf(getIntent());
        String path = imagePathOf(message);
        if (path == null) {
            Log.w(TAG, "no image for " + getIntent().getStringExtra("message.im.key"));
            getIBaseActivity().showToast(getString(R.string.screens_unsupported_message));
            finish();
            return;
        }
        Glide.with(this).load(path).into(imageView);
    }

    /**
     * The message a viewer was started for: the chat screens put it in MessageManager's temporary
     * store and pass its unique id under "message.im.key"; AkeyChatUtils passes the message itself.
     */
    static ChatMessage messageOf(Intent intent) {
        Object extra = intent.getExtras() == null ? null : intent.getExtras().get("message.im.key");
        if (extra instanceof ChatMessage) return (ChatMessage) extra;
        return extra instanceof String ? MessageManager.getTmpMsg((String) extra) : null;
    }

    /** The downloaded file, else the thumbnail, else the remote address; null without an attachment. */
    static String imagePathOf(ChatMessage message) {
        if (message == null) return null;
        Attachment attachment = message.getAttachment();
        if (attachment == null) return null;
        if (!TextUtils.isEmpty(attachment.getSrcUri()) && new File(attachment.getSrcUri()).exists()) {
            return attachment.getSrcUri();
        }
        if (!TextUtils.isEmpty(attachment.getThumbUri()) && new File(attachment.getThumbUri()).exists()) {
            return attachment.getThumbUri();
        }
        if (!TextUtils.isEmpty(attachment.getOriginUri())) return attachment.getOriginUri();
        return null;
    }
}
