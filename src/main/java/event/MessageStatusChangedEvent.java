/*
 * Immutable holder of a message and two boolean flags, stored in the order the constructor
 * receives them.
 */
package event;

import ak.im.module.ChatMessage;

/**
 * A message's status changed.
 */
public class MessageStatusChangedEvent {
    public final ChatMessage message;
    public final boolean first;
    public final boolean second;

    public MessageStatusChangedEvent(ChatMessage message, boolean first, boolean second) {
        this.message = message;
        this.first = first;
        this.second = second;
    }
}
