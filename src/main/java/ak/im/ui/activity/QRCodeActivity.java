package ak.im.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ak.im.R;
import app.rx.RxObserver;
import im.utils.QrCodeUtils;

/**
 * The QR code of a server, user, group or channel (AkeyChatUtils.startQRCodeActivity: "purpose"
 * is the kind, "name" the name, "id" the public id when there is one): it encodes the id, else
 * the name.
 */
public class QRCodeActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_qr_code);
        String name = getIntent().getStringExtra("name");
        String id = getIntent().getStringExtra("id");
        ((TextView) findViewById(R.id.qr_code_name)).setText(name);
        String content = TextUtils.isEmpty(id) ? name : id;
        if (TextUtils.isEmpty(content)) return;
        final ImageView imageView = findViewById(R.id.qr_code_image);
        QrCodeUtils.getQRCode(content).subscribe(new RxObserver<Bitmap>() {
            @Override
            public void onNext(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        });
    }
}
