package ak.im.module;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

/** Sees every stanza the connection sends; keeps the id and time of the last one. */
public class MessageInterceptor implements StanzaListener {
	private volatile String lastStanzaId;
	private volatile long lastSentTime;

	@Override
	public void processStanza(Stanza stanza) {
		lastStanzaId = stanza.getStanzaId();
		lastSentTime = System.currentTimeMillis();
	}

	public String getLastStanzaId() { return lastStanzaId; }
	public long getLastSentTime() { return lastSentTime; }
}
