package app.view;

import ak.im.module.ChatMessage;

/**
 * A screen showing friend requests that HandleNotificationImpl answers: it shows a loading state
 * while the answer is sent and drops or updates the request afterwards ("allow" or "reject").
 */
public interface NotificationView {
    void showLoading();

    void handleFriendRequestResult(ChatMessage chatMessage, String type);
}
