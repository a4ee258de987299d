/*
 * Models a group chat in memory, with members and managers kept in two concurrent maps keyed by
 * username, plus a ban list and an attention list of usernames. Lookups by JID strip everything
 * from '@' on before reading the member map, and a removal clears the user from both maps at once.
 * The list builders turn the maps into JSON objects and protobuf MucMemberInfo entries.
 * compareGroupInfo tells whether the listed settings differ, while equals and hashCode rest on the
 * full name alone.
 */
package ak.im.module;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A group chat (MUC room): its settings, members and managers keyed by username, the special
 * attention list and the group's private key bundle. Equal when the full names are.
 */
public class Group {
	private String name;
	private String simpleName;
	private String nickName;
	private String owner;
	private String news;
	private String avatarUrl;
	private String localAvatarPath;
	private String akeyId;
	private boolean security;
	private boolean onlyAudio;
	private boolean onlyOwnerVoice;
	private boolean allowSearchByAkeyId;
	private boolean pushStatus;
	private long mVersionCode;
	private long stick;
	private boolean screenShotPunish;
	private boolean readScreenShotPunish;
	private boolean pubilcGroup;
	private boolean forbiddenBlackBoard;
	private boolean allowJoinDirect;
	private boolean memberHide;
	private boolean allowRemoteDestroy;
	private boolean forbiddenCheckMemInfo;
	private boolean forbiddenBurn;
	private boolean prohibitedGroupInfo;
	private boolean allowMembersVote;
	private boolean prohibitedNickname;
	private boolean publicOfSign;
	private boolean openOfSign;
	private boolean autoOfSign;
	private String passwordOfSign;
	private boolean leaveGroupRemind;
	public boolean allowSendCard;
	private boolean groupMuc;
	private boolean joined;
	private boolean hasAutoChanged;
	private boolean hasOpenChanged;
	private boolean hasPassWordChanged;
	private boolean hasPublicChanged;
	private long oldVersion;
	private int speakFrenquency;
	private int groupMessageStoreDay;
	private Bitmap headImg;
	private User mOwner;
	private boolean member;
	private int memberCount;
	private JSONArray mAttentionList;
	/**
	 * Never null: setBanSpeakMembers always builds a fresh list, so the contains checks need no
	 * null guard.
	 */
	private List<String> banSpeakMembers = new ArrayList<>();
	private Akeychat.E2EKeysPrivateBundle mKeyBundle;
	/**
	 * The concurrent maps allow reads and updates from several threads without a lock, but they
	 * reject null keys, so each accessor below checks for null before touching them.
	 */
	private ConcurrentHashMap<String, GroupUser> memberMap = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, GroupUser> mGroupManagerMap = new ConcurrentHashMap<>();

	public Group() {
	}

	/** name is the full room name (simple@conference.domain); the simple name is its first part. */
	public Group(String name) {
		this.name = name;
		if (name != null) this.simpleName = name.split("@")[0];
	}

	public Integer getSpeakFrenquency() { return speakFrenquency; }
	/**
	 * A null argument stores 0, here and in setGroupMessageStoreDay, so both getters return a
	 * non-null Integer.
	 */
	public void setSpeakFrenquency(Integer value) { speakFrenquency = value == null ? 0 : value; }
	public Integer getGroupMessageStoreDay() { return groupMessageStoreDay; }
	public void setGroupMessageStoreDay(Integer value) { groupMessageStoreDay = value == null ? 0 : value; }
	public Bitmap getHeadImg() { return headImg; }
	public void setHeadImg(Bitmap headImg) { this.headImg = headImg; }
	public JSONArray getmAttentionList() { return mAttentionList; }
	public void setmAttentionList(JSONArray list) { this.mAttentionList = list; }
	public List<String> getBanSpeakMembers() { return banSpeakMembers; }
	/**
	 * Replaces the list instead of editing it and turns each element into text with
	 * String.valueOf: a numeric id 42 becomes "42", a null element becomes "null", and a null
	 * argument leaves an empty list.
	 */
	public void setBanSpeakMembers(List<?> members) {
		banSpeakMembers = new ArrayList<>();
		if (members != null) for (Object o : members) banSpeakMembers.add(String.valueOf(o));
	}
	/**
	 * Wraps a copy, so editing the returned array leaves banSpeakMembers unchanged.
	 */
	public JSONArray banSpeakMembersToJsonArray() { return new JSONArray(new ArrayList<>(banSpeakMembers)); }

	/** The key bundle as stored in the database (its protobuf bytes), or null. */
	public ByteString getmKeyBundle() { return mKeyBundle == null ? null : mKeyBundle.toByteString(); }
	public Akeychat.E2EKeysPrivateBundle getKeyBundle() { return mKeyBundle; }
	public void setmKeyBundle(Akeychat.E2EKeysPrivateBundle bundle) { this.mKeyBundle = bundle; }

	public ConcurrentHashMap<String, GroupUser> getMemberMap() { return memberMap; }
	/**
	 * Stores the caller's map object itself, so later changes made through either reference show
	 * in both; setmGroupManagerMap behaves the same way.
	 */
	public void setMemberList(ConcurrentHashMap<String, GroupUser> members) { this.memberMap = members; }
	public ConcurrentHashMap<String, GroupUser> getmGroupManagerMap() { return mGroupManagerMap; }
	public void setmGroupManagerMap(ConcurrentHashMap<String, GroupUser> managers) { this.mGroupManagerMap = managers; }

	public void addOneMemberIntoMap(GroupUser gu) {
		// Members are keyed by getName(), so a second user with the same name replaces the first;
		// a null user or name is skipped because the map would reject it.
		if (gu != null && gu.getName() != null) memberMap.put(gu.getName(), gu);
	}

	public void removeOneMemberFromMap(String username) {
		// Also drops the user from the manager map, so a removed member no longer counts as a
		// manager.
		if (username == null) return;
		memberMap.remove(username);
		mGroupManagerMap.remove(username);
	}

	public GroupUser getMemberByName(String username) {
		return username == null ? null : memberMap.get(username);
	}

	public GroupUser getMemberByJID(String jid) {
		// Only the part before '@' is used: 'alice@host/phone' looks up 'alice'.
		return jid == null ? null : getMemberByName(jid.split("@")[0]);
	}

	public User getUserByName(String username) {
		// Null when the username is not a member, or when the member has no User attached.
		GroupUser gu = getMemberByName(username);
		return gu == null ? null : gu.getUser();
	}

	public User getUserByJid(String jid) {
		GroupUser gu = getMemberByJID(jid);
		return gu == null ? null : gu.getUser();
	}

	public boolean isMemberInGroup(String username) {
		return username != null && memberMap.containsKey(username);
	}

	public boolean isOwner(String username) {
		// Compared with equals, so the case must match exactly; a null owner field gives false.
		return username != null && username.equals(owner);
	}

	public boolean isOwnerOrManager(String username) {
		// The owner passes even when absent from the manager map.
		return isOwner(username) || (username != null && mGroupManagerMap.containsKey(username));
	}

	/** The owner as a user (for public groups found by search, a stranger). */
	public User getmOwner() { return mOwner; }
	public void setmOwner(User mOwner) { this.mOwner = mOwner; }
	/** For a public group found by search: whether the user is in it already. */
	public boolean isMember() { return member; }
	public void setMember(boolean member) { this.member = member; }
	/** The member count the server reports, which may exceed the members known locally. */
	public int getMemberCount() { return memberCount; }
	public void setMemberCount(int memberCount) { this.memberCount = memberCount; }

	public boolean isMemberBanSpeak(String username) {
		return username != null && banSpeakMembers.contains(username);
	}

	public boolean isMemberInAttentionList(String username) {
		// JSONArray.contains uses equals, so only an entry that is the same String matches; a null
		// list means no one is in it.
		return username != null && mAttentionList != null && mAttentionList.contains(username);
	}

	public boolean hadSetAkeyId() {
		return !TextUtils.isEmpty(akeyId);
	}

	/** A group is complete once it knows its owner and has members. */
	public boolean isComplete() {
		// An empty owner string or an empty member map both count as incomplete.
		return !TextUtils.isEmpty(owner) && !memberMap.isEmpty();
	}

	public int getRealGroupMemberCount() {
		// Counts only the members loaded locally, unlike getMemberCount, which is the server's
		// figure.
		return memberMap.size();
	}

	public ArrayList<String> getMemberListName() {
		return new ArrayList<>(memberMap.keySet());
	}

	/** The members' JIDs, or null when the group has no members yet. */
	public ArrayList<String> getJidsStrList() {
		// Returns null, not an empty list, when there are no members; members without a User or a
		// JID are skipped, so a non-null result can still be empty.
		if (memberMap.isEmpty()) return null;
		ArrayList<String> jids = new ArrayList<>();
		for (GroupUser gu : memberMap.values()) {
			User u = gu.getUser();
			if (u != null && u.getJID() != null) jids.add(u.getJID());
		}
		return jids;
	}

	/** Up to count members whose names are not in excluded. */
	public ArrayList<GroupUser> getSomeGroupUser(ArrayList<String> excluded, int count) {
		// Stops once count members are collected. The map's iteration order is unspecified, so
		// which members come back is not fixed; a count of 0 or less gives an empty list, and a
		// null excluded list excludes no one.
		ArrayList<GroupUser> list = new ArrayList<>();
		for (Map.Entry<String, GroupUser> e : memberMap.entrySet()) {
			if (list.size() >= count) break;
			if (excluded == null || !excluded.contains(e.getKey())) list.add(e.getValue());
		}
		return list;
	}

	/** Members as {"username", "nickname"} objects: the members_info column's JSON form. */
	public List<Object> getMemberInfoList() {
		return toInfoList(memberMap);
	}

	public List<Object> getManagerInfoList() {
		return toInfoList(mGroupManagerMap);
	}

	/**
	 * Each entry becomes {username: map key, nickname: member's nickname}; the key is used, not
	 * the member's own name, and a null nickname is put as null.
	 */
	private static List<Object> toInfoList(Map<String, GroupUser> map) {
		List<Object> list = new ArrayList<>();
		for (Map.Entry<String, GroupUser> e : map.entrySet()) {
			JSONObject o = new JSONObject();
			o.put(GroupUser.USER_NAME, e.getKey());
			o.put(GroupUser.NICKNAME, e.getValue().getmNickname());
			list.add(o);
		}
		return list;
	}

	public List<Akeychat.MucMemberInfo> getMucMemberInfoList() {
		List<Akeychat.MucMemberInfo> list = new ArrayList<>();
		for (Map.Entry<String, GroupUser> e : memberMap.entrySet()) {
			Akeychat.MucMemberInfo.Builder b = Akeychat.MucMemberInfo.newBuilder().setUsername(e.getKey());
			String nick = e.getValue().getmNickname();
			// The nickname is set only when present, because protobuf builder setters throw on
			// null.
			if (nick != null) b.setNickname(nick);
			list.add(b.build());
		}
		return list;
	}

	public List<String> getMucManagerInfoList() {
		// Only the managers' usernames, copied into a new list so the caller can change it freely.
		return new ArrayList<>(mGroupManagerMap.keySet());
	}

	/** Hex MD5 of the full name: the group's avatar file name. */
	public String getMD5Name() {
		try {
			// A null name is hashed as the text "null"; BigInteger(1, d) reads the digest as
			// positive, and %032x pads with leading zeros, so the result is always 32 hex
			// characters.
			byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(name).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			return String.valueOf(name).replaceAll("[^A-Za-z0-9]", "_");
		}
	}

	/** Whether the settings the server syncs are all the same as other's. */
	public boolean compareGroupInfo(Group other) {
		if (other == null) return false;
		// Compares only the fields named here, and compares members and managers by username sets
		// alone; a nickname change inside a member, or a change in any flag not listed, leaves the
		// result true.
		return Objects.equals(name, other.name) && Objects.equals(nickName, other.nickName)
				&& Objects.equals(owner, other.owner) && Objects.equals(news, other.news)
				&& Objects.equals(avatarUrl, other.avatarUrl) && Objects.equals(akeyId, other.akeyId)
				&& mVersionCode == other.mVersionCode && security == other.security
				&& onlyAudio == other.onlyAudio && onlyOwnerVoice == other.onlyOwnerVoice
				&& allowSearchByAkeyId == other.allowSearchByAkeyId && screenShotPunish == other.screenShotPunish
				&& pubilcGroup == other.pubilcGroup && pushStatus == other.pushStatus
				&& memberMap.keySet().equals(other.memberMap.keySet())
				&& mGroupManagerMap.keySet().equals(other.mGroupManagerMap.keySet());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Group)) return false;
		// Identity is the full name alone, so two groups with null names are equal; name must not
		// change while a Group sits in a hash-based collection, since hashCode follows it.
		return Objects.equals(name, ((Group) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		// Only the name, nickname and version are shown.
		return "Group{name=" + name + ", nick=" + nickName + ", ver=" + mVersionCode + "}";
	}

	public String getName() { return name; }
	/**
	 * Leaves simpleName as it was; only the String constructor derives simpleName from the name.
	 */
	public void setName(String name) { this.name = name; }
	public String getSimpleName() { return simpleName; }
	public void setSimpleName(String simpleName) { this.simpleName = simpleName; }
	public String getNickName() { return nickName; }
	public void setNickName(String nickName) { this.nickName = nickName; }
	public String getOwner() { return owner; }
	public void setOwner(String owner) { this.owner = owner; }
	public String getNews() { return news; }
	public void setNews(String news) { this.news = news; }
	public String getAvatarUrl() { return avatarUrl; }
	public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
	public String getLocalAvatarPath() { return localAvatarPath; }
	public void setLocalAvatarPath(String localAvatarPath) { this.localAvatarPath = localAvatarPath; }
	public String getAkeyId() { return akeyId; }
	public void setAkeyId(String akeyId) { this.akeyId = akeyId; }
	public boolean isSecurity() { return security; }
	public void setSecurity(boolean security) { this.security = security; }
	public boolean isOnlyAudio() { return onlyAudio; }
	public void setOnlyAudio(boolean onlyAudio) { this.onlyAudio = onlyAudio; }
	public boolean isOnlyOwnerVoice() { return onlyOwnerVoice; }
	public void setOnlyOwnerVoice(boolean onlyOwnerVoice) { this.onlyOwnerVoice = onlyOwnerVoice; }
	public boolean getAllowSearchByAkeyId() { return allowSearchByAkeyId; }
	public void setAllowSearchByAkeyId(boolean allowSearchByAkeyId) { this.allowSearchByAkeyId = allowSearchByAkeyId; }
	public boolean getPushStatus() { return pushStatus; }
	public void setPushStatus(boolean pushStatus) { this.pushStatus = pushStatus; }
	public long getmVersionCode() { return mVersionCode; }
	public void setmVersionCode(long mVersionCode) { this.mVersionCode = mVersionCode; }
	public long getStick() { return stick; }
	public void setStick(long stick) { this.stick = stick; }
	public boolean isScreenShotPunish() { return screenShotPunish; }
	public void setScreenShotPunish(boolean screenShotPunish) { this.screenShotPunish = screenShotPunish; }
	public boolean isReadScreenShotPunish() { return readScreenShotPunish; }
	public void setReadScreenShotPunish(boolean readScreenShotPunish) { this.readScreenShotPunish = readScreenShotPunish; }
	public boolean isPubilcGroup() { return pubilcGroup; }
	public void setPubilcGroup(boolean pubilcGroup) { this.pubilcGroup = pubilcGroup; }
	public boolean isForbiddenBlackBoard() { return forbiddenBlackBoard; }
	public void setForbiddenBlackBoard(boolean forbiddenBlackBoard) { this.forbiddenBlackBoard = forbiddenBlackBoard; }
	public boolean isAllowJoinDirect() { return allowJoinDirect; }
	public void setAllowJoinDirect(boolean allowJoinDirect) { this.allowJoinDirect = allowJoinDirect; }
	public boolean isMemberHide() { return memberHide; }
	public void setMemberHide(boolean memberHide) { this.memberHide = memberHide; }
	public boolean isAllowRemoteDestroy() { return allowRemoteDestroy; }
	public void setAllowRemoteDestroy(boolean allowRemoteDestroy) { this.allowRemoteDestroy = allowRemoteDestroy; }
	public boolean isForbiddenCheckMemInfo() { return forbiddenCheckMemInfo; }
	public void setForbiddenCheckMemInfo(boolean forbiddenCheckMemInfo) { this.forbiddenCheckMemInfo = forbiddenCheckMemInfo; }
	public boolean isForbiddenBurn() { return forbiddenBurn; }
	public void setForbiddenBurn(boolean forbiddenBurn) { this.forbiddenBurn = forbiddenBurn; }
	public boolean isProhibitedGroupInfo() { return prohibitedGroupInfo; }
	public void setProhibitedGroupInfo(boolean prohibitedGroupInfo) { this.prohibitedGroupInfo = prohibitedGroupInfo; }
	public boolean getAllowMembersVote() { return allowMembersVote; }
	public void setAllowMembersVote(boolean allowMembersVote) { this.allowMembersVote = allowMembersVote; }
	public boolean isProhibitedNickname() { return prohibitedNickname; }
	public void setProhibitedNickname(boolean prohibitedNickname) { this.prohibitedNickname = prohibitedNickname; }
	public boolean isPublicOfSign() { return publicOfSign; }
	public void setPublicOfSign(boolean publicOfSign) { this.publicOfSign = publicOfSign; }
	public boolean isOpenOfSign() { return openOfSign; }
	public void setOpenOfSign(boolean openOfSign) { this.openOfSign = openOfSign; }
	public boolean isAutoOfSign() { return autoOfSign; }
	public void setAutoOfSign(boolean autoOfSign) { this.autoOfSign = autoOfSign; }
	public String getPasswordOfSign() { return passwordOfSign; }
	public void setPasswordOfSign(String passwordOfSign) { this.passwordOfSign = passwordOfSign; }
	public boolean isLeaveGroupRemind() { return leaveGroupRemind; }
	public void setLeaveGroupRemind(boolean leaveGroupRemind) { this.leaveGroupRemind = leaveGroupRemind; }
	public boolean isAllowSendCard() { return allowSendCard; }
	public void setAllowSendCard(boolean allowSendCard) { this.allowSendCard = allowSendCard; }
	public boolean isGroupMuc() { return groupMuc; }
	public void setGroupMuc(boolean groupMuc) { this.groupMuc = groupMuc; }
	public boolean isJoined() { return joined; }
	public void setJoined(boolean joined) { this.joined = joined; }
	public boolean isHasAutoChanged() { return hasAutoChanged; }
	public void setHasAutoChanged(boolean hasAutoChanged) { this.hasAutoChanged = hasAutoChanged; }
	public boolean isHasOpenChanged() { return hasOpenChanged; }
	public void setHasOpenChanged(boolean hasOpenChanged) { this.hasOpenChanged = hasOpenChanged; }
	public boolean isHasPassWordChanged() { return hasPassWordChanged; }
	public void setHasPassWordChanged(boolean hasPassWordChanged) { this.hasPassWordChanged = hasPassWordChanged; }
	public boolean isHasPublicChanged() { return hasPublicChanged; }
	public void setHasPublicChanged(boolean hasPublicChanged) { this.hasPublicChanged = hasPublicChanged; }
	public long getOldVersion() { return oldVersion; }
	public void setOldVersion(long oldVersion) { this.oldVersion = oldVersion; }
}
