/*
 * Carries the read message in a final field set by the constructor.
 */
package event;

import ak.im.module.ChatMessage;

/**
 * A message was read.
 */
public class MessageReadEvent {
    public final ChatMessage message;

    public MessageReadEvent(ChatMessage message) {
        this.message = message;
    }
}
