package ak.im.ui.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import ak.im.R;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import im.utils.Log;

/**
 * Opens one burn-after-reading message that is neither an image nor a video: a text is shown, an
 * audio (already downloaded by the caller) is played. The message comes from MessageManager's
 * temporary store under "message.im.key"; "start_mode_key" keeps the window secure (OldActivity).
 */
public class BurnMsgViewActivity extends SimpleScreenActivity {
    private static final String TAG = "BurnMsgViewActivity";
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_burn_msg_view);
        TextView contentView = findViewById(R.id.burn_msg_content);
        ChatMessage message = ImagePreviewActivity.messageOf(getIntent());
        if (message == null) {
            finish();
            return;
        }
        if ("text".equals(message.getType())) {
            contentView.setText(message.getContent());
        } else if ("audio".equals(message.getType()) && message.getAttachment() != null) {
            playAudio(message.getAttachment());
        } else {
            contentView.setText(R.string.screens_unsupported_message);
        }
    }

    private void playAudio(Attachment attachment) {
        try {
            player = new MediaPlayer();
            player.setDataSource(attachment.getSrcUri());
            player.setOnCompletionListener(mp -> finish());
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "play burn audio failed:" + e.getMessage());
            getIBaseActivity().showToast(getString(R.string.screens_unsupported_message));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
