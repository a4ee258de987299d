package ak.im.module;

/** An emoji of the chat input's emoji panel: its id and the character it stands for. */
public class ChatEmoji {
	private String id;
	private String character;

	public ChatEmoji() {
	}

	public ChatEmoji(String id, String character) {
		this.id = id;
		this.character = character;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getCharacter() { return character; }
	public void setCharacter(String character) { this.character = character; }
}
