/*
 * Checks that a picture chosen on the scan screen opens the group it encodes. A QR bitmap of a
 * JSON groupinfo text naming team is written to a temporary PNG. CaptureActivity is opened with
 * the main-activity scan purpose, and it asks for content. Handing the file back as that request's
 * result starts GroupPreviewActivity for team. Native graphics mode lets the bitmap really be
 * drawn, compressed and decoded.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.ids.AppContextHolder;
import im.utils.QrCodeUtils;

/** Scan: a picture of a group's QR code (as AkeyChatUtils.startQRCodeActivity makes it) opens that group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {

    @Test
    public void aGroupCodeOpensTheGroup() throws Exception {
        File picture = File.createTempFile("group", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the pixels read back are the ones encoded.
            QrCodeUtils.encodeAsBitmapT("{\"type\":\"groupinfo\",\"name\":\"team\"}", null)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent scan = new Intent().putExtra("purpose", "scan_from_main_activity");
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // Initialized after the activity exists and before the result is delivered, which is when
        // the picture gets decoded.
        AppContextHolder.getInstance().init(capture);
        Intent picker = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(capture).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent group = shadowOf(capture).getNextStartedActivity();
        assertEquals(GroupPreviewActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("team", group.getStringExtra("aim_group"));
    }
}
