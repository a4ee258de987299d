package ak.im.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

import ak.im.R;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import res.StringRes;

/**
 * Plays one video message. Callers put the message in MessageManager's temporary store and pass
 * its unique id under "message.im.key" (burn messages add the "burn_message_*" tags). A video
 * without its file on this device is refused with a toast.
 */
public class VideoPreviewActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_video_preview);
        ChatMessage message = ImagePreviewActivity.messageOf(getIntent());
        Attachment attachment = message == null ? null : message.getAttachment();
        String path = attachment == null ? null : attachment.getSrcUri();
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            getIBaseActivity().showToast(getString(StringRes.broken_media_video_file));
            finish();
            return;
        }
        VideoView videoView = findViewById(R.id.preview_video);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.fromFile(new File(path)));
        videoView.setOnCompletionListener(mp -> finish());
        videoView.start();
    }
}
