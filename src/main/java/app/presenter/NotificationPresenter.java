package app.presenter;

import ak.im.module.ChatMessage;

/**
 * The friend and group notification list of one type: its first page, the next pages, the unread
 * count and whether a new notification belongs to the list.
 */
public interface NotificationPresenter {
    void loadNotifications();

    void loadNextPage();

    void clearUnread();

    boolean isCurrentPageMsg(ChatMessage message);
}
