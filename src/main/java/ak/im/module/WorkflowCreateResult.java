package ak.im.module;

/** The answer to starting a workflow: returnCode 0 with the new workflow's id. */
public class WorkflowCreateResult {
	private int returnCode;
	private String description;
	private String workflowid;

	public int getReturnCode() { return returnCode; }
	public void setReturnCode(int returnCode) { this.returnCode = returnCode; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getWorkflowid() { return workflowid; }
	public void setWorkflowid(String workflowid) { this.workflowid = workflowid; }
}
