package callback;

import ak.im.module.ChatMessage;

/**
 * What a receive action does with the chat message it parsed from a stanza (store it, post it).
 */
public interface MessageHandler {
    void handle(ChatMessage message);
}
