package ak.im.module;

import annotation.TreeNodeIdField;
import annotation.TreeNodeNameField;
import annotation.TreeNodeObjField;
import annotation.TreeNodeParentIdField;

/** A user placed in the organisation tree under its department (mParentId "0" is the root). */
public class OrgNode {
	@TreeNodeIdField
	public String mId;
	@TreeNodeNameField
	public String mName;
	@TreeNodeParentIdField
	public String mParentId;
	@TreeNodeObjField
	private User mUser;

	public OrgNode(String name) {
		this.mId = name;
		this.mName = name;
	}

	public User getmUser() { return mUser; }
	public void setmUser(User mUser) { this.mUser = mUser; }
	private long mPriority;

	/** The order of the user within its department. */
	public long getmPriority() { return mPriority; }
	public void setmPriority(long mPriority) { this.mPriority = mPriority; }
}
