package ak.im.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * What every chat message has: its unique id, the chat it belongs to (with, chatType "single",
 * "group", "channel", "bot" or "unstable"), the sender, its type ("text", "image", "file", ...),
 * status and destroy setting; plus the structured bodies some types carry.
 */
public class IMMessage {
	protected String uniqueId;
	protected String with;
	protected String from;
	protected String chatType;
	protected String type;
	protected String status;
	protected String destroy;
	/** The sending device (resource) of the sender. */
	protected String fromHD;

	/** The approval a workflow notification message is about (parsed from its JSON body). */
	public static class ApprovalNoticeInfo {
		private String workflowid;
		private String workflowdefineid;
		private String status;
		private String author;
		private String operator;
		private Object data;

		public String getWorkflowid() { return workflowid; }
		public void setWorkflowid(String workflowid) { this.workflowid = workflowid; }
		public String getWorkflowdefineid() { return workflowdefineid; }
		public void setWorkflowdefineid(String workflowdefineid) { this.workflowdefineid = workflowdefineid; }
		public String getStatus() { return status; }
		public void setStatus(String status) { this.status = status; }
		public String getAuthor() { return author; }
		public void setAuthor(String author) { this.author = author; }
		public String getOperator() { return operator; }
		public void setOperator(String operator) { this.operator = operator; }
		public Object getData() { return data; }
		public void setData(Object data) { this.data = data; }
	}

	/** One article of a channel's article message. */
	public static class ArticleMsgInfo implements Parcelable {
		public String articleId;
		public String articleTitle;
		public String articleAbstract;
		public String articleImgKey;
		public String channelNick;
		public long timestamp;

		public ArticleMsgInfo() {
		}

		protected ArticleMsgInfo(Parcel in) {
			articleId = in.readString();
			articleTitle = in.readString();
			articleAbstract = in.readString();
			articleImgKey = in.readString();
			channelNick = in.readString();
			timestamp = in.readLong();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(articleId);
			dest.writeString(articleTitle);
			dest.writeString(articleAbstract);
			dest.writeString(articleImgKey);
			dest.writeString(channelNick);
			dest.writeLong(timestamp);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<ArticleMsgInfo> CREATOR = new Creator<ArticleMsgInfo>() {
			@Override
			public ArticleMsgInfo createFromParcel(Parcel in) {
				return new ArticleMsgInfo(in);
			}

			@Override
			public ArticleMsgInfo[] newArray(int size) {
				return new ArticleMsgInfo[size];
			}
		};
	}

	/** A shared contact card: a user ("single"), a group or a channel. */
	public static class CardInfo {
		public String cardType;
		public String name;
		public String nickname;
		public String akeyId;
		public String avatarUrl;
	}

	/** Whether the message was sent encrypted, so its content is not shown in plain places. */
	public static boolean isRawEncryption(ChatMessage message) {
		return message != null && "encryption".equals(message.getSecurity());
	}

	/** A status other than "error" (failed to send). */
	public static boolean isNormalStatus(String status) {
		return !"error".equals(status);
	}

	public String getFromHD() { return fromHD; }
	public void setFromHD(String fromHD) { this.fromHD = fromHD; }
	public String getUniqueId() { return uniqueId; }
	public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
	public String getWith() { return with; }
	public void setWith(String with) { this.with = with; }
	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }
	public String getChatType() { return chatType; }
	public void setChatType(String chatType) { this.chatType = chatType; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getDestroy() { return destroy; }
	public void setDestroy(String destroy) { this.destroy = destroy; }

	/** Messages are the same when their unique ids are. */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof IMMessage)) return false;
		return uniqueId != null && uniqueId.equals(((IMMessage) o).uniqueId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uniqueId);
	}
}
