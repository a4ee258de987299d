/*
 * Carries the removed ChatMessage in a final field set once by the constructor.
 */
package app.event;

import ak.im.module.ChatMessage;

/**
 * A message was removed.
 */
public class MessageRemovedEvent {
    public final ChatMessage message;

    public MessageRemovedEvent(ChatMessage message) {
        this.message = message;
    }
}
