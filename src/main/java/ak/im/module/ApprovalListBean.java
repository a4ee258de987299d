/*
 * Holds one page of the approval list as a parser fills it: the call's return code and
 * description, the total count, and the approvals of this page as WorkflowlistBean entries. Each
 * entry carries one approval's ids, author, status, update time and form data. The class only
 * stores these values and hands them back, with no checks.
 */
package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/** A page of the approval list as the server returns it (JSON). */
public class ApprovalListBean {
	/**
	 * The call's result code, stored as read; this class does not interpret it.
	 */
	private int returnCode;
	private String description;
	/** How many approvals the list has in all. */
	private long count;
	/**
	 * Starts as an empty list, so a new bean reads as a page with no entries until a list is set;
	 * setWorkflowlist can still store null.
	 */
	private List<WorkflowlistBean> workflowlist = new ArrayList<>();

	/** One approval: its definition, author, status and the filled-in form data. */
	public static class WorkflowlistBean {
		private String workflowid;
		private String workflowdefineid;
		private String author;
		/** processing, canceled, rejected or accepted. */
		private String status;
		/**
		 * Stored as the raw number read, with no unit or conversion applied here.
		 */
		private long updateTime;
		/**
		 * Typed Object because the form data has no fixed shape here, so a caller must check the
		 * runtime type before casting.
		 */
		private Object data;

		public String getWorkflowid() { return workflowid; }
		public void setWorkflowid(String workflowid) { this.workflowid = workflowid; }
		public String getWorkflowdefineid() { return workflowdefineid; }
		public void setWorkflowdefineid(String workflowdefineid) { this.workflowdefineid = workflowdefineid; }
		public String getAuthor() { return author; }
		public void setAuthor(String author) { this.author = author; }
		public String getStatus() { return status; }
		public void setStatus(String status) { this.status = status; }
		public long getUpdateTime() { return updateTime; }
		public void setUpdateTime(long updateTime) { this.updateTime = updateTime; }
		public Object getData() { return data; }
		public void setData(Object data) { this.data = data; }
	}

	public int getReturnCode() { return returnCode; }
	public void setReturnCode(int returnCode) { this.returnCode = returnCode; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public long getCount() { return count; }
	public void setCount(long count) { this.count = count; }
	public List<WorkflowlistBean> getWorkflowlist() { return workflowlist; }
	public void setWorkflowlist(List<WorkflowlistBean> workflowlist) { this.workflowlist = workflowlist; }
}
