package callback;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

/**
 * Receiver work for a group tip or screenshot notice: stored as a message of its control type
 * ("tips" or "screenshot") with the body as its text.
 */
public class TipsAction extends GroupMessageAction {
    public TipsAction(Message message, Context context, MessageHandler handler) {
        super(message, handler);
    }
}
