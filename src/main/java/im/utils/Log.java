/*
 * Every level method funnels into write, which drops messages below the current level, adds any
 * throwable's stack trace, appends the line to the day's file and then prints to logcat. The level
 * is volatile, so setLogLevel takes effect on every thread; toFile is synchronized, serializing
 * appends.
 */
package im.utils;

/**
 * The app's log: writes through android.util.Log and to a file a day under
 * FileUtil.getGlobalLogPath() (what the log upload sends), dropping what is below the set level
 * (android.util.Log priorities: 2 verbose ... 6 error).
 */
public class Log {

    /**
     * Defaults to VERBOSE, the lowest priority the public methods use, so nothing they log is
     * dropped until a level is set.
     */
    private static volatile int logLevel = android.util.Log.VERBOSE;
    /**
     * SimpleDateFormat is not thread-safe; both formatters are used only inside the synchronized
     * toFile.
     */
    private static final java.text.SimpleDateFormat DAY = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
    private static final java.text.SimpleDateFormat TIME = new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US);

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static boolean isLoggable(int priority) {
        // E.g. with level WARN (5), i (4) is dropped and e (6) is kept.
        return priority >= logLevel;
    }

    private static int write(int priority, String tag, String msg, Throwable tr) {
        if (!isLoggable(priority)) {
            return 0;
        }
        // A null message becomes the text "null"; with a throwable, its stack trace follows on new
        // lines.
        String text = msg == null ? "null" : msg;
        if (tr != null) {
            text = text + '\n' + android.util.Log.getStackTraceString(tr);
        }
        toFile(priority, tag, text);
        return android.util.Log.println(priority, tag == null ? "null" : tag, text);
    }

    private static synchronized void toFile(int priority, String tag, String text) {
        java.util.Date now = new java.util.Date();
        // Each call reopens the file in append mode, so all lines of one day accumulate in one
        // file named by that day.
        try (java.io.Writer out = new java.io.FileWriter(FileUtil.getGlobalLogPath() + DAY.format(now) + ".log", true)) {
            // The letter is chosen by priority minus 2, so DEBUG (3) gives index 1, the letter D.
            out.write(TIME.format(now) + " " + "VDIWE".charAt(priority - 2) + "/" + tag + ": " + text + "\n");
        } catch (Exception e) {
            // no folder yet: the Application has not started
        }
    }

    public static int v(String tag, String msg) {
        return write(android.util.Log.VERBOSE, tag, msg, null);
    }

    public static int d(String tag, String msg) {
        return write(android.util.Log.DEBUG, tag, msg, null);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return write(android.util.Log.DEBUG, tag, msg, tr);
    }

    /** Debug output of the app's own tracing. */
    public static int debug(String tag, String msg) {
        return write(android.util.Log.DEBUG, tag, msg, null);
    }

    public static int i(String tag, String msg) {
        return write(android.util.Log.INFO, tag, msg, null);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return write(android.util.Log.INFO, tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return write(android.util.Log.WARN, tag, msg, null);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return write(android.util.Log.WARN, tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return write(android.util.Log.ERROR, tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return write(android.util.Log.ERROR, tag, msg, tr);
    }
}
