package im.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

    /** The bitmap scaled to width x height (the emoticon sizes). */
    public static Bitmap compressBySize(Bitmap bitmap, int width, int height) {
        return MediaTypeUtils.zoomBitmap(bitmap, width, height);
    }
}
