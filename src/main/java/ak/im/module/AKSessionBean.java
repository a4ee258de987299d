package ak.im.module;

/**
 * A conversation of the session list: the chat (with, chatType), its last message and the
 * sequence numbers of its first and last messages, the unread count, and for a feedback
 * chat its feedback session.
 */
public class AKSessionBean {
	private String sessionId;
	private String with;
	private String chatType;
	private String lastMessage;
	private long firstMessageSeqNo;
	private long lastMessageSeqNo;
	private int unread;
	private boolean readStatus;
	private FeedbackSession feedbackSession;
	/** When the session last moved (ms): the time of its last message. */
	private long premierTime;

	public String getSessionId() { return sessionId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }
	public String getWith() { return with; }
	public void setWith(String with) { this.with = with; }
	public String getChatType() { return chatType; }
	public void setChatType(String chatType) { this.chatType = chatType; }
	public String getLastMessage() { return lastMessage; }
	public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }
	public long getFirstMessageSeqNo() { return firstMessageSeqNo; }
	public void setFirstMessageSeqNo(long firstMessageSeqNo) { this.firstMessageSeqNo = firstMessageSeqNo; }
	public long getLastMessageSeqNo() { return lastMessageSeqNo; }
	public void setLastMessageSeqNo(long lastMessageSeqNo) { this.lastMessageSeqNo = lastMessageSeqNo; }
	public int getUnread() { return unread; }
	public void setUnread(int unread) { this.unread = unread; }
	public boolean isReadStatus() { return readStatus; }
	public void setReadStatus(boolean readStatus) { this.readStatus = readStatus; }
	public long getPremierTime() { return premierTime; }
	public void setPremierTime(long premierTime) { this.premierTime = premierTime; }
	public FeedbackSession getFeedbackSession() { return feedbackSession; }
	public void setFeedbackSession(FeedbackSession feedbackSession) { this.feedbackSession = feedbackSession; }
}
