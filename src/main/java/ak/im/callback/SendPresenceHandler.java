/*
 * Publishes an available presence with the given status, but only on an authenticated connection;
 * otherwise it only logs. When the app reports it is not online, no presence is sent and a
 * FeedbackEvent may be posted in its place.
 */
package ak.im.callback;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.Log;

import app.event.FeedbackEvent;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class SendPresenceHandler implements Action {
    private final String tag="SendPresenceHandler";
    private String status;

    public SendPresenceHandler(String status) {
        this.status = status;
    }

    @Override
    public void execute() {
        Log.i(tag, "send presence to server,status:" + status);
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        // A null connection is treated the same as an unauthenticated one: nothing is sent and no
        // event is posted.
        if (connection == null || !connection.isAuthenticated()) {
            Log.w(tag, "not authenticated do not send presence");
        } else {
            boolean online = AppConfigManager.getInstance().isOnline();
            // When offline, no presence is sent. Any status except "update.info" is posted as
            // FeedbackEvent after a 5-second sleep that blocks the calling thread.
            if (!online) {
                Log.w(tag, "is not online");
                if (!"update.info".equals(status)) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new FeedbackEvent(status));
                }
                return;
            }
            Presence presence = new Presence(Presence.Type.available);
            presence.setStatus(status);
            // Send failures are only printed; the presence is not retried or queued.
            try {
                connection.sendStanza(presence);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
