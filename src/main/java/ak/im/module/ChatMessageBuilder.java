package ak.im.module;

/**
 * What a message to send is made from: its kind (type) and body (text, file path, card), the
 * chat it goes to and how it is destroyed. MessageManager turns a builder into a ChatMessage;
 * the setters return the builder so that they chain.
 */
public class ChatMessageBuilder {
	private String type;
	private String with;
	private String chatType;
	private String uniqueId;
	private long timestamp;
	private String content;
	private String filePath;
	private boolean image;
	private long duration;
	private String cardType;
	private String destroy;
	private String destroyType;
	private int noShotLength;
	private boolean emoticon;
	private boolean directory;
	private String batchSign;
	private ChatMessage transform;

	public ChatMessageBuilder() {
	}

	public ChatMessageBuilder(String type) {
		this.type = type;
	}

	public String getType() { return type; }
	public ChatMessageBuilder setType(String type) { this.type = type; return this; }
	public String getWith() { return with; }
	public ChatMessageBuilder setWith(String with) { this.with = with; return this; }
	public String getChatType() { return chatType; }
	public ChatMessageBuilder setChatType(String chatType) { this.chatType = chatType; return this; }
	public String getUniqueId() { return uniqueId; }
	public ChatMessageBuilder setUniqueId(String uniqueId) { this.uniqueId = uniqueId; return this; }
	public long getTimestamp() { return timestamp; }
	public ChatMessageBuilder setTimestamp(long timestamp) { this.timestamp = timestamp; return this; }
	public String getContent() { return content; }
	public ChatMessageBuilder setContent(String content) { this.content = content; return this; }
	public String getFilePath() { return filePath; }
	public ChatMessageBuilder setFilePath(String filePath) { this.filePath = filePath; return this; }
	public boolean isImage() { return image; }
	public ChatMessageBuilder setImage(boolean image) { this.image = image; return this; }
	/** Length of an audio or video message. */
	public long getDuration() { return duration; }
	public ChatMessageBuilder setDuration(long duration) { this.duration = duration; return this; }
	/** For a card: "single", "group" or "channel". */
	public String getCardType() { return cardType; }
	public ChatMessageBuilder setCardType(String cardType) { this.cardType = cardType; return this; }
	/** "never_burn", "burn_after_read" or "antiShot". */
	public String getDestroy() { return destroy; }
	public ChatMessageBuilder setDestroy(String destroy) { this.destroy = destroy; return this; }
	public String getDestroyType() { return destroyType; }
	public ChatMessageBuilder setDestroyType(String destroyType) { this.destroyType = destroyType; return this; }
	public int getNoShotLength() { return noShotLength; }
	public ChatMessageBuilder setNoShotLength(int noShotLength) { this.noShotLength = noShotLength; return this; }
	public boolean isEmoticon() { return emoticon; }
	public ChatMessageBuilder setEmoticon(boolean emoticon) { this.emoticon = emoticon; return this; }
	public boolean isDirectory() { return directory; }
	public ChatMessageBuilder setDirectory(boolean directory) { this.directory = directory; return this; }
	/** Marks the messages of one broadcast, so the later ones reuse the first one's upload. */
	public String getBatchSign() { return batchSign; }
	public ChatMessageBuilder setBatchSign(String batchSign) { this.batchSign = batchSign; return this; }
	/** An already sent message whose stored file this one forwards. */
	public ChatMessage getTransform() { return transform; }
	public ChatMessageBuilder setTransform(ChatMessage transform) { this.transform = transform; return this; }
}
