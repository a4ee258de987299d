package ak.im.module;

/** A bot account the user can follow and chat with; custom bots show their own menu. */
public class AKBot {
	public String botID;
	public String name;
	public String nick;
	public String avatarKey;
	public boolean isCustom;
	/** The bot's menu as sent by the server (JSON text). */
	public String menu;
	public long stickTime;
	private boolean enable = true;
	private String sortLetters;

	public AKBot() {
	}

	public AKBot(String botID, String name, String nick) {
		this.botID = botID;
		this.name = name;
		this.nick = nick;
	}

	public boolean isEnable() { return enable; }
	public void setEnable(boolean enable) { this.enable = enable; }
	public String getSortLetters() { return sortLetters; }
	public void setSortLetters(String sortLetters) { this.sortLetters = sortLetters; }
}
