/*
 * Shows a short toast from any thread, posting it to the main looper when called elsewhere; a null
 * context or text shows nothing.
 */
package toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toasts, shown on the main thread from any thread. */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        if (context == null || text == null) {
            return;
        }
        // Prefers the application context, so a posted toast holds no activity.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show());
        }
    }
}
