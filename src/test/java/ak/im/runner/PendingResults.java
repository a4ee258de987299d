package ak.im.runner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's part of {@code Activity.createPendingResult}: Robolectric has no activity manager to
 * make its sender (it returns null); here the pending result, once sent with a result code, reaches
 * the activity's onActivityResult on the main thread, as on a phone.
 */
public class PendingResults {
    /** Each pending result by its address: the activity, its request code and data. */
    private static final Map<String, Object[]> RESULTS = new ConcurrentHashMap<>();

    @Implements(Activity.class)
    public static class ActivityShadow extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            String key = "pending-result://" + System.identityHashCode(activity) + "/" + requestCode;
            RESULTS.put(key, new Object[] {activity, requestCode, data});
            return PendingIntent.getBroadcast(activity, requestCode, new Intent(key, Uri.parse(key)),
                    (flags & ~PendingIntent.FLAG_MUTABLE) | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    @Implements(PendingIntent.class)
    public static class PendingIntentShadow extends ShadowPendingIntent {
        @Override
        @Implementation
        protected void send(Context context, int code, Intent intent, PendingIntent.OnFinished onFinished, Handler handler,
                            String requiredPermission, Bundle options) throws PendingIntent.CanceledException {
            Intent saved = getSavedIntent();
            Object[] result = saved == null || saved.getData() == null ? null : RESULTS.get(saved.getData().toString());
            if (result == null) {
                super.send(context, code, intent, onFinished, handler, requiredPermission, options);
                return;
            }
            Intent data = new Intent((Intent) result[2]);
            if (intent != null) {
                data.fillIn(intent, 0);
            }
            new Handler(Looper.getMainLooper()).post(() -> Shadow.<ShadowActivity>extract(result[0])
                    .internalCallDispatchActivityResult(null, (Integer) result[1], code, data));
        }
    }
}
