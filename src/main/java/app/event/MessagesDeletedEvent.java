package app.event;

import ak.im.module.ChatMessage;
import java.util.List;
import org.json.JSONArray;

/**
 * Messages were deleted; uniqueIds or deletedMessages name them.
 */
public class MessagesDeletedEvent {
    public JSONArray uniqueIds;
    public List<ChatMessage> deletedMessages;

    public MessagesDeletedEvent() {
    }

    public MessagesDeletedEvent(JSONArray uniqueIds) {
        this.uniqueIds = uniqueIds;
    }
}
