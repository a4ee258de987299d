/*
 * Relays two vivo push SDK events to the PushHelper callback after the base receiver has handled
 * them. A notification click passes the message's toString text and its params map. A new
 * registration id is only logged. Both do nothing if init has not set the callback.
 */
package push;

import android.content.Context;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class VivoPushReceiver extends OpenClientPushMessageReceiver {


    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage upsNotificationMessage) {
        super.onNotificationMessageClicked(context, upsNotificationMessage);
        if(PushHelper.getInstance().callback!=null) {
            PushHelper.getInstance().callback.onNotificationMessageClicked(context, upsNotificationMessage.toString(), upsNotificationMessage.getParams());
        }
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        super.onReceiveRegId(context, regId);
        if(PushHelper.getInstance().callback!=null){
            PushHelper.getInstance().callback.onLog("VivoPushReceiver", "check reg id:"+regId);
        }
    }

}
