/*
 * Computes MD5 digests of strings, hashed as UTF-8, or of file contents, and renders them through
 * a shared nibble lookup table. Both public digest methods return null, rather than throwing, for
 * null or unreadable input.
 */
package app.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests as lower-case hex. */
public class Md5Util {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two chars, high nibble first. For example byte 0xA5 (-91) gives "a5": the
     * shift yields -6, and & 0xf turns that into 10 ('a'), clearing the sign bits that >> copies
     * from a negative byte.
     */
    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /**
     * Every Java platform must support MD5, so the checked exception is rewrapped as unchecked.
     * Each call returns a new instance, so callers never share digest state.
     */
    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MD5 of the UTF-8 bytes of {@code text}; null gives null. */
    public static String MD5Encode(String text) {
        if (text == null) {
            return null;
        }
        return toHex(md5().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The MD5 of a file's content, or null when it can't be read. */
    public static String calculateMD5(File file) {
        // Directories and missing paths also return null, before any stream is opened.
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest digest = md5();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            // Reads in 8 KiB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        } catch (IOException e) {
            im.utils.Log.w("Md5Util", "can't read " + file + ": " + e.getMessage());
            return null;
        }
        return toHex(digest.digest());
    }
}
