package ak.im.module;

/** The answer to a sign-up request, and what the user entered on the way (phone, name, password). */
public class RequestSignUpResult {
	private int returnCode;
	private String description;
	private String reqId;
	private String phone;
	private String userName;
	private String nickname;
	private String password;
	/** How the SMS code went out: 0 when it was sent, so description can be shown as a hint. */
	private int sMsCode;

	public int getReturnCode() { return returnCode; }
	public void setReturnCode(int returnCode) { this.returnCode = returnCode; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getReqId() { return reqId; }
	public void setReqId(String reqId) { this.reqId = reqId; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getNickname() { return nickname; }
	public void setNickname(String nickname) { this.nickname = nickname; }
	public int getSMsCode() { return sMsCode; }
	public void setSMsCode(int sMsCode) { this.sMsCode = sMsCode; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
}
