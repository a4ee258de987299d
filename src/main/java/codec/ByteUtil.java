package codec;

import android.content.Context;
import android.text.Spannable;
import android.widget.TextView;

import java.util.Locale;

/** Byte and small text helpers. */
public class ByteUtil {

    /**
     * Each byte as eight binary digits, most significant bit first; with {@code separated} the
     * bytes are parted by a space.
     */
    public static String bytesToBinaryString(byte[] bytes, boolean separated) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 9);
        for (int i = 0; i < bytes.length; i++) {
            if (separated && i > 0) {
                sb.append(' ');
            }
            for (int bit = 7; bit >= 0; bit--) {
                sb.append(((bytes[i] >> bit) & 1) == 1 ? '1' : '0');
            }
        }
        return sb.toString();
    }

    /** The device language in the form the app sends and keeps (AppConfigManager.getLanguage): "zh-CN" for Chinese, else "en". */
    public static String getLanguage() {
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? "zh-CN" : "en";
    }

    /**
     * Prepares a name that may hold emoji for drawing in {@code target}: the platform's emoji font
     * draws the characters, so the text is kept as it is.
     */
    public static void handleEmoji(Context context, Spannable text, TextView target) {
    }
}
