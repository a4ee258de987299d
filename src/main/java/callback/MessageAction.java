package callback;

import ak.im.callback.Action;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;

import org.jivesoftware.smack.packet.Message;

/**
 * Receiver work for a received message: parses the stanza into a ChatMessage (its peer, chat type
 * and control type from the message properties) and hands it to the handler.
 */
public class MessageAction implements Action {
    protected final Message message;
    protected final MessageHandler handler;

    public MessageAction(Message message, MessageHandler handler) {
        this.message = message;
        this.handler = handler;
    }

    /** The chat type used when the message names none. */
    protected String defaultChatType() {
        return "single";
    }

    protected ChatMessage parse() {
        String chatType = MessageManager.getStringProperty(message, "message.prop.chattype");
        chatType = chatType == null ? defaultChatType() : chatType;
        // a group message names its group in "with"; any other names its receiver, so its peer is the sender
        String with = "group".equals(chatType) ? MessageManager.getStringProperty(message, "message.prop.with") : null;
        if (with == null) {
            with = MessageManager.getJid(message, true);
        }
        ChatMessage m = MessageManager.parseIncoming(message, with, chatType);
        String ctrl = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
        if (ctrl != null) {
            m.setType(ctrl);
        }
        return m;
    }

    @Override
    public void execute() {
        handler.handle(parse());
    }
}
