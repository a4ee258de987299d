/*
 * Collects the fields of a sign-up request in one mutable object. Each setter stores its value and
 * returns this, so the request can be built as one chained expression; the getters read the values
 * back. Unset fields stay null, and nothing here checks that any field is present or well formed.
 */
package ak.im.module;

/** What the final sign-up request carries: the confirmed request, the new account and its key data. */
public class SignUpBuilder {
	private String reqId;
	private String userName;
	private String password;
	private String nickname;
	/**
	 * Kept as an opaque string; this class neither encodes nor checks it.
	 */
	private String keydata;
	private String sn;
	private String emailAddress;
	private String weChatNickName;
	private String bdsId;
	private String thurayaId;
	private String whatsAppId;

	public String getReqId() { return reqId; }
	/**
	 * Returning this lets calls chain, as in new
	 * SignUpBuilder().setReqId(r).setUserName(u).setPassword(p). Calling a setter twice keeps only
	 * the last value.
	 */
	public SignUpBuilder setReqId(String reqId) { this.reqId = reqId; return this; }
	public String getUserName() { return userName; }
	public SignUpBuilder setUserName(String userName) { this.userName = userName; return this; }
	public String getPassword() { return password; }
	public SignUpBuilder setPassword(String password) { this.password = password; return this; }
	public String getNickname() { return nickname; }
	public SignUpBuilder setNickname(String nickname) { this.nickname = nickname; return this; }
	public String getKeydata() { return keydata; }
	public SignUpBuilder setKeydata(String keydata) { this.keydata = keydata; return this; }
	public String getSn() { return sn; }
	public SignUpBuilder setSn(String sn) { this.sn = sn; return this; }
	public String getEmailAddress() { return emailAddress; }
	public SignUpBuilder setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; return this; }
	public String getWeChatNickName() { return weChatNickName; }
	public SignUpBuilder setWeChatNickName(String weChatNickName) { this.weChatNickName = weChatNickName; return this; }
	public String getBdsId() { return bdsId; }
	public SignUpBuilder setBdsId(String bdsId) { this.bdsId = bdsId; return this; }
	public String getThurayaId() { return thurayaId; }
	public SignUpBuilder setThurayaId(String thurayaId) { this.thurayaId = thurayaId; return this; }
	public String getWhatsAppId() { return whatsAppId; }
	public SignUpBuilder setWhatsAppId(String whatsAppId) { this.whatsAppId = whatsAppId; return this; }
}
