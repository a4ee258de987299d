package connection;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * A connection listener that hands each logged-in connection to newConnection; the other events
 * are left to subclasses that care.
 */
public abstract class ConnectionListenerBase implements ConnectionListener {

    /** Called once the connection is authenticated (a new login, not a resumed stream). */
    public abstract void newConnection(XMPPConnection connection);

    @Override
    public void connected(XMPPConnection connection) {
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        if (!resumed) {
            newConnection(connection);
        }
    }

    @Override
    public void connectionClosed() {
    }

    @Override
    public void connectionClosedOnError(Exception e) {
    }
}
