package ak.im.module;

import android.graphics.Bitmap;

/**
 * A request to join a group: who asks (requester) for which group (simple name) and why; for
 * requests "to" a group the user is not in yet, the group's public details come with it.
 */
public class JoinGroupRequestModel {
	private final String mSimpleName;
	private final String mRequester;
	private final String mReason;
	private final String mDirection;
	private String mGroupNickname;
	private String mAkeyId;
	private Bitmap mAvatar;
	private String avatarUrl;
	private String news;
	private boolean security;
	private String pushStatus;
	private boolean bannedStatus;
	private boolean audioStatus;

	public JoinGroupRequestModel(String simpleName, String requester, String reason, String direction) {
		this.mSimpleName = simpleName;
		this.mRequester = requester;
		this.mReason = reason;
		this.mDirection = direction;
	}

	public String getmSimpleName() { return mSimpleName; }
	public String getmRequester() { return mRequester; }
	public String getmReason() { return mReason; }
	/** "to" for a request the user sent, "from" for one the user is asked to handle. */
	public String getmDirection() { return mDirection; }
	public String getmGroupNickname() { return mGroupNickname; }
	public void setmGroupNickname(String mGroupNickname) { this.mGroupNickname = mGroupNickname; }
	public String getmAkeyId() { return mAkeyId; }
	public void setmAkeyId(String mAkeyId) { this.mAkeyId = mAkeyId; }
	public Bitmap getmAvatar() { return mAvatar; }
	public void setmAvatar(Bitmap mAvatar) { this.mAvatar = mAvatar; }
	public String getAvatarUrl() { return avatarUrl; }
	public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
	public String getNews() { return news; }
	public void setNews(String news) { this.news = news; }
	public boolean isSecurity() { return security; }
	public void setSecurity(boolean security) { this.security = security; }
	public String getPushStatus() { return pushStatus; }
	public void setPushStatus(String pushStatus) { this.pushStatus = pushStatus; }
	public boolean isBannedStatus() { return bannedStatus; }
	public void setBannedStatus(boolean bannedStatus) { this.bannedStatus = bannedStatus; }
	public boolean isAudioStatus() { return audioStatus; }
	public void setAudioStatus(boolean audioStatus) { this.audioStatus = audioStatus; }
}
