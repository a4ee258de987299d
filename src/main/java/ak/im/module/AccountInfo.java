/*
 * Holds one account's login and server data. Two full constructors take the same leading arguments
 * and derive isUserPhone and isToken from loginType the same way. The EnterpriseInfo variant also
 * copies the country code and server id from AppConfigManager. The discover-URL variant instead
 * copies the box root, box root id and discovery id. The rest is accessors; setEnt keeps
 * serverData in step with ent, and toString joins the fields with spaces.
 */
package ak.im.module;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import androidx.annotation.NonNull;

public class AccountInfo {
	public String uName;
	private String akey;
	String unitId;
	String phone;
	String pwd;
	Server ent;
	private String serverId;
	String discoveryId;
	/**
	 * False and -1 stay in place when the no-argument constructor is used.
	 */
	private boolean isToken = false ;
	private int loginType = -1;
	String headUrl;
	boolean isUserPhone;
	String countryCode;
	long savePwdData;
	int savePwdTag;
	String discoverUrl;
	EnterpriseInfo enterpriseInfo;
	/**
	 * A copy of ent.getSeverData(), refreshed only when setEnt is called, not by changes made
	 * inside the Server object.
	 */
	String serverData;
	String boxRoot;
	long boxRootId;
	String discoverServerIp;
	private boolean isOneKeyLogin = false;
	/**
	 * server and info must be non-null. loginType 2 or 4 clears isUserPhone, and 3 or 4 sets
	 * isToken. Example: 4 gives isUserPhone false and isToken true, while 1 gives true and false.
	 * boxRoot, boxRootId, discoveryId and discoverUrl are left unset.
	 */
	public AccountInfo(String akey, String uName, String unitId, String phone,
			String pwd, Server server, int loginType, String headUrl, long savePwdData, int savePwdTag, EnterpriseInfo info) {
		this.uName = uName;
		this.unitId = unitId;
		this.phone = phone;
		this.pwd = pwd;
		ent = server;
		serverData = server.getSeverData();
		isUserPhone = (loginType == 2 || loginType == 4)? false:true;
		isToken = (loginType == 4 || loginType == 3) ? true : false;
		this.headUrl = headUrl;
		this.savePwdData = savePwdData;
		this.savePwdTag = savePwdTag;
		this.enterpriseInfo = info;
		this.discoverServerIp = info.discoverServerIP;
		countryCode = AppConfigManager.getInstance().getCountryCode();
		Log.i("xyzcode","current code is " + countryCode);
		serverId = AppConfigManager.getInstance().getServerId();
		this.loginType = loginType;
		this.akey = akey;
	}

	/**
	 * server and AppConfigManager's current server must be non-null. countryCode, serverId,
	 * enterpriseInfo and discoverServerIp are left unset, so their getters return null until set.
	 */
	public AccountInfo(String akey, String uName, String unitId, String phone,
			String pwd, Server server, int loginType, String headUrl, long savePwdData, int savePwdTag, String discoverUrl) {
		this.loginType = loginType;
		this.uName = uName;
		this.unitId = unitId;
		this.phone = phone;
		this.pwd = pwd;
		ent = server;
		serverData = server.getSeverData();
		isUserPhone = (loginType == 2 || loginType == 4)? false:true;
		isToken = (loginType == 4 || loginType == 3) ? true : false;
		boxRoot = AppConfigManager.getInstance().getBoxRoot();
		boxRootId = AppConfigManager.getInstance().getBoxRootId();
		this.headUrl = headUrl;
		discoveryId = AppConfigManager.getInstance().getServer().getEnterpriseId();
		this.savePwdData = savePwdData;
		this.savePwdTag = savePwdTag;
		this.discoverUrl = discoverUrl;
		this.akey = akey;
	}

	public AccountInfo() {
	}
	
	public boolean isToken() {
		return isToken;
	}

	/**
	 * Changes only the flag; loginType keeps its value, so the two can disagree after this call.
	 */
	public void setToken(boolean isToken) {
		this.isToken = isToken;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getUnitId() {
		return unitId;
	}
	
	public String getAkey(){
	    return akey;
    }
	
	public String getCountryCode(){
	    return countryCode;
    }
	
	public void setCountryCode(String code){
	    countryCode = code;
    }

	public long getSavePwdData() {
		return savePwdData;
	}

	public int getSavePwdTag() {
		return savePwdTag;
	}

	public void setAkey(String akey){
	    this.akey = akey;
    }
	
	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public long getBoxRootId() {
		return boxRootId;
	}

	public void setBoxRootId(long boxRootId) {
		this.boxRootId = boxRootId;
	}

	public String getBoxRoot() {
		return boxRoot;
	}

	public void setBoxRoot(String boxRoot) {
		this.boxRoot = boxRoot;
	}

	public String getDiscoveryId() {
		return discoveryId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getuName() {
		return this.uName;
	}

	public void setuName(String uName) {
		this.uName = uName;
	}

	public Server getEnt() {
		return ent;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public boolean isUserPhone() {
		return isUserPhone;
	}

	public void setUserPhone(boolean isUserPhone) {
		this.isUserPhone = isUserPhone;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	/**
	 * ent must be non-null because serverData is read from it at once.
	 */
	public void setEnt(Server ent) {
		this.ent = ent;
		serverData = ent.getSeverData();
	}
	
	public String getDiscoverUrl(){
		return discoverUrl;
	}

	public void setSavePwdData(long savePwdData) {
		this.savePwdData = savePwdData;
	}

	public void setSavePwdTag(int savePwdTag) {
		this.savePwdTag = savePwdTag;
	}

	public void setDiscoverUrl(String discoverUrl) {
		this.discoverUrl = discoverUrl;
	}

	public EnterpriseInfo getEnterpriseInfo(){
		return enterpriseInfo;
	}

	public void setEnterpriseInfo(EnterpriseInfo info){
		this.enterpriseInfo = info;
	}

	public void setDiscoverServerIp(String serverIp){
		this.discoverServerIp = serverIp;
	}

	public String getDiscoverServerIp(){
		return this.discoverServerIp;
	}

	public boolean isOneKeyLogin() {
		return isOneKeyLogin;
	}

	public void setOneKeyLogin(boolean oneKeyLogin) {
		isOneKeyLogin = oneKeyLogin;
	}

	@NonNull
	@Override
	public String toString() {
		try {
			if (enterpriseInfo != null) {
				enterpriseInfo.toJsonString();
			}
			return 	getAkey() + " " + serverId +
					" " + ent.getUserInput() + "  " + ent.getEnterpriseId() +
					"  " + uName + " " + unitId + " " + phone
					+ " " + pwd + " " + headUrl  + " " + isUserPhone()
					+ " " + savePwdTag + " " + savePwdData + " " + enterpriseInfo.toJsonString() + " " + countryCode + " "
					+ isOneKeyLogin;
		} catch (Exception e){
			e.printStackTrace();
			Log.e("AccountInfo", "enterpriseInfo to json is failed , error is " + e.getMessage());
			return 	getAkey() + " " + ent.getUserInput() + "  " + ent.getEnterpriseId() +
					"  " + uName + " " + unitId + " " + phone
					+ " " + pwd + " " + headUrl  + " " + isUserPhone()
					+ " " + savePwdTag + " " + savePwdData + "  " + isOneKeyLogin;
		}
		
	}
	
}
