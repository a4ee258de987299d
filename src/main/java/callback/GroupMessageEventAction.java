package callback;

import org.jivesoftware.smack.packet.Message;

/**
 * Receiver work for a group chat message whose handler posts it to the open views as well.
 */
public class GroupMessageEventAction extends GroupMessageAction {
    public GroupMessageEventAction(Message message, MessageHandler handler) {
        super(message, handler);
    }
}
