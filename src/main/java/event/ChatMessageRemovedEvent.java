/*
 * Carries the removed message in a final field, readable directly or through getChatMessage.
 */
package event;

import ak.im.module.ChatMessage;

/**
 * A chat message was removed.
 */
public class ChatMessageRemovedEvent {
    public final ChatMessage chatMessage;

    public ChatMessageRemovedEvent(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }
}
