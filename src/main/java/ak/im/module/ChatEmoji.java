package ak.im.module;

/** An emoji of the chat input's emoji panel: its image (a drawable id) and the character it stands for. */
public class ChatEmoji {
	private int id;
	private String character;

	public ChatEmoji() {
	}

	public ChatEmoji(int id, String character) {
		this.id = id;
		this.character = character;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getCharacter() { return character; }
	public void setCharacter(String character) { this.character = character; }
}
