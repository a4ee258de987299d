package app.event;

import ak.im.module.ChatMessage;

/**
 * A batch send finished for the message that signs the batch; e is the error or null.
 */
public class BatchSignEvent {
    public final ChatMessage sign;
    public final Throwable e;

    public BatchSignEvent(ChatMessage sign, Throwable e) {
        this.sign = sign;
        this.e = e;
    }

    public ChatMessage getSign() {
        return sign;
    }

    public Throwable getE() {
        return e;
    }
}
