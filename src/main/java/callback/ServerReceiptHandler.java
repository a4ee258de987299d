package callback;

import ak.im.callback.Action;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.xmpp.iq.ServerReceiptExtension2;
import im.utils.Log;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Sender work acknowledging a stanza to the server: a message to the server's domain carrying the
 * server-receipts "received" element with the stanza's id.
 */
public class ServerReceiptHandler implements Action {
    private final String stanzaId;

    public ServerReceiptHandler(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    @Override
    public void execute() {
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            return;
        }
        ServerReceiptExtension2 receipt = new ServerReceiptExtension2();
        receipt.setId(stanzaId);
        Message message = new Message();
        message.setTo(connection.getXMPPServiceDomain());
        message.addExtension(receipt);
        try {
            connection.sendStanza(message);
        } catch (Exception e) {
            Log.w("AccountInfo2", "server receipt for " + stanzaId + " not sent:" + e.getMessage());
        }
    }
}
