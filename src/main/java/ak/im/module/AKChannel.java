package ak.im.module;

/**
 * A channel (an organisation's one-way news feed) the user can follow: public channels can be
 * found by search, the default one cannot be left; stickTime above 0 pins it in the session list.
 */
public class AKChannel {
	public String channelID;
	public String name;
	public String nick;
	public String avatarKey;
	public String description;
	public String org;
	public String orgDes;
	public boolean isPublic;
	public boolean isDefault;
	public long stickTime;
	private String sortLetters;

	public String getSortLetters() { return sortLetters; }
	public void setSortLetters(String sortLetters) { this.sortLetters = sortLetters; }
}
