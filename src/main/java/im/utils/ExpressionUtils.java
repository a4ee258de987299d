package im.utils;

import android.content.Context;
import android.text.SpannableString;

/**
 * Message text with its emoji for display. Emoji are Unicode characters that the platform's
 * emoji font draws at the text's size, so the text keeps them as they are.
 */
public class ExpressionUtils {

    /** Loads the emoji set: the platform's emoji font needs nothing loaded. */
    public static void initAKEmotionData() {
    }

    /** The text to show, its emoji drawn at {@code sizeDp}. */
    public static SpannableString getExpressionString(Context context, String text, int sizeDp) {
        return new SpannableString(text == null ? "" : text);
    }

    /** The same, for the part of the text from {@code start} on. */
    public static SpannableString getExpressionString(Context context, String text, int start, int sizeDp) {
        String s = text == null ? "" : text;
        return getExpressionString(context, start > 0 ? s.substring(Math.min(start, s.length())) : s, sizeDp);
    }

    /** The length of a text as the send limits count it: an emoji is one character. */
    public static int calculateStringCount(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length());
    }
}
