package push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmPushService extends FirebaseMessagingService{
    
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only the data payload is forwarded, tagged with FCM_TYPE; a message that arrives before
        // init has set the callback is dropped.
        if(PushHelper.getInstance().callback == null) {
            return;
        }
        PushHelper.getInstance().callback.onReceiveMessage(PushHelper.FCM_TYPE, remoteMessage.getData());
    }
    
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
    }

}
