package event;

import org.json.JSONArray;

/**
 * Messages are to be removed.
 */
public class RemoveMessagesEvent {
    public final JSONArray uids;

    public RemoveMessagesEvent(JSONArray uids) {
        this.uids = uids;
    }
}
