package event;

import ak.im.module.ChatMessage;
import ak.im.module.NotificationBean;

/**
 * A friend or group request was answered: the request message, its notification and the action ("allow"/"reject"), or only that it was handled.
 */
public class FriendRequestResultEvent {
    public final ChatMessage chatMessage;
    public final NotificationBean notification;
    public final String action;
    public final boolean handled;

    public FriendRequestResultEvent(ChatMessage chatMessage, NotificationBean notification, String action) {
        this.chatMessage = chatMessage;
        this.notification = notification;
        this.action = action;
        this.handled = true;
    }

    public FriendRequestResultEvent(ChatMessage chatMessage, boolean handled) {
        this.chatMessage = chatMessage;
        this.notification = null;
        this.action = null;
        this.handled = handled;
    }
}
