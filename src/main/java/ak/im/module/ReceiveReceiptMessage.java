/*
 * Pairs a received receipt stanza with the values read from it. The stanza is fixed at
 * construction; the message id, type, timestamp and sequence number are filled in afterwards
 * through setters.
 */
package ak.im.module;

import org.jivesoftware.smack.packet.Stanza;

/** A receipt that the server stored a message: which message, its kind, time and sequence number. */
public class ReceiveReceiptMessage {
	private final Stanza stanza;
	private String messageID;
	private String messageType;
	private String timestamp;
	/**
	 * Boxed, so it stays null until setmSeqNO runs, and unboxing getmSeqNO() before then throws.
	 */
	private Long mSeqNO;

	public ReceiveReceiptMessage(Stanza stanza) {
		this.stanza = stanza;
	}

	public Stanza getStanza() { return stanza; }
	public String getMessageID() { return messageID; }
	public void setMessageID(String messageID) { this.messageID = messageID; }
	public String getMessageType() { return messageType; }
	public void setMessageType(String messageType) { this.messageType = messageType; }
	public String getTimestamp() { return timestamp; }
	public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
	public Long getmSeqNO() { return mSeqNO; }
	public void setmSeqNO(Long mSeqNO) { this.mSeqNO = mSeqNO; }
}
