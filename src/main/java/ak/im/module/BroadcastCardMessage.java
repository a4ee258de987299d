/*
 * Builds a broadcast contact card row from a builder. The card type and the shown name are fixed
 * when the row is made, while the nickname and avatar are filled in later through setters.
 */
package ak.im.module;

import java.util.ArrayList;

/** A broadcast contact card: name is the user, group or channel the card shows. */
public class BroadcastCardMessage extends BroadcastBaseMessage {
	private final String cardType;
	private final String name;
	private String nickname;
	private String avatarUrl;

	public BroadcastCardMessage(ArrayList<String> sendTargets, ChatMessageBuilder builder) {
		super(sendTargets, builder);
		this.cardType = builder.getCardType();
		// The name comes from the builder's content text.
		this.name = builder.getContent();
	}

	public String getCardType() { return cardType; }
	public String getName() { return name; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public String getAvatarUrl() { return avatarUrl; }
	public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
}
