/*
 * Asks the server over the XMPP connection to end one desktop session and returns text for the
 * screens: "success", the server's description, "no response", or the exception's message.
 */
package ak.im.sdk.manager;

import org.jivesoftware.smack.packet.Stanza;

import app.xmpp.iq.DeleteDesktopSessionIQ;
import im.utils.Log;

/**
 * The account's sessions on desktop clients.
 */
public class DesktopSessionManager {
    private static final String TAG = "DesktopSessionManager";

    /**
     * The JVM creates INSTANCE once, when getInstance first loads this holder class.
     */
    private static class Holder {
        static final DesktopSessionManager INSTANCE = new DesktopSessionManager();
    }

    public static DesktopSessionManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Asks the server to end the desktop session; returns "success" or the server's reason.
     */
    public String deleteDesktopSessions(String sessionId) {
        try {
            Stanza reply = XMPPConnectionManager.Companion.getInstance().sendIQDirectly(new DeleteDesktopSessionIQ(sessionId));
            // A reply of another type, or one without a response, counts as no answer.
            if (!(reply instanceof DeleteDesktopSessionIQ) || ((DeleteDesktopSessionIQ) reply).getmResponse() == null) {
                return "no response";
            }
            DeleteDesktopSessionIQ iq = (DeleteDesktopSessionIQ) reply;
            return iq.getmResponse().getReturnCode() == 0 ? "success" : iq.getmResponse().getDescription();
        } catch (Exception e) {
            Log.w(TAG, "delete desktop session failed:" + e.getMessage());
            // An exception may carry no message, so "failed" keeps the result non-null.
            return e.getMessage() == null ? "failed" : e.getMessage();
        }
    }
}
