package ak.im.module;

/** A phone number being bound as the account's security phone, with the request id of the code sent. */
public class SecurityPhone {
	private String mPhoneNum;
	private String reqId;

	public SecurityPhone() {
	}

	public SecurityPhone(String phoneNum, String reqId) {
		this.mPhoneNum = phoneNum;
		this.reqId = reqId;
	}

	public String getmPhoneNum() { return mPhoneNum; }
	public void setmPhoneNum(String mPhoneNum) { this.mPhoneNum = mPhoneNum; }
	public String getReqId() { return reqId; }
	public void setReqId(String reqId) { this.reqId = reqId; }
}
