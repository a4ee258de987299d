package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;

/**
 * Preview of a no-shot (screenshot-proof) image before it is broadcast. The message comes from
 * MessageManager's temporary store under "message.im.key"; Send returns RESULT_OK with it under
 * "no_shot_type_key" (NewBroadcastActivity, request 45), back returns nothing.
 */
public class NoShotPreviewActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_image_preview);
        final ChatMessage message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
        if (message == null || message.getAttachment() == null) {
            finish();
            return;
        }
        ImageView imageView = findViewById(R.id.preview_image);
        Glide.with(this).load(message.getAttachment().getOriginUri()).into(imageView);
        View send = findViewById(R.id.preview_send);
        send.setVisibility(View.VISIBLE);
        send.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("no_shot_type_key", message);
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
