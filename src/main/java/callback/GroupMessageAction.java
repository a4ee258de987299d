package callback;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.Message;

/**
 * Receiver work for a group message: parsed as a message of the group named by the with property,
 * and handed on once (a unique id already stored is a repeated delivery and is dropped).
 */
public class GroupMessageAction extends MessageAction {
    public GroupMessageAction(Message message, MessageHandler handler) {
        super(message, handler);
    }

    @Override
    protected String defaultChatType() {
        return "group";
    }

    @Override
    public void execute() {
        ChatMessage m = parse();
        if (MessageManager.getInstance().getMessageNumberByUniqueId(m.getUniqueId()) > 0) {
            Log.i("GroupMessageAction", "group message already stored:" + m.getUniqueId());
            return;
        }
        handler.handle(m);
    }
}
