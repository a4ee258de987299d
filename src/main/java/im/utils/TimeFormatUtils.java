package im.utils;

/** Times shown in login-lock notices. */
public class TimeFormatUtils {

    /** A time in ms as "yyyy-MM-dd HH:mm:ss" (local time). */
    public static String longToString(long time) {
        return DateUtils.getDate(time, "yyyy-MM-dd HH:mm:ss");
    }
}
