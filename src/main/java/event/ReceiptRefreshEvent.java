package event;

import ak.im.module.ChatMessage;

/**
 * The receipts of a message changed; null: of any message.
 */
public class ReceiptRefreshEvent {
    public final ChatMessage message;

    public ReceiptRefreshEvent(ChatMessage message) {
        this.message = message;
    }
}
