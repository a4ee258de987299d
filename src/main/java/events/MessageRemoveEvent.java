/*
 * Asks for one chat message to be removed; getChatMessage returns the same final field as
 * chatMessage.
 */
package events;

import ak.im.module.ChatMessage;

/**
 * A message is to be removed.
 */
public class MessageRemoveEvent {
    public final ChatMessage chatMessage;

    public MessageRemoveEvent(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }
}
