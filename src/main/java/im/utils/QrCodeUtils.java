/*
 * Makes QR code pictures of text and reads a code back out of a picture. getQRCode wraps
 * encodeAsBitmapT in an Observable, running it on the io scheduler and delivering the result on
 * the main thread. encodeAsBitmapT paints the zxing module matrix into a black-and-white bitmap
 * and can lay a logo over its centre. decode sends a bitmap's pixels through zxing's
 * MultiFormatReader.
 */
package im.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** QR codes of share and invite links, and the reading of one in a picture. */
public class QrCodeUtils {

    public static final int SIZE_PX = 500;

    /** The QR code of {@code content}, made off the main thread. */
    public static Observable<Bitmap> getQRCode(String content) {
        // A null from encodeAsBitmapT (empty content or an encoding failure) is turned into an
        // exception, so subscribers get onError rather than a null item.
        return Observable.fromCallable(() -> {
            Bitmap bitmap = encodeAsBitmapT(content, null);
            if (bitmap == null) {
                throw new IllegalArgumentException("can't encode " + content);
            }
            return bitmap;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** The QR code of {@code content}, with {@code logo} in its middle when given; null when it can't be made. */
    public static Bitmap encodeAsBitmapT(String content, Bitmap logo) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The quiet zone is one module wide, smaller than the standard four, which leaves more of
        // the 500 px for the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        // A logo hides part of the code, so level H is used; it recovers about 30% damage, against
        // about 15% for M.
        hints.put(EncodeHintType.ERROR_CORRECTION, logo != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE_PX, SIZE_PX, hints);
        } catch (WriterException e) {
            Log.w("QrCodeUtils", "encode failed: " + e.getMessage());
            return null;
        }
        // The size is read back from the matrix, not taken from SIZE_PX, because zxing can return
        // a matrix larger than the size requested.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        if (logo != null) {
            // A bitmap created from a pixel array is immutable, so a Canvas needs this mutable
            // copy to draw on.
            Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // The logo is a centred square one fifth of the width. At 500 px that is a 100 px
            // side, with dst running from (200,200) to (300,300).
            int side = w / 5;
            Rect dst = new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
            new Canvas(out).drawBitmap(logo, null, dst, null);
            return out;
        }
        return bitmap;
    }

    /** The text of the code in {@code bitmap}, or null when it holds none. */
    public static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
