package ak.im.module;

/** The date separator row of the broadcast list. */
public class BroadcastTimestampMessage extends BroadcastBaseMessage {
	public BroadcastTimestampMessage(long timestamp) {
		this.timestamp = timestamp;
	}
}
