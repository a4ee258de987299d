/*
 * Turns a received screenshot control message into a ChatMessage notice and passes it to the
 * handler. execute reads the packet's message properties and fills gaps with defaults: the stanza
 * id when the unique id is missing, single chat when the chat type is missing, and the current
 * time when the timestamp is missing.
 */
package action;

import ak.im.callback.Action;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;

import org.jivesoftware.smack.packet.Message;

/**
 * A peer took a screenshot of our chat: a "screenshot" notice for the chat list, built from the
 * control message and handed to the ScreenshotHandler.
 */
public class ScreenshotAction implements Action {
    private final Message packet;
    private final ScreenshotHandler handler;

    public ScreenshotAction(Message packet, ScreenshotHandler handler) {
        this.packet = packet;
        this.handler = handler;
    }

    @Override
    public void execute() {
        ChatMessage notice = new ChatMessage();
        String uniqueId = MessageManager.getStringProperty(packet, "message.prop.id");
        notice.setUniqueId(uniqueId == null ? packet.getStanzaId() : uniqueId);
        // One jid, read from the packet, becomes both the chat partner and the sender of the
        // notice.
        notice.setWith(MessageManager.getJid(packet, true));
        notice.setFrom(MessageManager.getJid(packet, true));
        String chatType = MessageManager.getStringProperty(packet, "message.prop.chattype");
        notice.setChatType(chatType == null ? "single" : chatType);
        notice.setDir("recv_message");
        notice.setType("screenshot");
        notice.setContent(packet.getBody());
        // The time is copied as read, with no default, unlike the timestamp below.
        notice.setTime(MessageManager.getStringProperty(packet, "message.prop.time"));
        String timestamp = MessageManager.getStringProperty(packet, "message.prop.timestamp");
        notice.setTimestamp(timestamp == null ? Long.toString(System.currentTimeMillis()) : timestamp);
        handler.onMessageSaved(notice);
    }
}
