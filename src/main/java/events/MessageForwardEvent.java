/*
 * Asks for a message to be forwarded, carrying the Activity that asked, the ChatMessage to forward
 * and a Group.
 */
package events;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import android.app.Activity;

/**
 * Asks to forward a message.
 */
public class MessageForwardEvent {
    public final Activity activity;
    public final ChatMessage message;
    public final Group group;

    public MessageForwardEvent(Activity activity, ChatMessage message, Group group) {
        this.activity = activity;
        this.message = message;
        this.group = group;
    }
}
