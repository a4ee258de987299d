/*
 * Immutable: a type, a percent and the message it belongs to.
 */
package event;

import ak.im.module.ChatMessage;

/**
 * Progress of sending or uploading a message in percent.
 */
public class ProgressEvent {
    public static final int SEND_PROGRESS = 1;
    public static final int UPLOAD_PROGRESS = 2;

    public final int type;
    public final int percent;
    public final ChatMessage message;

    /**
     * Stores type and percent as given, with no check against the constants or a 0 to 100 range.
     */
    public ProgressEvent(int type, int percent, ChatMessage message) {
        this.type = type;
        this.percent = percent;
        this.message = message;
    }
}
