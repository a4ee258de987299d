/*
 * Converts sizes between dp, sp and pixels using the display density, and turns strings into
 * booleans, numbers or strings, returning a fallback value instead of throwing. The one-argument
 * size methods read the shared context from AppContextHolder, while the two-argument dip2px takes
 * the caller's context. The sp methods reuse the dp math, so the user's font scale is never
 * applied.
 */
package im.utils;

import android.content.Context;
import android.util.TypedValue;

import app.ids.AppContextHolder;

public class ConvertUtils {

    public static int dip2px(float dpValue) {
        // Passes the holder's context on; if that context is null, the overload below returns the
        // dp value unconverted.
        return dip2px(dpValue, AppContextHolder.get());
    }

    public static int dip2px(float dpValue, Context context) {
        if (context == null) {
            // With no context there is no density to apply, so the dp value is only truncated: 2.7
            // gives 2.
            return (int) dpValue;
        }
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10dp at
        // density 2.75 is 27.5, plus 0.5 is 28.0, giving 28.
        return (int) ((dpValue * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static int dipToPX(Context context, float dpValue) {
        // applyDimension does no rounding, so the cast truncates: 10dp at density 2.75 gives 27
        // here but 28 from dip2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    public static int px2dip(float pxValue) {
        // Unlike dip2px, there is no null check on the holder's context. Rounds half up: 44px at
        // density 3 is 14.67, plus 0.5 is 15.17, giving 15.
        return (int) ((pxValue / AppContextHolder.get().getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static int px2sp(float pxValue) {
        // Treated as dp, so font scale does not change the result.
        return px2dip(pxValue);
    }

    public static int sp2px(float spValue) {
        // Same as dip2px, so a larger system font size does not enlarge the pixel value.
        return dip2px(spValue);
    }

    public static boolean toBoolean(String str) {
        return toBoolean(str, false);
    }

    /**
     * Only "true" or "false" in any case, or exactly "1" or "0", are read. Null, empty or any
     * other text returns defaultValue.
     */
    public static boolean toBoolean(String str, boolean defaultValue) {
        if (TextUtils2.isNullOrEmpty(str)) {
            return defaultValue;
        }
        if ("false".equalsIgnoreCase(str) || "0".equals(str)) {
            return false;
        }
        if ("true".equalsIgnoreCase(str) || "1".equals(str)) {
            return true;
        }
        return defaultValue;
    }

    public static float toFloat(String str) {
        return toFloat(str, 0.0f);
    }

    public static float toFloat(String str, float defaultValue) {
        if (TextUtils2.isNullOrEmpty(str)) {
            return defaultValue;
        }
        try {
            // Float.parseFloat also accepts forms such as "1e3" or "NaN", so these parse instead
            // of falling back.
            return Float.parseFloat(str);
        } catch (NumberFormatException unused) {
            return defaultValue;
        }
    }

    public static int toInt(String str) {
        return toInt(str, 0);
    }

    /**
     * Null, empty or unparsable text, including numbers outside the int range, returns defaultValue
     * instead of throwing.
     */
    public static int toInt(String str, int defaultValue) {
        if (TextUtils2.isNullOrEmpty(str)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException unused) {
            return defaultValue;
        }
    }

    public static long toLong(String str) {
        return toLong(str, 0);
    }

    public static long toLong(String str, long defaultValue) {
        if (TextUtils2.isNullOrEmpty(str)) {
            return defaultValue;
        }
        try {
            // Text outside the long range throws NumberFormatException here and so returns
            // defaultValue.
            return Long.parseLong(str);
        } catch (NumberFormatException unused) {
            return defaultValue;
        }
    }

    public static short toShort(String str) {
        return toShort(str, (short) 0);
    }

    public static short toShort(String str, short defaultValue) {
        if (TextUtils2.isNullOrEmpty(str)) {
            return defaultValue;
        }
        try {
            // Values outside -32768..32767, such as "40000", fail to parse and return
            // defaultValue.
            return Short.parseShort(str);
        } catch (NumberFormatException unused) {
            return defaultValue;
        }
    }

    public static String toString(String str) {
        // Any text that TextUtils2.isNullOrEmpty rejects becomes "", so callers never get null
        // back.
        return TextUtils2.isNullOrEmpty(str) ? "" : str;
    }

    public static String toString(Object obj) {
        // The Object overload uses the same emptiness check before calling toString.
        if (TextUtils2.isNullOrEmpty(obj)) {
            return "";
        }
        return obj.toString();
    }
}
