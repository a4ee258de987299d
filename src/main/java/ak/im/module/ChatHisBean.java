/*
 * Holds one recent chat to pick as a forward or share target: who the chat is with, its chat type,
 * the sender and content of its last message, and the unread count, all through plain getters and
 * setters.
 */
package ak.im.module;

/** A recent chat offered as a target when forwarding or sharing. */
public class ChatHisBean {
	private String with;
	private String chatType;
	private String from;
	private String content;
	private int unreadCount;

	public String getWith() { return with; }
	public void setWith(String with) { this.with = with; }
	public String getChatType() { return chatType; }
	public void setChatType(String chatType) { this.chatType = chatType; }
	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public int getUnreadCount() { return unreadCount; }
	public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
}
