/*
 * Base of the broadcast list's rows. A subclass constructor copies the kind, time, destroy value
 * and no-shot kind from a ChatMessageBuilder when the row is made, and then adds its own content.
 * Later changes to the builder do not reach the row.
 */
package ak.im.module;

import java.util.ArrayList;

/**
 * A message sent to many receivers at once (a broadcast), as the broadcast screen lists it:
 * its receivers, kind (contentType), time and destroy setting.
 */
public class BroadcastBaseMessage {
	/**
	 * No constructor sets this; it stays 0 until setId is called.
	 */
	protected long id;
	protected ArrayList<String> sendTargets;
	protected String contentType;
	protected long timestamp;
	protected String destroy;
	protected String noShotType;

	/**
	 * Used by rows that carry no builder, such as the timestamp separator, which sets its fields
	 * directly.
	 */
	public BroadcastBaseMessage() {
	}

	/**
	 * The receivers list is stored as given, not copied, so later changes to it show up here.
	 */
	public BroadcastBaseMessage(ArrayList<String> sendTargets, ChatMessageBuilder builder) {
		this.sendTargets = sendTargets;
		this.contentType = builder.getType();
		this.timestamp = builder.getTimestamp();
		this.destroy = builder.getDestroy();
		// The no-shot kind comes from the builder's destroy type.
		this.noShotType = builder.getDestroyType();
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public ArrayList<String> getSendTargets() { return sendTargets; }
	public void setSendTargets(ArrayList<String> sendTargets) { this.sendTargets = sendTargets; }
	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	public String getDestroy() { return destroy; }
	public void setDestroy(String destroy) { this.destroy = destroy; }
	public String getNoShotType() { return noShotType; }
	public void setNoShotType(String noShotType) { this.noShotType = noShotType; }
}
