package ak.im.module;

import android.util.SparseArray;

/**
 * A row of the search results: type is the row's view type (12 is a section title), name the
 * found user, group, channel, bot or chat, count how many hits it has, and mContentArray the
 * matching texts by position.
 */
public class SearchResultModel {
	protected int type;
	protected String name;
	protected int count;
	protected String displayName;
	protected SparseArray<String> mContentArray = new SparseArray<>();
	protected int mMsgCount;
	protected String mDestroy;
	protected String mSrc;
	protected String mSecurity;

	public SearchResultModel() {
	}

	public SearchResultModel(int type, String name, int count, String displayName) {
		this.type = type;
		this.name = name;
		this.count = count;
		this.displayName = displayName;
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public SparseArray<String> getmContentArray() { return mContentArray; }
	public void setmContentArray(SparseArray<String> mContentArray) { this.mContentArray = mContentArray; }
	public int getmMsgCount() { return mMsgCount; }
	public void setmMsgCount(int mMsgCount) { this.mMsgCount = mMsgCount; }
	public String getmDestroy() { return mDestroy; }
	public void setmDestroy(String mDestroy) { this.mDestroy = mDestroy; }
	public String getmSrc() { return mSrc; }
	public void setmSrc(String mSrc) { this.mSrc = mSrc; }
	public String getmSecurity() { return mSecurity; }
	public void setmSecurity(String mSecurity) { this.mSecurity = mSecurity; }
}
