package ak.im.module;

/**
 * The body of a system notification message (friend and group requests and their results,
 * group exits, complaints), parsed from its JSON. remoteUser carries the other party's public
 * profile when that user is not known locally.
 */
public class NotificationBean {
	public String id;
	public String notificationType;
	public String status;
	public String requester = "";
	public String requesterJid;
	public String requesterNickName = "";
	public String receiver = "";
	public String receiverJid;
	public String operator = "";
	public String reason;
	public String content = "";
	public String mucroom;
	public String groupNickName;
	public String groupAvatarUrl;
	public String exitGroupType;
	public String target_type;
	public String target_username;
	public String target_mucroom;
	public String content_type;
	public String complain_type;
	public String canceled_count = "";
	public String added_complain_count = "";
	public String first_phone = "";
	public boolean isNeedNoticeUser;
	public RemoteUser remoteUser;

	/** The other party's public profile. */
	public static class RemoteUser {
		public String name;
		public String nick;
		public String akeyid;
		public String thumbkey;
		public String serverId;
	}

	public String getNotificationType() { return notificationType; }
	public String getMucroom() { return mucroom; }
	public String getRequester() { return requester; }
}
