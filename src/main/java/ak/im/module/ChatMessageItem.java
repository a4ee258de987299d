package ak.im.module;

/**
 * A row of a chat's message list: type "time" (a date separator), "screenshot", "tips",
 * "history_msg_hint" or the message's own type; value is the message the row shows.
 */
public class ChatMessageItem {
	private final String type;
	private final ChatMessage value;

	public ChatMessageItem(String type, ChatMessage value) {
		this.type = type;
		this.value = value;
	}

	public String getType() { return type; }
	public ChatMessage getValue() { return value; }
}
