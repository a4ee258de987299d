package ak.im.module;

/** The answer to a password-reset step: returnCode 0 is success, for the given phone. */
public class ResetPwdData {
	private int returnCode;
	private String description;
	private String phone;
	private String reqId;

	public int getReturnCode() { return returnCode; }
	public void setReturnCode(int returnCode) { this.returnCode = returnCode; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getReqId() { return reqId; }
	public void setReqId(String reqId) { this.reqId = reqId; }
}
