package action;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import callback.MessageAction;
import callback.MessageHandler;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

/**
 * Receiver work for a file, image, audio or video message: the body is the attachment's JSON (as
 * the sender dumps it), read into the chat message's attachment before the handler stores it.
 */
public class AttachmentAction extends MessageAction {
    public AttachmentAction(Context context, Message message, MessageHandler handler) {
        super(message, handler);
    }

    @Override
    protected ChatMessage parse() {
        ChatMessage m = super.parse();
        m.setAttachment(Attachment.loads(message.getBody()));
        return m;
    }
}
