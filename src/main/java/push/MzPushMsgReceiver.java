/*
 * Relays Meizu push SDK events to the callback held by the PushHelper singleton. A registration
 * result becomes onSuccess with the push id or onError with the SDK code and message, followed by
 * a log line either way. Notification arrival and click events first wait a short time for init to
 * set the callback. Then they pass on the message's self-defined content string with an empty
 * extras map. The push-switch, unregister, tag and alias status events are ignored.
 */
package push;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import java.util.HashMap;

public class MzPushMsgReceiver extends MzPushMessageReceiver {

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        // Only the code string "200" counts as success; any other code, including null, produces
        // an error text such as "meizu-code:110,reason:<message>".
        if("200".equals(registerStatus.code)){
            PushHelper.getInstance().callback.onSuccess(registerStatus.getPushId());
        }else{
            PushHelper.getInstance().callback.onError("meizu-code:"+registerStatus.code+",reason:"+registerStatus.message);
        }
        // This runs after both branches, so every registration result is logged with its code and
        // push id.
        PushHelper.getInstance().callback.onLog("MyPushMsgReceiver", "check register code:"+registerStatus.code+",push id:"+registerStatus.getPushId());
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
        
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        
    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        // The SDK can deliver this event before the app has called PushHelper.init, so the code
        // polls up to 30 times at 100 ms, about 3 seconds in all, on the calling thread.
        if(PushHelper.getInstance().callback == null) {
            int i = 0;
            while (i < 30 && PushHelper.getInstance().callback == null) {
                try {
                    Thread.sleep(100);
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // If the callback is still unset after the wait, the notification is dropped without any
        // log.
        if(PushHelper.getInstance().callback == null) {
            return;
        }
        // The extras argument gets a fresh empty map because this handler takes no key-value
        // extras from the Meizu message.
        PushHelper.getInstance().callback.onNotificationMessageArrived(context,mzPushMessage.getSelfDefineContentString(),new HashMap<>());

    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        // Same bounded wait as in onNotificationArrived, about 3 seconds at most.
        if(PushHelper.getInstance().callback == null) {
            int i = 0;
            while (i < 30 && PushHelper.getInstance().callback == null) {
                try {
                    Thread.sleep(100);
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if(PushHelper.getInstance().callback == null) {
            return;
        }
        PushHelper.getInstance().callback.onNotificationMessageClicked(context,mzPushMessage.getSelfDefineContentString(),new HashMap<>());
    }
    
}
