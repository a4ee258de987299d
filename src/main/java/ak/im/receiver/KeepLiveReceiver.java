package ak.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.utils.AkeyChatUtils;

/**
 * Fired by the keep-alive alarm while the app is in the background: (re)starts the core service,
 * which brings a dropped connection back.
 */
public class KeepLiveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AkeyChatUtils.startAKCoreService(context);
    }
}
