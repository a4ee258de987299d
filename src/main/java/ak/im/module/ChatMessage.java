/*
 * Holds one chat message's own fields on top of the ones it inherits, and moves them through
 * Android's Parcel. writeToParcel writes, in this order, a fixed 26-string array, the sequence
 * number, the mention list as JSON text, a fixed 7-boolean array, an optional card block and four
 * protobuf bodies as byte arrays. The Parcel constructor, reached through CREATOR, reads them back
 * in exactly that order. Static helpers test type and chat-type strings, loadsCardInfo fills the
 * card from JSON, and the remaining methods answer questions about the attachment, the article
 * list and folder state.
 */
package ak.im.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSON;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;

import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.app.CallLog;

import java.io.File;
import java.util.ArrayList;

import ak.im.modules.redpacket.RedPacketMessageBody;

/**
 * One message of a chat as the app stores and shows it: the common fields of {@link IMMessage},
 * its text or attachment, direction ("send"/"recv"), read state, time, sequence number in the
 * chat, and the bodies of the special types (cards, articles, calls, votes, sign-ins, ...).
 */
public class ChatMessage extends IMMessage implements Parcelable {
	private String id;
	private String content;
	private String dir;
	private String readStatus;
	private String security;
	private String time;
	private String timestamp;
	/** Sequence number of the message in its chat (Kotlin callers read the field). */
	public Long mSeqNO;
	/**
	 * Crosses a parcel as the string from dumps(true), and is rebuilt from it with
	 * Attachment.loads.
	 */
	private Attachment attachment;
	private String aKeyType;
	private String batchSign;
	private String msgStorage;
	private String bot_type;
	private String mimoTalkChatType;
	private String unStableChatOwner;
	private String mAttention;
	/**
	 * Mentioned JIDs as a fastjson array; it crosses a parcel as its JSON text, or as a null
	 * string when absent.
	 */
	private JSONArray mBeAtJidsList;
	private String replyInfo;
	private String articleTitle;
	/** The cover image key of an article message. */
	private String articleImg;
	private ArrayList<ArticleMsgInfo> articlesInfo;
	private CardInfo cardInfo;
	private ApprovalNoticeInfo approvalNoticeInfo;
	private NotificationBean notificationBean;
	private CallInfo callInfo;
	private CallLog callLog;
	private RedPacketMessageBody redPacketMessageBody;
	private Akeychat.AKWebShare shareInfo;
	private Akeychat.MucReviewMessageInfo mReviewInfo;
	private Akeychat.MucVoteMessageInfo mVoteInfo;
	private Akeychat.MucSignInInfo inInfo;
	/**
	 * The seven flags from imageFile down to needCheckWhetherMsgExist travel as one boolean array,
	 * so their positions must match in writeToParcel and in the reading constructor.
	 */
	private boolean imageFile;
	private boolean gif;
	private boolean refGif;
	private boolean directory;
	private boolean newTransform;
	private boolean pPrivacy;
	private boolean needCheckWhetherMsgExist;

	/** The state of a voice or video call a call message tells of. */
	public static class CallInfo {
		private String callType;
		private String callStatus;
		private long length;

		public String getCallType() { return callType; }
		public void setCallType(String callType) { this.callType = callType; }
		public String getCallStatus() { return callStatus; }
		public void setCallStatus(String callStatus) { this.callStatus = callStatus; }
		public long getLength() { return length; }
		public void setLength(long length) { this.length = length; }
	}

	public ChatMessage() {
	}

	/** Carries the message between screens: its fields, attachment, card and protobuf bodies. */
	protected ChatMessage(Parcel in) {
		// The length must equal the 26 strings writeToParcel writes, because
		// Parcel.readStringArray throws when the lengths differ; the slot order is the wire
		// format, so a new string field needs the same index on both sides.
		String[] s = new String[26];
		in.readStringArray(s);
		// Slots 0 to 7 fill the fields inherited from IMMessage, slots 8 to 24 fill this class's
		// strings, and slot 25 holds the attachment text.
		uniqueId = s[0]; with = s[1]; from = s[2]; chatType = s[3]; type = s[4]; status = s[5];
		destroy = s[6]; fromHD = s[7]; id = s[8]; content = s[9]; dir = s[10]; readStatus = s[11];
		security = s[12]; time = s[13]; timestamp = s[14]; aKeyType = s[15]; batchSign = s[16];
		msgStorage = s[17]; bot_type = s[18]; mimoTalkChatType = s[19]; unStableChatOwner = s[20];
		mAttention = s[21]; replyInfo = s[22]; articleTitle = s[23]; articleImg = s[24];
		attachment = Attachment.loads(s[25]);
		// readValue gives back the boxed Long written by writeValue, so an unset sequence number
		// comes back as null rather than 0.
		mSeqNO = (Long) in.readValue(Long.class.getClassLoader());
		String atJids = in.readString();
		// A null string marks a missing mention list; otherwise fastjson parses the JSON text back
		// into a JSONArray.
		mBeAtJidsList = atJids == null ? null : JSON.parseArray(atJids);
		// Seven slots matching the array written in writeToParcel; readBooleanArray also throws
		// when the length disagrees.
		boolean[] flags = new boolean[7];
		in.readBooleanArray(flags);
		imageFile = flags[0]; gif = flags[1]; refGif = flags[2]; directory = flags[3];
		newTransform = flags[4]; pPrivacy = flags[5]; needCheckWhetherMsgExist = flags[6];
		// A marker of 1 means the five card strings follow in the order cardType, name, nickname,
		// akeyId, avatarUrl; 0 means no card and nothing more is read for it.
		if (in.readInt() == 1) {
			cardInfo = new CardInfo();
			cardInfo.cardType = in.readString();
			cardInfo.name = in.readString();
			cardInfo.nickname = in.readString();
			cardInfo.akeyId = in.readString();
			cardInfo.avatarUrl = in.readString();
		}
		// The four protobuf bodies come in the order share, review, vote, sign-in; a null array,
		// which is written for an absent body, leaves that field null.
		try {
			byte[] b = in.createByteArray();
			if (b != null) shareInfo = Akeychat.AKWebShare.parseFrom(b);
			b = in.createByteArray();
			if (b != null) mReviewInfo = Akeychat.MucReviewMessageInfo.parseFrom(b);
			b = in.createByteArray();
			if (b != null) mVoteInfo = Akeychat.MucVoteMessageInfo.parseFrom(b);
			b = in.createByteArray();
			if (b != null) inInfo = Akeychat.MucSignInInfo.parseFrom(b);
		} catch (InvalidProtocolBufferException e) {
			// Bytes that fail to parse abort the whole read with an unchecked exception, so
			// createFromParcel throws instead of returning a partly filled message.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order and count are the format ChatMessage(Parcel) reads; the last of the 26
		// strings is the attachment's dumps(true) text, or null.
		dest.writeStringArray(new String[]{uniqueId, with, from, chatType, type, status, destroy, fromHD, id,
				content, dir, readStatus, security, time, timestamp, aKeyType, batchSign, msgStorage, bot_type,
				mimoTalkChatType, unStableChatOwner, mAttention, replyInfo, articleTitle, articleImg,
				attachment == null ? null : attachment.dumps(true)});
		// writeValue keeps the null case of the boxed sequence number, which writeLong could not.
		dest.writeValue(mSeqNO);
		dest.writeString(mBeAtJidsList == null ? null : mBeAtJidsList.toJSONString());
		dest.writeBooleanArray(new boolean[]{imageFile, gif, refGif, directory, newTransform, pPrivacy,
				needCheckWhetherMsgExist});
		// Marker for the optional card block: 0 means none, and 1 means five strings follow.
		dest.writeInt(cardInfo == null ? 0 : 1);
		if (cardInfo != null) {
			dest.writeString(cardInfo.cardType);
			dest.writeString(cardInfo.name);
			dest.writeString(cardInfo.nickname);
			dest.writeString(cardInfo.akeyId);
			dest.writeString(cardInfo.avatarUrl);
		}
		// writeByteArray(null) makes createByteArray return null on the reading side, which is how
		// an absent body survives the trip.
		dest.writeByteArray(shareInfo == null ? null : shareInfo.toByteArray());
		dest.writeByteArray(mReviewInfo == null ? null : mReviewInfo.toByteArray());
		dest.writeByteArray(mVoteInfo == null ? null : mVoteInfo.toByteArray());
		dest.writeByteArray(inInfo == null ? null : inInfo.toByteArray());
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no content flags to report.
		return 0;
	}

	/**
	 * Parcelable needs this static field; it rebuilds messages through the Parcel constructor.
	 */
	public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
		@Override
		public ChatMessage createFromParcel(Parcel in) {
			return new ChatMessage(in);
		}

		@Override
		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}
	};

	/** Message types that tell of a call. */
	public static boolean isCallType(String type) {
		// An exact, case-sensitive match against five type names; null or any other value yields
		// false.
		return "call".equals(type) || "voip_call".equals(type) || "ak_call".equals(type)
				|| "ak_mcu_call".equals(type) || "sip_call".equals(type);
	}

	/** Chat types that behave as a one-to-one chat: everything but a group. */
	public static boolean isGeneralizedSingleMessage(String chatType) {
		// An exact match on four chat types; any other value, including null, yields false.
		return "single".equals(chatType) || "unstable".equals(chatType) || "bot".equals(chatType)
				|| "channel".equals(chatType);
	}

	/** Reads a card message's body: {"card_type", "name", "nickname", "akeyid", "photo_thumb_url"}. */
	public void loadsCardInfo(String json) {
		// Null or empty input returns early and keeps any card already set, whereas malformed JSON
		// below clears it.
		if (TextUtils.isEmpty(json)) return;
		try {
			JSONObject o = new JSONObject(json);
			CardInfo ci = new CardInfo();
			// A missing key leaves its field null rather than "", because of the null fallback;
			// for {"card_type":"single","name":"u1"}, cardType is "single", name is "u1" and the
			// other three are null.
			ci.cardType = o.optString("card_type", null);
			ci.name = o.optString("name", null);
			ci.nickname = o.optString("nickname", null);
			ci.akeyId = o.optString("akeyid", null);
			ci.avatarUrl = o.optString("photo_thumb_url", null);
			// The card is assigned only once it is fully built, so a parse failure never leaves a
			// half-filled card.
			cardInfo = ci;
		} catch (JSONException e) {
			cardInfo = null;
		}
	}

	/** For a received file message: whether its file is already on this device. */
	public boolean msgRecvFileisDownloaded() {
		// srcUri is treated as a local file path. No attachment or an empty path means not
		// downloaded; otherwise the answer is whether that file exists at the moment of the call.
		if (attachment == null || TextUtils.isEmpty(attachment.getSrcUri())) return false;
		return new File(attachment.getSrcUri()).exists();
	}

	/** An article message with more than one article. */
	public boolean isMultipleArticleMsg() {
		// Null or a single article gives false; two or more give true.
		return articlesInfo != null && articlesInfo.size() > 1;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getDir() { return dir; }
	public void setDir(String dir) { this.dir = dir; }
	public String getReadStatus() { return readStatus; }
	public void setReadStatus(String readStatus) { this.readStatus = readStatus; }
	public String getSecurity() { return security; }
	public void setSecurity(String security) { this.security = security; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public String getTimestamp() { return timestamp; }
	public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
	/**
	 * Null when no sequence number has been assigned.
	 */
	public Long getmSeqNO() { return mSeqNO; }
	public void setmSeqNO(Long mSeqNO) { this.mSeqNO = mSeqNO; }
	public Attachment getAttachment() { return attachment; }
	public void setAttachment(Attachment attachment) { this.attachment = attachment; }
	public String getAKeyType() { return aKeyType; }
	public void setAKeyType(String aKeyType) { this.aKeyType = aKeyType; }
	public String getBatchSign() { return batchSign; }
	public void setBatchSign(String batchSign) { this.batchSign = batchSign; }
	public String getMsgStorage() { return msgStorage; }
	public void setMsgStorage(String msgStorage) { this.msgStorage = msgStorage; }
	public String getBot_type() { return bot_type; }
	public void setBot_type(String bot_type) { this.bot_type = bot_type; }
	public String getMimoTalkChatType() { return mimoTalkChatType; }
	public void setMimoTalkChatType(String mimoTalkChatType) { this.mimoTalkChatType = mimoTalkChatType; }
	public String getUnStableChatOwner() { return unStableChatOwner; }
	public void setUnStableChatOwner(String unStableChatOwner) { this.unStableChatOwner = unStableChatOwner; }
	public String getmAttention() { return mAttention; }
	public void setmAttention(String mAttention) { this.mAttention = mAttention; }
	public JSONArray getmBeAtJidsList() { return mBeAtJidsList; }
	public void setmBeAtJidsList(JSONArray mBeAtJidsList) { this.mBeAtJidsList = mBeAtJidsList; }
	public String getReplyInfo() { return replyInfo; }
	public void setReplyInfo(String replyInfo) { this.replyInfo = replyInfo; }
	public String getArticleTitle() { return articleTitle; }
	public void setArticleTitle(String articleTitle) { this.articleTitle = articleTitle; }
	public String getArticleImg() { return articleImg; }
	public void setArticleImg(String articleImg) { this.articleImg = articleImg; }
	public ArrayList<ArticleMsgInfo> getArticlesInfo() { return articlesInfo; }
	public void setArticlesInfo(ArrayList<ArticleMsgInfo> articlesInfo) { this.articlesInfo = articlesInfo; }
	public CardInfo getCardInfo() { return cardInfo; }
	public void setCardInfo(CardInfo cardInfo) { this.cardInfo = cardInfo; }
	public ApprovalNoticeInfo getApprovalNoticeInfo() { return approvalNoticeInfo; }
	public void setApprovalNoticeInfo(ApprovalNoticeInfo approvalNoticeInfo) { this.approvalNoticeInfo = approvalNoticeInfo; }
	public NotificationBean getNotificationBean() { return notificationBean; }
	public void setNotificationBean(NotificationBean notificationBean) { this.notificationBean = notificationBean; }
	public CallInfo getCallInfo() { return callInfo; }
	public void setCallInfo(CallInfo callInfo) { this.callInfo = callInfo; }
	public CallLog getCallLog() { return callLog; }
	public void setCallLog(CallLog callLog) { this.callLog = callLog; }
	public RedPacketMessageBody getRedPacketMessageBody() { return redPacketMessageBody; }
	public void setRedPacketMessageBody(RedPacketMessageBody body) { this.redPacketMessageBody = body; }
	public Akeychat.AKWebShare getShareInfo() { return shareInfo; }
	public void setShareInfo(Akeychat.AKWebShare shareInfo) { this.shareInfo = shareInfo; }
	public Akeychat.MucReviewMessageInfo getmReviewInfo() { return mReviewInfo; }
	public void setmReviewInfo(Akeychat.MucReviewMessageInfo mReviewInfo) { this.mReviewInfo = mReviewInfo; }
	public Akeychat.MucVoteMessageInfo getmVoteInfo() { return mVoteInfo; }
	public void setmVoteInfo(Akeychat.MucVoteMessageInfo mVoteInfo) { this.mVoteInfo = mVoteInfo; }
	public Akeychat.MucSignInInfo getInInfo() { return inInfo; }
	public void setInInfo(Akeychat.MucSignInInfo inInfo) { this.inInfo = inInfo; }
	public boolean isImageFile() { return imageFile; }
	public void setImageFile(boolean imageFile) { this.imageFile = imageFile; }
	public boolean isGif() { return gif; }
	public void setGif(boolean gif) { this.gif = gif; }
	public boolean isRefGif() { return refGif; }
	public void setRefGif(boolean refGif) { this.refGif = refGif; }
	/** A folder: so marked, or its attachment (as sent and stored) is of akcType "directory". */
	public boolean isDirectory() { return directory || attachment != null && "directory".equals(attachment.getAkcType()); }
	public void setDirectory(boolean directory) { this.directory = directory; }
	public boolean isNewTransform() { return newTransform; }
	public void setNewTransform(boolean newTransform) { this.newTransform = newTransform; }
	public boolean ispPrivacy() { return pPrivacy; }
	public void setpPrivacy(boolean pPrivacy) { this.pPrivacy = pPrivacy; }
	public boolean isNeedCheckWhetherMsgExist() { return needCheckWhetherMsgExist; }
	public void setNeedCheckWhetherMsgExist(boolean value) { this.needCheckWhetherMsgExist = value; }

	@Override
	public String toString() {
		// Shows only the identity, chat partner, type and sequence number; content and attachment
		// are not included.
		return "ChatMessage{uniqueId=" + uniqueId + ", with=" + with + ", type=" + type + ", seq=" + mSeqNO + "}";
	}
}
