package remote;

import org.greenrobot.eventbus.EventBus;

import ak.im.module.ChatMessage;
import app.event.MessageRemovedEvent;
import event.ChatMessageRemovedEvent;

/**
 * Tells the open chat screens that the peer destroyed a message, so they take it off the list.
 */
public final class RemoteDestroyHelper {

    private RemoteDestroyHelper() {
    }

    /** message may be null when it was not stored here; the screens then only refresh. */
    public static void sendRemoteDestroyEvent(ChatMessage message) {
        EventBus.getDefault().post(new ChatMessageRemovedEvent(message));
        if (message != null && "group".equals(message.getChatType())) {
            EventBus.getDefault().post(new MessageRemovedEvent(message));
        }
    }
}
