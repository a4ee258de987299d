/*
 * Models an approval answer as nested objects: returnCode and description sit beside one
 * WorkflowBean, whose data field holds the form content, whose cc list holds strings and whose
 * opRecord list holds the steps. Every field is private behind a plain getter and setter. The
 * nested classes are static, so each one can be created without an outer instance.
 */
package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/** One approval with its steps, as the server returns it (JSON); T is the form data's type. */
public class ApprovalDetailsBean {
	private int returnCode;
	private String description;
	/**
	 * T is fixed to Object here, so getWorkflow().getData() returns an Object that the caller must
	 * cast or convert to the form's type.
	 */
	private WorkflowBean<Object> workflow;

	public static class WorkflowBean<T> {
		private String workflowid;
		private String workflowdefineid;
		private String author;
		private String status;
		private long updateTime;
		private T data;
		/**
		 * cc and opRecord start as empty lists, so an unset list reads as empty rather than null.
		 * The setters store the list they are given, not a copy, and may store null.
		 */
		private List<String> cc = new ArrayList<>();
		private List<OpRecordBean> opRecord = new ArrayList<>();

		/** One step: who did what, when, and why. */
		public static class OpRecordBean {
			private String operator;
			private String nextoperator;
			private String operate;
			/**
			 * Unlike the workflow's long updateTime, a step's time is kept as text, so ordering
			 * steps by time needs parsing.
			 */
			private String operatetime;
			private String reason;
			private String signatureImgKey;

			public String getOperator() { return operator; }
			public void setOperator(String operator) { this.operator = operator; }
			public String getNextoperator() { return nextoperator; }
			public void setNextoperator(String nextoperator) { this.nextoperator = nextoperator; }
			public String getOperate() { return operate; }
			public void setOperate(String operate) { this.operate = operate; }
			public String getOperatetime() { return operatetime; }
			public void setOperatetime(String operatetime) { this.operatetime = operatetime; }
			public String getReason() { return reason; }
			public void setReason(String reason) { this.reason = reason; }
			public String getSignatureImgKey() { return signatureImgKey; }
			public void setSignatureImgKey(String signatureImgKey) { this.signatureImgKey = signatureImgKey; }
		}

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
		public T getData() { return data; }
		public void setData(T data) { this.data = data; }
		public List<String> getCc() { return cc; }
		public void setCc(List<String> cc) { this.cc = cc; }
		public List<OpRecordBean> getOpRecord() { return opRecord; }
		public void setOpRecord(List<OpRecordBean> opRecord) { this.opRecord = opRecord; }
	}

	/**
	 * returnCode and description are only stored; nothing here checks the code before the workflow
	 * is read.
	 */
	public int getReturnCode() { return returnCode; }
	public void setReturnCode(int returnCode) { this.returnCode = returnCode; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public WorkflowBean<Object> getWorkflow() { return workflow; }
	public void setWorkflow(WorkflowBean<Object> workflow) { this.workflow = workflow; }
}
