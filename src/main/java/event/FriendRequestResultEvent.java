package event;

import ak.im.module.ChatMessage;

/**
 * A friend or group request notification was answered on its details screen, so other screens
 * can update the same message.
 */
public class FriendRequestResultEvent {
    public final ChatMessage chatMessage;
    public final boolean handled;

    public FriendRequestResultEvent(ChatMessage chatMessage, boolean handled) {
        this.chatMessage = chatMessage;
        this.handled = handled;
    }
}
