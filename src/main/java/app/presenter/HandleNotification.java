package app.presenter;

import ak.im.module.ChatMessage;

/**
 * Accepts or rejects the friend or group request that a notification message carries.
 */
public interface HandleNotification {
    void accept(ChatMessage chatMessage);

    void reject(ChatMessage chatMessage);
}
