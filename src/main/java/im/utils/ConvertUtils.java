package im.utils;

import android.content.Context;
import android.util.TypedValue;

import app.ids.AppContextHolder;

public class ConvertUtils {

    public static int dip2px(float f) {
        return dip2px(f, AppContextHolder.get());
    }

    /**
     * Adds 0.5 before truncating so positive results round to the nearest pixel: 10.3 dp at
     * density 3.0 gives 30.9 + 0.5 = 31.4, so 31. A null context returns the dp value unscaled.
     */
    public static int dip2px(float f, Context context) {
        if (context == null) {
            return (int) f;
        }
        return (int) ((f * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Truncates without the 0.5 rounding, so 10.3 dp at density 3.0 gives 30, not 31. The context
     * must not be null.
     */
    public static int dipToPX(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    public static int px2dip(float f) {
        return (int) ((f / AppContextHolder.get().getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Uses the dp density, so the user's font scale is not applied. The same holds for sp2px.
     */
    public static int px2sp(float f) {
        return px2dip(f);
    }

    public static int sp2px(float f) {
        return dip2px(f);
    }

    public static boolean toBoolean(String str) {
        return toBoolean(str, false);
    }

    /**
     * Only "true" or "false" in any case, or exactly "1" or "0", are read. Null, empty or any
     * other text returns z.
     */
    public static boolean toBoolean(String str, boolean z) {
        if (TextUtils2.isNullOrEmpty(str)) {
            return z;
        }
        if ("false".equalsIgnoreCase(str) || "0".equals(str)) {
            return false;
        }
        if ("true".equalsIgnoreCase(str) || "1".equals(str)) {
            return true;
        }
        return z;
    }

    public static float toFloat(String str) {
        return toFloat(str, 0.0f);
    }

    public static float toFloat(String str, float f) {
        if (TextUtils2.isNullOrEmpty(str)) {
            return f;
        }
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException unused) {
            return f;
        }
    }

    public static int toInt(String str) {
        return toInt(str, 0);
    }

    /**
     * Null, empty or unparsable text, including numbers outside the int range, returns i instead
     * of throwing.
     */
    public static int toInt(String str, int i) {
        if (TextUtils2.isNullOrEmpty(str)) {
            return i;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException unused) {
            return i;
        }
    }

    public static long toLong(String str) {
        return toLong(str, 0);
    }

    public static long toLong(String str, long j) {
        if (TextUtils2.isNullOrEmpty(str)) {
            return j;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException unused) {
            return j;
        }
    }

    public static short toShort(String str) {
        return toShort(str, (short) 0);
    }

    public static short toShort(String str, short s) {
        if (TextUtils2.isNullOrEmpty(str)) {
            return s;
        }
        try {
            return Short.parseShort(str);
        } catch (NumberFormatException unused) {
            return s;
        }
    }

    public static String toString(String str) {
        return TextUtils2.isNullOrEmpty(str) ? "" : str;
    }

    public static String toString(Object obj) {
        if (TextUtils2.isNullOrEmpty(obj)) {
            return "";
        }
        return obj.toString();
    }
}
