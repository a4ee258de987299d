package codec;

import android.util.Base64;

/** Base64 of protobuf payloads and other bytes: encoded on one line, decoded leniently. */
public class BytesCodec {

    public static String encodeBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return decode(text, Base64.DEFAULT);
    }

    /** {@code flags} as android.util.Base64 takes them. */
    public static byte[] decode(String text, int flags) {
        if (text == null) {
            return null;
        }
        return Base64.decode(text, flags);
    }

    public static byte[] decode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.decode(data, Base64.DEFAULT);
    }
}
