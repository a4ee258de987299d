/*
 * Keeps a VoIP call visible as a foreground service. Creating the service posts the call
 * notification and promotes the service to the foreground. An intent with the action
 * stop_fg_service leaves the foreground and stops the service, and destroying it clears the
 * notification by the same id.
 */
package ak.im.service;

import ak.im.sdk.manager.NoticeManager;
import im.utils.Log;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import ids.StringRes;

public class VoipFgService extends Service {
    private Notification notification = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w("VoipFgService","create notification service");
        // The id 10 goes both to startForeground and to the notice manager, and onDestroy clears
        // by 10, so all three values must stay equal.
        startForeground(10, notification = NoticeManager.getInstance().dispatchVoipCallNotify(this,getString(StringRes.notice_voice_call),10));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("VoipFgService","destroy notification service");
        NoticeManager.getInstance().clearVoipCallNotify(10);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        //if intent is null, stop this service
        if (intent == null) {
            Log.i("VoipFgService","intent is null, stop the service");
            stopSelf();
        }else {
            if ("stop_fg_service".equals(intent.getAction())) {
                Log.w("VoipFgService", "onStartCommand -> STOP");
                stopForeground(true);
                stopSelf();
            } else {
                Log.w("VoipFgService", "onStartCommand -> START");
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
