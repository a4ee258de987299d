/*
 * Holds one box user's username, nickname and thumbnail photo URL through plain getters and
 * setters, and is Serializable so it can be written out whole.
 */
package ak.im.module;

/** A user of the private server box. */
public class BoxTalkMember implements java.io.Serializable {
	private String username;
	private String nickname;
	private String photo_thumb_url;

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public String getPhoto_thumb_url() { return photo_thumb_url; }
	public void setPhoto_thumb_url(String photo_thumb_url) { this.photo_thumb_url = photo_thumb_url; }
}
