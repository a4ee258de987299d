package ak.im.sdk.manager;

import android.app.Notification;
import android.content.Context;

/**
 * The app icon's badge: the count of unread messages, carried on the message notifications.
 */
public class BadgeManager {

    private int count = 0;

    private static class Holder {
        static final BadgeManager INSTANCE = new BadgeManager();
    }

    public static BadgeManager getSingleton() {
        return Holder.INSTANCE;
    }

    /** One more unread message: the notification carries the new count for the launcher. */
    public synchronized void updateBadge(Context context, Notification notification) {
        count++;
        if (notification != null) {
            notification.number = count;
        }
    }

    public synchronized void clearBadge(Context context) {
        count = 0;
    }
}
