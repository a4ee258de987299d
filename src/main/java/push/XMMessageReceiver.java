/*
 * Handles Xiaomi push SDK results and messages. onCommandResult dispatches on the command name. A
 * successful register reports the id through onSuccess; a failed one reports onError only when
 * this device's push type is Xiaomi. Alias, topic and accept-time commands record their arguments
 * in fields and log them. Notification arrival and click forward the message text and extras.
 * onReceiveMessage only records content, topic or alias.
 */
package push;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XMMessageReceiver extends PushMessageReceiver {
    private static String TAG = "XMMessageReceiver";
    /**
     * These fields keep the latest values this receiver instance has seen; outside the log lines,
     * nothing here reads them.
     */
    private String content;
    private String alias;
    private String topic;
    private String regId;
    private String endTime;
    private String startTime;

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // The argument list may be null or shorter than needed; a missing entry becomes null
        // instead of throwing.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 means success, and the first argument is then the registration
            // id.
            if (miPushCommandMessage.getResultCode() == 0L) {
                regId = cmdArg1;
                PushHelper.getInstance().callback.onSuccess(regId);
                PushHelper.getInstance().callback.onLog(TAG,"mRegId="+regId);
            }else{
                // A failed registration is reported only when getPushType resolves to xiaomi; on
                // any other device type the failure produces no callback.
                if(PushHelper.XIAOMI_TYPE.equals(PushHelper.getPushType())){
                    PushHelper.getInstance().callback.onError("xiaomi-code:"+miPushCommandMessage.getResultCode()+",reason:"+miPushCommandMessage.getReason());
                }
            }
        } else if ("set-alias".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                alias = cmdArg1;
                PushHelper.getInstance().callback.onLog(TAG,"mAlias="+alias);
            }
        } else if ("unset-alias".equals(command)) {
            // Unsetting also stores its argument, so after this alias holds the alias just
            // removed.
            if (miPushCommandMessage.getResultCode() == 0L) {
                alias = cmdArg1;
                PushHelper.getInstance().callback.onLog(TAG,"mAlias="+alias);
            }
        } else if ("subscribe-topic".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                topic = cmdArg1;
                PushHelper.getInstance().callback.onLog(TAG,"mTopic="+topic);
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                topic = cmdArg1;
                PushHelper.getInstance().callback.onLog(TAG,"mTopic="+topic);
            }
        } else if ("accept-time".equals(command)) {
            // For accept-time, the first two arguments are stored as the start and end of the
            // window.
            if (miPushCommandMessage.getResultCode() == 0L) {
                startTime = cmdArg1;
                endTime = cmdArg2;
                PushHelper.getInstance().callback.onLog(TAG,"mStartTime=" + startTime + " ,mEndTime=" + endTime);
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
        if(PushHelper.getInstance().callback == null) {
            return;
        }
        // The toString text is computed once and used both for the log and as the forwarded
        // message.
        String messageText = message.toString();
        PushHelper.getInstance().callback.onLog(TAG,"on recv one msg:"+messageText);
        PushHelper.getInstance().callback.onNotificationMessageArrived(context,messageText,message.getExtra());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
        if(PushHelper.getInstance().callback == null) {
            return;
        }
        PushHelper.getInstance().callback.onNotificationMessageClicked(context,message.toString(),message.getExtra());
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        super.onReceiveMessage(context, message);
        content = message.getContent();
        // A message with a topic updates topic; otherwise alias takes getAlias. None of this is
        // forwarded to the callback.
        if (!TextUtils.isEmpty(message.getTopic())) {
            topic = message.getTopic();
        } else {
            alias = message.getAlias();
        }
    }
}
