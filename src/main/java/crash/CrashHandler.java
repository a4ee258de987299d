package crash;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ak.application.AKApplication;
import im.utils.Log;

/**
 * The process's handler of uncaught exceptions: it logs the exception, writes it to a file in
 * the app's crash folder, then hands it on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "uncaught exception in " + thread.getName() + ": " + throwable, throwable);
        try {
            File dir = new File(AKApplication.appContext.getFilesDir(), "crash");
            dir.mkdirs();
            String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt";
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, name)))) {
                out.println("thread: " + thread.getName());
                throwable.printStackTrace(out);
            }
        } catch (Exception e) {
            Log.e(TAG, "crash not written: " + e.getMessage());
        }
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
