package action;

import ak.im.callback.Action;

import org.json.JSONArray;

/**
 * The server's receipt that a bulk remote destroy reached the peer: the listed messages are then
 * deleted here as well.
 */
public class BulkDestroyReceiptAction implements Action {
    private final JSONArray uniqueIds;
    private final String jid;

    public BulkDestroyReceiptAction(JSONArray uniqueIds, String jid) {
        this.uniqueIds = uniqueIds;
        this.jid = jid;
    }

    @Override
    public void execute() {
        BulkDestroyAction.destroyAll(uniqueIds, "BulkDestroyReceiptAction", jid);
    }
}
