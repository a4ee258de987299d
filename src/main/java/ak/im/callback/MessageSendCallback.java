package ak.im.callback;

import ak.im.module.ChatMessage;

import event.SentResponse;

/**
 * Told when a message has been sent (with the server's response) or has failed (null response).
 */
public interface MessageSendCallback {
    void onSentResult(ChatMessage chatMessage, SentResponse response);
}
