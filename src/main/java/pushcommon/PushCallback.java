package pushcommon;

import android.content.Context;

import java.util.Map;

/**
 * Receives what the vendor push clients report: the registered token or id, errors, log lines and
 * the messages that arrive or are clicked.
 */
public interface PushCallback {

    void onSuccess(String token);

    void onError(String reason);

    void onLog(String tag, String msg);

    void onNotificationMessageArrived(Context context, String content, Map<String, String> extras);

    void onNotificationMessageClicked(Context context, String content, Map<String, String> extras);

    void onReceiveMessage(String pushType, Map<String, String> data);
}
