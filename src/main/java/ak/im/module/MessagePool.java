package ak.im.module;

import java.util.LinkedHashMap;
import java.util.Map;

/** The messages of one list by unique id, with the ones of lowest and highest sequence number. */
public class MessagePool {
	private final Map<String, ChatMessage> messages = new LinkedHashMap<>();

	public synchronized void addOneMessage(ChatMessage message) {
		if (message != null && message.getUniqueId() != null) messages.put(message.getUniqueId(), message);
	}

	public synchronized ChatMessage getOneMessage(String uniqueId) {
		return messages.get(uniqueId);
	}

	public synchronized ChatMessage removeOneMessage(String uniqueId) {
		return messages.remove(uniqueId);
	}

	public synchronized int size() {
		return messages.size();
	}

	public synchronized void clear() {
		messages.clear();
	}

	/** The message with the highest sequence number, or null when the pool is empty. */
	public synchronized ChatMessage getBiggestSeqNOMessage() {
		ChatMessage best = null;
		for (ChatMessage m : messages.values()) {
			if (best == null || seq(m) > seq(best)) best = m;
		}
		return best;
	}

	/** The message with the lowest sequence number, or null when the pool is empty. */
	public synchronized ChatMessage getSmallestSeqNOMessage() {
		ChatMessage best = null;
		for (ChatMessage m : messages.values()) {
			if (best == null || seq(m) < seq(best)) best = m;
		}
		return best;
	}

	private static long seq(ChatMessage m) {
		return m.getmSeqNO() == null ? 0 : m.getmSeqNO();
	}
}
