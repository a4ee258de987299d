package ak.im.module;

import annotation.TreeNodeIdField;
import annotation.TreeNodeNameField;
import annotation.TreeNodeParentIdField;

/** A department of the organisation: its id, parent, name, member count and order (priority). */
public class OrganizationBean {
	@TreeNodeIdField
	public String mId;
	@TreeNodeParentIdField
	public String mParentId;
	@TreeNodeNameField
	public String mDepartment;
	public long mCount;
	private long mPriority;
	private boolean virtual;
	private boolean expanded;
	private int level;
	private String detailOrgName;

	public String getmId() { return mId; }
	public String getmParentId() { return mParentId; }
	public long getmPriority() { return mPriority; }
	public void setmPriority(long mPriority) { this.mPriority = mPriority; }
	/** A virtual department groups people across departments. */
	public boolean isVirtual() { return virtual; }
	public void setVirtual(boolean virtual) { this.virtual = virtual; }
	public boolean isExpanded() { return expanded; }
	public void setExpanded(boolean expanded) { this.expanded = expanded; }
	public int getLevel() { return level; }
	public void setLevel(int level) { this.level = level; }

	public String getOrgDisplayName() { return mDepartment; }
	public String getSimpleOrgDisplayName() { return mDepartment; }

	/** The full path of department names when known ("Company/Dept/Team"), else the name. */
	public String getDetailOrgName() { return detailOrgName != null ? detailOrgName : mDepartment; }
	public void setDetailOrgName(String detailOrgName) { this.detailOrgName = detailOrgName; }
}
