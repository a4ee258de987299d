package event;

import ak.im.module.ChatMessage;

/**
 * A call message is to be refreshed.
 */
public class RefreshSipCallMsgEvent {
    public final ChatMessage message;

    public RefreshSipCallMsgEvent(ChatMessage message) {
        this.message = message;
    }
}
