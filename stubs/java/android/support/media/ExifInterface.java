/*
 * Stand-in for the support library's ExifInterface (com.android.support:exifinterface, which Maven
 * Central does not serve). subsampling-scale-image-view reads an image's orientation with it; this
 * hands the reading on to AndroidX's ExifInterface.
 */
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    private final androidx.exifinterface.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new androidx.exifinterface.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
