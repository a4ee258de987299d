package ak.im.module;

/** A chat whose messages match the search: uniqueId is the matching message when there is one. */
public class MSearchResultModel extends SearchResultModel {
	private String uniqueId;
	private String mChatType;

	public MSearchResultModel(int type, String name, String uniqueId, int count, String displayName) {
		super(type, name, count, displayName);
		this.uniqueId = uniqueId;
	}

	public String getUniqueId() { return uniqueId; }
	public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }
	public String getmChatType() { return mChatType; }
	public void setmChatType(String mChatType) { this.mChatType = mChatType; }
}
