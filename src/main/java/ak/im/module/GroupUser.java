/*
 * Wraps a User with the state it has inside one group: a group nickname, a role, membership and
 * sign-out flags, and pinyin plus an A–Z or "#" sort letter derived from the display name.
 * Identity comes from the wrapped user's JID, which both equals and hashCode use. setmNickname and
 * refreshPY recompute the pinyin and sort letter, while loadNickname stores the nickname without
 * doing so. Only the user, nickname and role survive parceling, and clone keeps only the user and
 * nickname.
 */
package ak.im.module;

import im.utils.PinYinUtil;
import im.utils.StringUtils;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class GroupUser implements Parcelable {
	protected User user;
	private String mNickname = "";// 在群中的nick
	private String mPinYin = null;// 在群中的nick的拼音
	private String groupRole = "";// 群用户组role，表示自己在群的权限
	private String mSortLetter;
	private boolean isInGroup = true;
	private boolean isSignOut = false;

	public static final String USER_NAME = "username";
	public static final String NICKNAME = "nickname";

	public GroupUser(User u) {
		user = u;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final GroupUser other = (GroupUser) obj;
		// Two members are equal when their users share a JID, matching hashCode; this object's
		// user and its JID must be non-null here.
		return user.getJID().equals(other.getUser().getJID());

	}

	@Override
	public int hashCode() {
		return (user == null || user.getJID() == null) ? 0 : user.getJID().hashCode();
	}

	public String getAvatarUrl() {
		if (null != user) return user.getHeadImgThumb();
		else
			return null;
	}

	/**
	 *
	 * 获取用户的显示名称，有备注，取备注；
	 *         如果没有备注，取在群中的昵称
	 */
	@Deprecated
	public String getDisplayName() {
		if (null != user) {
			String remarkNickName = user.getRemarkNickName();
			// Order of preference is the user's remark name, then the group nickname, then the
			// user's own nickname; an empty group nickname with no user gives "".
			if (!StringUtils.isEmptyString(remarkNickName)) return getDisplayName2(remarkNickName);
		}
		//如果备注为空，使用群名片显示名称
		return getDisplayNameIgnorRemark();
	}

	private String getDisplayName2(String remarkNickName) {
		return remarkNickName;
	}

	@Deprecated
	public String getDisplayNameIgnorRemark() {
		if (StringUtils.isEmptyString(mNickname)){
			if (null != user) return getDisplayName2(user.getNickName());
			else return getDisplayName2("");
		}
		return getDisplayName2(mNickname);

	}

	public String getGender() {
		if (null != user) return user.getGender();
		return "Male";
	}

	public String getGroupRole() {
		return groupRole;
	}

	public String getJID() {
		if (user == null) {
			new Exception("user is null ,pls check it").printStackTrace();
			return null;
		}
		return user.getJID();
	}

	/**
	 * 获取用户的主名称，有备注，取备注；没有备注，取在群中的昵称；
	 *         如果没有昵称，取用户的显示名称
	 */
	@Deprecated
	public String getMainName() {
		if (null != user ) {
			String remarkNickName = user.getRemarkNickName();
			if (!StringUtils.isEmptyString(remarkNickName)) return remarkNickName;
		}
		//如果备注为空，使用群名片显示名称
		//如果群昵称为空，则使用系统显示名称
		if (StringUtils.isEmptyString(mNickname)) {
			// Unlike getDisplayName, the final fallback is the user's getDisplayName2 rather than
			// its nickname.
			if (null != user) return user.getDisplayName2();
			else return "";
		}else return mNickname;
	}

	public String getName() {
		return user != null ? user.getName() : "";
	}

	public String getNamepy() {
		if (!StringUtils.isEmptyString(mPinYin))
			return mPinYin;
		// Unset or empty pinyin reads as "#", the same bucket getSortLetters uses.
		return "#";
	}

	public String getOrgName() {
		if (null != user) return user.getOrgDisplayName();
		else return "";
	}

	public String getSortLetters() {
		if (!StringUtils.isEmptyString(mSortLetter))
			return mSortLetter;
		return "#";
	}

	public User getUser() {
		return user;
	}

	public String getUserNickname() {
		return user == null ? "" : user.getNickName();
	}

	public String getmNickname() {
		return mNickname;
	}

	public float getmSortNumber() {
		if (null == user) return 0;
		return user.getmSortNumber();
	}

	public boolean isInGroup() {
		return isInGroup;
	}

	public boolean isSignOut() {
		return isSignOut;
	}


	public void loadNickname(String nickname) {
		// Stores the nickname as given, without trimming or refreshing pinyin and sort letter;
		// refreshPY must be called afterwards for sorting to see it.
		mNickname = nickname;
	}

	public void refreshPY() {
		// Falls back to the user's own pinyin when there is no display name, which needs user to
		// be non-null. For example, pinyin "zhang" gives sort letter "Z", and "3abc" gives "#".
		if (StringUtils.isEmptyString(getDisplayName()))
			mPinYin = user.getNamepy();
		else
			mPinYin = PinYinUtil.getPingYin(getDisplayName());
		if (StringUtils.isEmptyString(mPinYin))
			mSortLetter = "#";
		else {
			mSortLetter = mPinYin.substring(0, 1).toUpperCase();
			if (!mSortLetter.matches("[A-Z]"))
				mSortLetter = "#";
		}
	}

	public void setGroupRole(String role) {
		groupRole = role;
	}

	public void setInGroup(boolean isInGroup) {
		this.isInGroup = isInGroup;
	}

	public void setSignOut(boolean signOut) {
		isSignOut = signOut;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setmNickname(String mNickname) {
		// A null argument keeps the old nickname, yet the pinyin is still recomputed.
		if (null != mNickname) this.mNickname = mNickname.trim();
		refreshPY();
	}

	@Override
	public String toString() {
		return "GroupUser: " + user + ",nickname:" + mNickname + ",role:"
				+ groupRole;
	}

	public void updatePinYin(String nickname) {
		if (StringUtils.isEmptyString(nickname))
			return;
		mPinYin = PinYinUtil.getPingYin(nickname);
		// When no pinyin is produced, the previous pinyin has already been overwritten but the
		// previous sort letter is kept.
		if (StringUtils.isEmptyString(mPinYin))
			return;
		mSortLetter = mPinYin.substring(0, 1).toUpperCase();
		if (!mSortLetter.matches("[A-Z]"))
			mSortLetter = "#";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Pinyin, sort letter and the two flags are not written, so a restored copy keeps their
		// defaults until refreshPY or the setters run; CREATOR must read user, nickname and role
		// in this order.
		dest.writeParcelable(user, flags);
		dest.writeString(mNickname);
		dest.writeString(groupRole);
	}

	public static final Creator<GroupUser> CREATOR = new Creator<GroupUser>() {
		@Override
		public GroupUser createFromParcel(Parcel source) {
			User current = source.readParcelable(User.class.getClassLoader());
			GroupUser send = new GroupUser(current);
			send.mNickname = source.readString();
			send.groupRole = source.readString();
			return send;
		}

		@Override
		public GroupUser[] newArray(int size) {
			return new GroupUser[size];
		}
	};

	@Override
	public GroupUser clone(){
		GroupUser copy = new GroupUser(this.user);
		copy.setmNickname(mNickname);
		return copy;
	}
}
