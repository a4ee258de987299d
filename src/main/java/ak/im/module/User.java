/*
 * Holds one person's data as mutable fields with plain accessors, plus a few derived views.
 * Display names fall back from the remark to the nickname to the account name. Labels move between
 * a text form (label) and a list (labelArray), and setNickName keeps the pinyin and sort letter in
 * step with the nickname. Identity is the account name alone, so hash-based sets and maps keep one
 * User per name whatever the other fields hold. compareFriendInfo checks a wider set of synced
 * fields to tell whether a stored copy changed, clone gives independent friend sets and lists, and
 * the Parcel form carries only a subset of the fields.
 */
package ak.im.module;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * A contact, stranger or the signed-in user: profile, organisation place, contact info and the
 * public key bundle that messages to the user are encrypted with. Equal when the names are.
 */
public class User implements Cloneable, Parcelable {

	/** Key under which views keep the User they show (an application-range tag key). */
	public static final int userKeyHash = (User.class.getName().hashCode() & 0x00FFFFFF) | 0x7E000000;

	/**
	 * The only key of equals and hashCode, so renaming a User that sits in a HashSet or is a
	 * HashMap key leaves it filed under its old hash.
	 */
	private String name;
	private String JID;
	private String nickName;
	private String namepy;
	/**
	 * Derived from namepy by setNickName; setNamepy and loadNicknameAndNamePY set it as given,
	 * without recomputing it.
	 */
	private String sortLetters;
	private String namecode;
	private String nameFirstChar;
	private String remarkNickName;
	private String gender;
	private String remark;
	private String region;
	private String headImgThumb;
	private String headImgOrignal;
	/**
	 * In-memory image only: it is not parcelled, is shared between a user and its clone, and is
	 * not checked by compareFriendInfo.
	 */
	private Bitmap headImg;
	private String bindingID;
	private String mPlatform;
	private String appVer;
	private boolean showPhoneNumber;
	private String akeyId;
	private boolean passcodeSwitch;
	private boolean screenShotPunish;
	private long mDepartment;
	private long stick;
	private String mGroup;
	/**
	 * Set together with mGroup only by setGroup; setmGroup and clearGroupInfo leave it unchanged.
	 */
	private boolean groupFromServer;
	private float mSortNumber;
	private Akeychat.E2EKeysPublicBundle mPubKeyBundle;
	private String publicKey;
	private String duty;
	/**
	 * Text form of the labels; setLabel does not refresh labelArray, which changes only through
	 * formatLabels or setLabelArray.
	 */
	private String label;
	/**
	 * Null until formatLabels or setLabelArray runs; after either it is a list, empty when there
	 * are no labels.
	 */
	private List<String> labelArray;
	private String phone;
	private String securityPhone;
	private String weChatNick;
	private String emailAddress;
	private String thurayaId;
	private String bdsId;
	private String whatsAppId;
	private List<OrgDepBean> newGroup;
	private boolean pushStatus; // true: no notice of his messages (as the sync sets it)
	/**
	 * Public, and also reachable through getAccountStatus and setAccountStatus; it is neither
	 * parcelled nor compared.
	 */
	public String accountStatus;
	private String userStatus;
	private String user_role_id;
	private long versionCode;
	/**
	 * Both friend sets start empty, also after unparcelling, and clone copies them, so a clone's
	 * sets can change without touching this user's.
	 */
	private HashSet<String> fFriendList = new HashSet<>();
	private HashSet<String> fRFriendList = new HashSet<>();
	private String contactName;
	private String contacFriend;
	private String phoneName;
	private String phoneNumber;
	private String mOrgName;
	private String simpleOrgName;
	private String detailOrgName;
	private String level61Suo;
	private boolean feedBackMaster;

	public User() {
	}

	public User(String name) {
		this.name = name;
	}

	/** Carries the identity and profile fields (not the key bundle) between screens. */
	protected User(Parcel in) {
		// The reads must follow the exact order and types of writeToParcel, because a mismatch
		// shifts every later field. Fields not read here keep their defaults, for example
		// labelArray stays null and the friend sets empty.
		name = in.readString();
		JID = in.readString();
		nickName = in.readString();
		remarkNickName = in.readString();
		gender = in.readString();
		headImgThumb = in.readString();
		headImgOrignal = in.readString();
		akeyId = in.readString();
		phone = in.readString();
		mGroup = in.readString();
		user_role_id = in.readString();
		versionCode = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes eleven strings and then versionCode, the order in which the Parcel constructor
		// reads them back.
		dest.writeString(name);
		dest.writeString(JID);
		dest.writeString(nickName);
		dest.writeString(remarkNickName);
		dest.writeString(gender);
		dest.writeString(headImgThumb);
		dest.writeString(headImgOrignal);
		dest.writeString(akeyId);
		dest.writeString(phone);
		dest.writeString(mGroup);
		dest.writeString(user_role_id);
		dest.writeLong(versionCode);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * Needed by the Parcelable contract; each entry is rebuilt through the protected Parcel
	 * constructor.
	 */
	public static final Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/** "Android", "iOS", ... as the server's platform enum; unknown names give Android. */
	public static Akeychat.AppPlt transformPlatform(String platform) {
		// Matches the enum names ignoring case. A null platform matches none, because
		// equalsIgnoreCase(null) is false, so it falls through to Android.
		for (Akeychat.AppPlt plt : Akeychat.AppPlt.values()) {
			if (plt.name().equalsIgnoreCase(platform)) return plt;
		}
		return Akeychat.AppPlt.Android;
	}

	/** "Male"/"Female" as the server's sex enum; anything else gives Male. */
	public static Akeychat.Sex transformSex(String gender) {
		// Compares with the exact, case-sensitive name of Female, so "female" or null give Male.
		return Akeychat.Sex.Female.toString().equals(gender) ? Akeychat.Sex.Female : Akeychat.Sex.Male;
	}

	/** Fills the name fields read back from a database row in one call. */
	public void loadNicknameAndNamePY(String nickName, String namepy, String sortLetters, String namecode,
									  String nameFirstChar, String remarkNickName) {
		// Takes the stored pinyin and sort letter as given, without the recomputation setNickName
		// does.
		this.nickName = nickName;
		this.namepy = namepy;
		this.sortLetters = sortLetters;
		this.namecode = namecode;
		this.nameFirstChar = nameFirstChar;
		this.remarkNickName = remarkNickName;
	}

	/** Splits the stored label text (a JSON array, or words separated by commas) into labelArray. */
	public void formatLabels() {
		List<String> labels = new ArrayList<>();
		// A null or empty label leaves an empty list rather than null.
		if (!TextUtils.isEmpty(label)) {
			String text = label.trim();
			if (text.startsWith("[")) {
				// Each element becomes a string through String.valueOf, so [1,"vip"] gives
				// ["1","vip"]. Malformed JSON throws from parseArray before the assignment below,
				// and labelArray keeps its old value.
				for (Object o : JSON.parseArray(text)) labels.add(String.valueOf(o));
			} else {
				// The text is trimmed first, then each piece is trimmed and blank pieces are
				// dropped: " a, b,,c " gives [a, b, c].
				for (String s : text.split(",")) if (!s.trim().isEmpty()) labels.add(s.trim());
			}
		}
		labelArray = labels;
	}

	public void setLabelArray(JSONArray array) {
		List<String> labels = new ArrayList<>();
		if (array != null) for (Object o : array) labels.add(String.valueOf(o));
		labelArray = labels;
		// label is rewritten as the array's JSON so that the text and list forms agree; a null
		// array gives an empty list but a null label.
		label = array == null ? null : array.toJSONString();
	}

	public List<String> getLabelArray() { return labelArray; }

	/** Whether the profile fields the server syncs are all the same as other's. */
	public boolean compareFriendInfo(User other) {
		// A null other gives false. Fields left out include JID, the pinyin fields, the avatar
		// bitmap, the key bundle, publicKey, the contact and org-name fields, newGroup and the
		// friend sets, so users that differ only there compare as the same.
		if (other == null) return false;
		return Objects.equals(name, other.name) && Objects.equals(nickName, other.nickName)
				&& Objects.equals(remarkNickName, other.remarkNickName) && Objects.equals(gender, other.gender)
				&& Objects.equals(remark, other.remark) && Objects.equals(region, other.region)
				&& Objects.equals(headImgThumb, other.headImgThumb) && Objects.equals(headImgOrignal, other.headImgOrignal)
				&& Objects.equals(bindingID, other.bindingID) && Objects.equals(akeyId, other.akeyId)
				&& Objects.equals(mPlatform, other.mPlatform) && Objects.equals(appVer, other.appVer)
				&& showPhoneNumber == other.showPhoneNumber && passcodeSwitch == other.passcodeSwitch
				&& screenShotPunish == other.screenShotPunish && pushStatus == other.pushStatus
				&& versionCode == other.versionCode && mDepartment == other.mDepartment
				&& Objects.equals(mGroup, other.mGroup) && Objects.equals(duty, other.duty)
				&& Objects.equals(label, other.label) && Objects.equals(phone, other.phone)
				&& Objects.equals(user_role_id, other.user_role_id);
	}

	/** The remark name when set, else the nickname, else the account name. */
	public String getDisplayName() {
		// Example: remark "Boss" and nick "Ann" give "Boss"; with the remark empty,
		// getDisplayName2 gives "Ann".
		if (!TextUtils.isEmpty(remarkNickName)) return remarkNickName;
		return getDisplayName2();
	}

	/** The nickname, or the account name when there is none (the remark left out). */
	public String getDisplayName2() {
		if (!TextUtils.isEmpty(nickName)) return nickName;
		// Never returns null: with no nickname and no name the result is "".
		return name == null ? "" : name;
	}

	public String getDisplayNameWithoutOrgAndGroup() {
		// Gives the same result as getDisplayName, the remark included; no org or group is ever
		// added.
		return getDisplayName();
	}

	public String getDisplayNickName() {
		return getDisplayName();
	}

	/** "group nickname" when the user has a group, else the display name. */
	public String getGroupAndNickName() {
		// Example: group "Sales", an empty remark and nick "Ann" give "Sales Ann".
		if (TextUtils.isEmpty(mGroup)) return getDisplayName();
		return mGroup + " " + getDisplayName();
	}

	/** "duty department" with whichever of the two is set; "" when neither. */
	public String getDutyDepart() {
		StringBuilder sb = new StringBuilder();
		// Example: duty "Engineer", mOrgName null and mGroup "R&D" give "Engineer R&D"; with no
		// duty the result is "R&D". The space is added only when both parts are present.
		if (!TextUtils.isEmpty(duty)) sb.append(duty);
		String org = getOrgDisplayName();
		if (!TextUtils.isEmpty(org)) {
			if (sb.length() > 0) sb.append(" ");
			sb.append(org);
		}
		return sb.toString();
	}

	public String getOrgDisplayName() {
		// Falls back to mGroup and then to "", so the result is never null.
		if (!TextUtils.isEmpty(mOrgName)) return mOrgName;
		return mGroup == null ? "" : mGroup;
	}

	public boolean userNickNameIsempty() {
		return TextUtils.isEmpty(nickName);
	}

	public void clearGroupInfo() {
		// Only the org and group naming fields are cleared; mDepartment and groupFromServer keep
		// their values.
		mGroup = null;
		mOrgName = null;
		simpleOrgName = null;
		detailOrgName = null;
		newGroup = null;
	}

	/** The avatar image held in memory, set when this user's avatar is uploaded. */
	public Bitmap getHeadImg() {
		return headImg;
	}

	public void setHeadImg(Bitmap headImg) {
		this.headImg = headImg;
	}

	public void setGroup(String group, boolean fromServer) {
		this.mGroup = group;
		this.groupFromServer = fromServer;
	}

	@Override
	public User clone() {
		try {
			// super.clone copies every field by reference. The lines below replace the mutable
			// collections with copies, while the Bitmap, the key bundle and the OrgDepBean
			// elements stay shared.
			User u = (User) super.clone();
			u.fFriendList = new HashSet<>(fFriendList);
			u.fRFriendList = new HashSet<>(fRFriendList);
			// A list is copied only when it is set; a null list stays null in the clone.
			if (labelArray != null) u.labelArray = new ArrayList<>(labelArray);
			if (newGroup != null) u.newGroup = new ArrayList<>(newGroup);
			return u;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while User implements Cloneable.
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof User)) return false;
		// Two users whose names are both null are equal to each other.
		return Objects.equals(name, ((User) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		// Shows only the name, nickname and versionCode.
		return "User{name=" + name + ", nick=" + nickName + ", ver=" + versionCode + "}";
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getJID() { return JID; }
	public void setJID(String JID) { this.JID = JID; }
	public String getNickName() { return nickName; }
	/** The pinyin and the sort letter ("#" unless A-Z) follow the nickname, as GroupUser's refreshPY. */
	public void setNickName(String nickName) {
		this.nickName = nickName;
		// namepy and sortLetters are overwritten on every nickname change, so values set earlier
		// through setNamepy or setSortLetters are lost.
		namepy = im.utils.PinYinUtil.getPingYin(nickName);
		sortLetters = sortLetterOf(namepy);
	}
	/** The list's sort letter of a name's pinyin: its first letter in upper case, "#" unless A-Z. */
	public static String sortLetterOf(String namepy) {
		// Example: "lin" gives "L", "3d" gives "#" and "" gives "#".
		return namepy.isEmpty() || !namepy.substring(0, 1).toUpperCase().matches("[A-Z]") ? "#" : namepy.substring(0, 1).toUpperCase();
	}
	public String getNamepy() { return namepy; }
	public void setNamepy(String namepy) { this.namepy = namepy; }
	public String getSortLetters() { return sortLetters; }
	public void setSortLetters(String sortLetters) { this.sortLetters = sortLetters; }
	public String getNamecode() { return namecode; }
	public void setNamecode(String namecode) { this.namecode = namecode; }
	public String getNameFirstChar() { return nameFirstChar; }
	public void setNameFirstChar(String nameFirstChar) { this.nameFirstChar = nameFirstChar; }
	public String getRemarkNickName() { return remarkNickName; }
	public void setRemarkNickName(String remarkNickName) { this.remarkNickName = remarkNickName; }
	public String getGender() { return gender; }
	public void setGender(String gender) { this.gender = gender; }
	public String getRemark() { return remark; }
	public void setRemark(String remark) { this.remark = remark; }
	public String getRegion() { return region; }
	public void setRegion(String region) { this.region = region; }
	public String getHeadImgThumb() { return headImgThumb; }
	public void setHeadImgThumb(String headImgThumb) { this.headImgThumb = headImgThumb; }
	public String getHeadImgOrignal() { return headImgOrignal; }
	public void setHeadImgOrignal(String headImgOrignal) { this.headImgOrignal = headImgOrignal; }
	public String getBindingID() { return bindingID; }
	public void setBindingID(String bindingID) { this.bindingID = bindingID; }
	public String getmPlatform() { return mPlatform; }
	public void setmPlatform(String mPlatform) { this.mPlatform = mPlatform; }
	public String getAppVer() { return appVer; }
	public void setAppVer(String appVer) { this.appVer = appVer; }
	public boolean isShowPhoneNumber() { return showPhoneNumber; }
	/** The switch as stored and synced: "true" shows the phone number. */
	public void setShowPhoneNumber(String value) {
		// Boolean.parseBoolean ignores case and gives false for null or any other text: "TRUE"
		// shows the number, "yes" hides it.
		this.showPhoneNumber = Boolean.parseBoolean(value);
	}
	public String getAkeyId() { return akeyId; }
	public void setAkeyId(String akeyId) { this.akeyId = akeyId; }
	public boolean getPasscodeSwitch() { return passcodeSwitch; }
	public void setPasscodeSwitch(boolean passcodeSwitch) { this.passcodeSwitch = passcodeSwitch; }
	public boolean isScreenShotPunish() { return screenShotPunish; }
	public void setScreenShotPunish(boolean screenShotPunish) { this.screenShotPunish = screenShotPunish; }
	public long getmDepartment() { return mDepartment; }
	public void setmDepartment(long mDepartment) { this.mDepartment = mDepartment; }
	public long getStick() { return stick; }
	public void setStick(long stick) { this.stick = stick; }
	public String getmGroup() { return mGroup; }
	/**
	 * Unlike setGroup, this leaves groupFromServer as it was.
	 */
	public void setmGroup(String mGroup) { this.mGroup = mGroup; }
	public float getmSortNumber() { return mSortNumber; }
	public void setmSortNumber(float mSortNumber) { this.mSortNumber = mSortNumber; }
	public Akeychat.E2EKeysPublicBundle getmPubKeyBundle() { return mPubKeyBundle; }
	public void setmPubKeyBundle(Akeychat.E2EKeysPublicBundle mPubKeyBundle) { this.mPubKeyBundle = mPubKeyBundle; }
	public String getPublicKey() { return publicKey; }
	public void setPublicKey(String publicKey) { this.publicKey = publicKey; }
	public String getDuty() { return duty; }
	public void setDuty(String duty) { this.duty = duty; }
	public String getLabel() { return label; }
	/**
	 * labelArray keeps its old value until formatLabels is called.
	 */
	public void setLabel(String label) { this.label = label; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getSecurityPhone() { return securityPhone; }
	public void setSecurityPhone(String securityPhone) { this.securityPhone = securityPhone; }
	public String getWeChatNick() { return weChatNick; }
	public void setWeChatNick(String weChatNick) { this.weChatNick = weChatNick; }
	public String getEmailAddress() { return emailAddress; }
	public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
	public String getThurayaId() { return thurayaId; }
	public void setThurayaId(String thurayaId) { this.thurayaId = thurayaId; }
	public String getBdsId() { return bdsId; }
	public void setBdsId(String bdsId) { this.bdsId = bdsId; }
	public String getWhatsAppId() { return whatsAppId; }
	public void setWhatsAppId(String whatsAppId) { this.whatsAppId = whatsAppId; }
	/** Never null: a user whose departments are unknown has none. */
	public List<OrgDepBean> getNewGroup() { return newGroup == null ? new ArrayList<>() : newGroup; }
	/**
	 * While newGroup is null, getNewGroup hands out a fresh list on each call that is not kept, so
	 * items added to it are lost; a list has to be set here for departments to be stored.
	 */
	public void setNewGroup(List<OrgDepBean> newGroup) { this.newGroup = newGroup; }
	public boolean getPushStatus() { return pushStatus; }
	public void setPushStatus(boolean pushStatus) { this.pushStatus = pushStatus; }
	public String getAccountStatus() { return accountStatus; }
	public void setAccountStatus(String accountStatus) { this.accountStatus = accountStatus; }
	public String getUserStatus() { return userStatus; }
	public void setUserStatus(String userStatus) { this.userStatus = userStatus; }
	public String getUser_role_id() { return user_role_id; }
	public void setUser_role_id(String user_role_id) { this.user_role_id = user_role_id; }
	public long getVersionCode() { return versionCode; }
	/**
	 * Compared by compareFriendInfo and carried through the Parcel, unlike most of the fields
	 * below.
	 */
	public void setVersionCode(long versionCode) { this.versionCode = versionCode; }
	public HashSet<String> getfFriendList() { return fFriendList; }
	public void setfFriendList(HashSet<String> fFriendList) { this.fFriendList = fFriendList; }
	public HashSet<String> getfRFriendList() { return fRFriendList; }
	public void setfRFriendList(HashSet<String> fRFriendList) { this.fRFriendList = fRFriendList; }
	public String getContactName() { return contactName; }
	public void setContactName(String contactName) { this.contactName = contactName; }
	public String getContacFriend() { return contacFriend; }
	public void setContacFriend(String contacFriend) { this.contacFriend = contacFriend; }
	public String getPhoneName() { return phoneName; }
	public void setPhoneName(String phoneName) { this.phoneName = phoneName; }
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public String getmOrgName() { return mOrgName; }
	public void setmOrgName(String mOrgName) { this.mOrgName = mOrgName; }
	public String getSimpleOrgName() { return simpleOrgName; }
	public void setSimpleOrgName(String simpleOrgName) { this.simpleOrgName = simpleOrgName; }
	public String getDetailOrgName() { return detailOrgName; }
	public void setDetailOrgName(String detailOrgName) { this.detailOrgName = detailOrgName; }
	public String getLevel61Suo() { return level61Suo; }
	public void setLevel61Suo(String level61Suo) { this.level61Suo = level61Suo; }
	public boolean isFeedBackMaster() { return feedBackMaster; }
	/**
	 * Not parcelled and not compared by compareFriendInfo; clone copies the value as it is.
	 */
	public void setFeedBackMaster(boolean feedBackMaster) { this.feedBackMaster = feedBackMaster; }
}
