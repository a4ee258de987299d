package ak.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ak.im.R;

/**
 * Shows an image enlarged, such as a user's avatar (UserInfoActivity passes its address under
 * "image_uri"). A tap closes it.
 */
public class ImageActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_image_preview);
        String uri = getIntent().getStringExtra("image_uri");
        // AkeyChatUtils opens a local file under "image_path" and a web address under "image_url".
        if (TextUtils.isEmpty(uri)) uri = getIntent().getStringExtra("image_path");
        if (TextUtils.isEmpty(uri)) uri = getIntent().getStringExtra("image_url");
        if (TextUtils.isEmpty(uri)) {
            finish();
            return;
        }
        ImageView imageView = findViewById(R.id.preview_image);
        imageView.setOnClickListener(v -> finish());
        Glide.with(this).load(uri).into(imageView);
    }
}
