package ak.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.utils.Log;

/**
 * Names the extra that carries the UnStableCallInfo of an unstable-chat status broadcast. Both
 * keys name the same extra: the sender writes EXTRA_CALL_INFO, the screens read either.
 */
public class UnStableChatStatusReceiver extends BroadcastReceiver {

    public static final String EXTRA_CALL_INFO = "unstable_call_info";

    public static final String KEY_UNSTABLE_INFO = EXTRA_CALL_INFO;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("UnStableChatStatusReceiver", "status " + intent.getAction());
    }
}
