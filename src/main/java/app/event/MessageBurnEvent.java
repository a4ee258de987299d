package app.event;

import ak.im.module.ChatMessage;

/**
 * A message was burnt (destroyed after reading).
 */
public class MessageBurnEvent {
    public final ChatMessage mMsg;

    public MessageBurnEvent(ChatMessage mMsg) {
        this.mMsg = mMsg;
    }
}
