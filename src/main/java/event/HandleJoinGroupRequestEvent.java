package event;

import ak.im.module.ChatMessage;
import ak.im.module.NotificationBean;

/**
 * Asks to answer a join-group request: the request's message, its notification and the action ("allow", "reject" or "ignore").
 */
public class HandleJoinGroupRequestEvent {
    public final ChatMessage requestId;
    public final NotificationBean notification;
    public final String action;

    public HandleJoinGroupRequestEvent(ChatMessage requestId, NotificationBean notification, String action) {
        this.requestId = requestId;
        this.notification = notification;
        this.action = action;
    }
}
