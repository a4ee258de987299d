/*
 * Carries the chat message that was read to whoever hears the event.
 */
package app.event;

import ak.im.module.ChatMessage;

/**
 * A message was read.
 */
public class ReadStatusEvent {
    public final ChatMessage message;

    public ReadStatusEvent(ChatMessage message) {
        this.message = message;
    }
}
