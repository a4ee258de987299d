/*
 * Immutable progress report with a type, a percent and the message; TYPE_SEND is the only type
 * constant defined here.
 */
package event;

import ak.im.module.ChatMessage;

/**
 * Progress of sending a message in percent.
 */
public class SendProgressEvent {
    public static final int TYPE_SEND = 1;

    public final int type;
    public final int percent;
    public final ChatMessage message;

    public SendProgressEvent(int type, int percent, ChatMessage message) {
        this.type = type;
        this.percent = percent;
        this.message = message;
    }
}
