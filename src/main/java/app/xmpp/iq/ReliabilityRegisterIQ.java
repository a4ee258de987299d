/*
 * Builds a set IQ, from the connection's current user to the XMPP domain, that sends one operation
 * name to the server as a small JSON object. Only the operation constructor makes an instance a
 * request. The no-argument constructor leaves isRequest false, so that instance serializes an
 * empty element.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;

public class ReliabilityRegisterIQ extends IQ {
    private final String tag = "ReliabilityRegisterExtension";
    private final String operationKey = "operation";
    private String operation = "add";

    boolean isRequest;

    public ReliabilityRegisterIQ(String operation) {
        super("assurance", "http://akey.im/protocol/xmpp/iq/assurance");
        isRequest = true;
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // Reads the user from the live connection, so a connection must be present when this
        // object is constructed.
        this.setFrom(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().getUser());
        this.setType(Type.set);
        this.operation = operation;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.append(">");

        if (isRequest) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(operationKey, operation);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(tag, "illegal group params,create group failed.");
            }

            // With operation "remove", the element text is {"operation":"remove"}; the JSON is
            // sent as plain text, not Base64.
            builder.optElement("req", jsonObject.toString());

        }

        return builder;
    }


    public ReliabilityRegisterIQ() {
        super("assurance", "http://akey.im/protocol/xmpp/iq/assurance");
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().getUser());
        this.setType(Type.set);
    }
}
