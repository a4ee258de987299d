package im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Bitmaps written to files. */
public class BitmapFileUtils {

    /** The longer side of a sent picture that is not sent as the original. */
    public static final int MAX_SIDE_PX = 1280;

    public static boolean saveBitmapFile(Bitmap bitmap, String path) {
        return MediaTypeUtils.saveImage(bitmap, path, false);
    }

    /**
     * Writes a smaller copy of the picture at {@code srcPath} to {@code destPath}: its longer side
     * at most MAX_SIDE_PX, then width and height scaled by the two factors.
     */
    public static boolean compress(String srcPath, double widthScale, double heightScale, String destPath) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return false;
        }
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= MAX_SIDE_PX) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, decode);
        if (bitmap == null) {
            return false;
        }
        float fit = Math.min(1f, (float) MAX_SIDE_PX / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int w = Math.max(1, (int) (bitmap.getWidth() * fit * widthScale));
        int h = Math.max(1, (int) (bitmap.getHeight() * fit * heightScale));
        Bitmap scaled = MediaTypeUtils.zoomBitmap(bitmap, w, h);
        return MediaTypeUtils.saveImage(scaled, destPath, false);
    }
}
