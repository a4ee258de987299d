package im.utils;

/** Emptiness of texts and values. */
public class TextUtils2 {

    /** Null, or a text of length 0. */
    public static boolean isNullOrEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** Null, or a value whose text form is empty. */
    public static boolean isNullOrEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }
}
