package ak.im.module;

import java.util.List;

/**
 * The workflow definitions as the server sends them: isSame tells that the client's copy (by
 * resultMd5) is current; jsonData is the whole answer, cached to be read back the same way.
 */
public class WorkflowData {
	private int returnCode;
	private String description;
	private boolean isSame;
	private String resultMd5;
	private List<BaseWorkflow> workflowList;
	private transient String jsonData;

	public int getReturnCode() { return returnCode; }
	public void setReturnCode(int returnCode) { this.returnCode = returnCode; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public boolean isSame() { return isSame; }
	public void setSame(boolean same) { isSame = same; }
	public String getResultMd5() { return resultMd5; }
	public void setResultMd5(String resultMd5) { this.resultMd5 = resultMd5; }
	public List<BaseWorkflow> getWorkflowList() { return workflowList; }
	public void setWorkflowList(List<BaseWorkflow> workflowList) { this.workflowList = workflowList; }
	public String getJsonData() { return jsonData; }
	public void setJsonData(String jsonData) { this.jsonData = jsonData; }
}
