package presenter;

import app.presenter.HandleNotification;

/**
 * The handler of friend and group request notifications (a HandleNotification).
 */
public interface FriendNotificationHandler extends HandleNotification {
}
