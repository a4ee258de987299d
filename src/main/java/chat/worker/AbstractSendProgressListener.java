/*
 * Turns sent and total byte counts into whole-percent progress events for a chat message, posting
 * one only when the percentage changes; subclasses supply the send-result callback.
 */
package chat.worker;

import ak.im.callback.MessageSendCallback;

import ak.im.module.ChatMessage;
import im.utils.EventBusUtils;

import event.SendProgressEvent;
import event.SentResponse;

public abstract class AbstractSendProgressListener implements MessageSendCallback {

    int percent = 0;

    /**
     * @param count count of sent data
     * @param size  total size
     */
    void updateProgress(long count, long size, ChatMessage chatMessage) {
        if (size == 0) {
            return;
        }
        // Integer percent, e.g. 512 of 2048 gives 25; a repeat of the stored value is dropped
        // below.
        int i = (int) (count * 100 / size);
        if (percent == i) return;
        percent = i;
        EventBusUtils.sendEvent(new SendProgressEvent(SendProgressEvent.TYPE_SEND, i, chatMessage));
    }

    @Override
    public abstract void onSentResult(ChatMessage chatMessage, SentResponse response);
}
