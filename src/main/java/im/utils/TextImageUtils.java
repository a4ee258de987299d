package im.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;

/** Draws a short text (a broadcast's number) into a picture. */
public class TextImageUtils {

    /** Renders {@code text} black on white into a PNG in the app's cache; returns its path, or null. */
    public String makeText2ImageV2(String text, String name, Context context) {
        String content = text == null ? "" : text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64f);
        Rect bounds = new Rect();
        paint.getTextBounds(content, 0, content.length(), bounds);
        int pad = 32;
        int w = Math.max(1, bounds.width() + 2 * pad);
        int h = Math.max(1, bounds.height() + 2 * pad);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(content, pad - bounds.left, pad - bounds.top, paint);
        File out = new File(context.getCacheDir(), name + "_" + System.currentTimeMillis() + ".png");
        return MediaTypeUtils.saveImage(bitmap, out.getAbsolutePath(), true) ? out.getAbsolutePath() : null;
    }
}
