package ak.im.module;

/** The XMPP connection dropped while a request waited for it. */
public class ConnectionDisconnectedException extends Exception {
	public ConnectionDisconnectedException() {
		super("connection disconnected");
	}

	public ConnectionDisconnectedException(String message) {
		super(message);
	}
}
