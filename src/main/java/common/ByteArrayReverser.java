package common;

/** Byte order and empty-string helpers. */
public class ByteArrayReverser {

    public static String getEmptyString() {
        return "";
    }

    /** A new array holding the bytes in reverse order. */
    public static byte[] revertByteArray(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = data[data.length - 1 - i];
        }
        return out;
    }
}
