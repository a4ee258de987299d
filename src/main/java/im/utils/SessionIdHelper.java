package im.utils;

/** The id of a chat session between two names, the same from either side. */
public class SessionIdHelper {

    /** The two names (any "@domain" dropped) in order, joined by "_". */
    public static String getSessionIdByName(String with, String me) {
        String a = bare(with);
        String b = bare(me);
        return a.compareTo(b) <= 0 ? a + "_" + b : b + "_" + a;
    }

    private static String bare(String name) {
        if (name == null) {
            return "";
        }
        int at = name.indexOf('@');
        return at >= 0 ? name.substring(0, at) : name;
    }
}
