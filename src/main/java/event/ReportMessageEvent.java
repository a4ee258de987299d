/*
 * Immutable request holding the calling activity, the message to report and the reason text.
 */
package event;

import ak.im.module.ChatMessage;
import android.app.Activity;

/**
 * Asks to report a message.
 */
public class ReportMessageEvent {
    /**
     * A strong reference: the activity stays reachable for as long as the event is.
     */
    public final Activity activity;
    public final ChatMessage message;
    public final String reason;

    public ReportMessageEvent(Activity activity, ChatMessage message, String reason) {
        this.activity = activity;
        this.message = message;
        this.reason = reason;
    }
}
