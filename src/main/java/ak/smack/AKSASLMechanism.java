/*
 * Implements a custom Smack SASL mechanism whose login exchange rides on server challenges. Each
 * challenge is decoded as UTF-8, and parseServerMessage turns it into a result code, an optional
 * errorinfo JSON object and a failure reason. A zero code either stores account data the server
 * sent or passes the challenge through a lazily created SaslAuthClient and appends comma-separated
 * key=value login fields taken from LoginConfig2 and AppConfigManager. Any other code is mapped to
 * an AKLoginException and thrown.
 */
package ak.smack;

import ak.application.AKApplication;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.ServerNetInfo;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.uitls.AKCCheckPoint;
import im.utils.EventBusUtils;
import im.utils.Log;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.ids.ActionRes;
import event.ReloginEvent;

import app.xmpp.iq.Callback;
import app.xmpp.iq.CallbackHandler2;
import sasl.SaslAuthClient;
import sasl.SaslProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import codec.ByteUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.security.auth.callback.CallbackHandler;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.sasl.SASLMechanism;

public class AKSASLMechanism extends SASLMechanism implements CallbackHandler2  {

	/**
	 * Fluent holder of per-login options. evaluateChallenge reads manualLogin, supportLdap and
	 * pwdAfterPublicKeyEncrypted directly rather than through getters, and treats the initial
	 * empty loginType like "default" when it picks the login scene.
	 */
	public static class LoginConfig2 {
		String version,resource,accessToken,area;
		String loginType = "";
		boolean manualLogin;
		String verifyCode;
		String pwdAfterPublicKeyEncrypted;
		boolean supportLdap;

		private LoginConfig2() {

		}

		public static LoginConfig2 newBuilder() {
			return new LoginConfig2();
		}

		public String getAccessToken() {
			return accessToken;
		}

		public String getArea() {
			return area;
		}


		public String getLoginType() {
			return loginType;
		}

		public String getPwdAfterPublicKeyEncrypted() {
			return pwdAfterPublicKeyEncrypted;
		}

		public String getResource() {
			return resource;
		}
		public String getVerifyCode() {
			return verifyCode;
		}
		public String getVersion() {
			return version;
		}
		public boolean isSupportLDAP() {
			return supportLdap;
		}

		public LoginConfig2 setAccessToken(String accessToken) {
			this.accessToken = accessToken;
			return this;
		}

		public LoginConfig2 setArea(String area) {
			this.area = area;
			return this;
		}
		public LoginConfig2 setIsManualLogin(boolean isManualLogin) {
			this.manualLogin = isManualLogin;
			return this;
		}

		public LoginConfig2 setLoginType(String loginType) {
			this.loginType = loginType;
			return this;
		}

		public LoginConfig2 setPwdAfterPublicKeyEncrypted(String pwdAfterPublicKeyEncrypted) {
			this.pwdAfterPublicKeyEncrypted = pwdAfterPublicKeyEncrypted;
			return this;
		}

		public LoginConfig2 setResource(String resource) {
			this.resource = resource;
			return this;
		}
		public LoginConfig2 setVerifyCode(String verifyCode) {
			this.verifyCode = verifyCode;
			return this;
		}
		public LoginConfig2 setVersion(String version) {
			this.version = version;
			return this;
		}
		public LoginConfig2 supportLDAP(boolean supportLdap) {
			this.supportLdap = supportLdap;
			return this;
		}
	}

	private static Context appContext;
	/**
	 * State of SASL authentication.
	 */
	private enum State {
		/**
		 * Initial state.
		 */
		INITIAL,

		/**
		 * A response was sent to the server, but the SASL negotiation has not yet completed.
		 */
		RESPONSE_SENT,

		/**
		 * Valid server response was processed;
		 */
		VALID_SERVER_RESPONSE,
	}

	private static boolean verifyServerResponse = true;
	private static LoginConfig2 loginConfig;
	private	State state = State.INITIAL;
	SaslAuthClient saslClient;
	byte[] challenge;
	String response;
	JSONObject errorInfo;
	String failureReason;
	int resultCode;

	/**
	 * Returns 925 when the message is JSON with clearcache true; JSON parse failures are ignored.
	 * Otherwise it returns 0 when there is no errorinfo part, the errorinfo errorcode when one is
	 * present, or -1 when errorinfo lacks it. As side effects it sets errorInfo and takes
	 * failureReason from a result= or reslut= pair.
	 */
	private	int  parseServerMessage( String msg) {
		if (msg == null) return -1;
		try {
			JSONObject jo = JSON.parseObject(msg);
			if (jo.containsKey("clearcache") && jo.getBooleanValue("clearcache")) {
				return 925;
			}
		}catch (Exception e){}
		int start;
		int leftPar;
		int rightPar;
		int what = -1;
		// errorinfo is the text after errorinfo=' up to, but not including, the last character of
		// the message, so it must be the final field. Example:
		// result="failed-notauth",errorinfo='{"errorcode":31}' yields errorInfo {"errorcode":31},
		// code 31 and failureReason failed-notauth once its quotes are removed.
		String errstart = "errorinfo=";
		if (msg.contains(errstart)) {
			start = msg.indexOf(errstart,0);
			leftPar = start+errstart.length()+1;//skip past the leading "'".
			rightPar = msg.length()-1;
			String errinfo = msg.substring(leftPar, rightPar);
			errorInfo	= JSON.parseObject(errinfo);
		} else {
			errorInfo = null;
		}
		String[] array;
		// The appended comma makes a single-field message still split into that one field.
		if (!msg.contains(",")){
			msg += ",";
		}
		array = msg.split(",");
		if ( array.length > 0) {
			if (errorInfo != null) {
				what = errorInfo.containsKey("errorcode") ? errorInfo.getIntValue("errorcode") : -1;
			} else {
				what = 0;
			}
			for (int i =0 ; i <array.length ; i++) {
				String[] keyValue = array[i].split("=");
				if ( keyValue.length > 1 &&
						("reslut".equals(keyValue[0]) || "result".equals(keyValue[0]))) {
					String value = keyValue[1];
					if (value.startsWith("\"") && value.endsWith("\"")) {
						value = value.replaceAll("\"", "");
						Log.i("AKSASLMechanism","value :" + value);
					}
					failureReason = value;
				}
			}
		}
		return what;
	}
	/**
	 * Must run before a challenge reaches the response-building path, which reads appContext and
	 * loginConfig; both are static, so every instance made by newInstance shares them.
	 */
	public static void initContext(Context context, LoginConfig2 config) {
		appContext = context;
		loginConfig = config;
	}

	public static void setVerifyServerResponse(boolean verify) {
		verifyServerResponse = verify;
	}

	/**
	 * Creates the SaslAuthClient on first use with this object as callback handler, so handle()
	 * supplies the name, password and realm. It returns null when evaluation throws, and
	 * evaluateChallenge turns that into a SmackException.
	 */
	byte[] evaluateWithSaslClient(byte[] response){
		if (saslClient == null) {
			HashMap props = new HashMap<String,String>();
			saslClient = SaslProvider.getClient(authenticationId,
					"xmpp" , serviceName.toString(), props, this);
		}
		try {
			response = saslClient.evaluateChallenge(response);
		} catch (SaslException e) {
			e.printStackTrace();
			return null;
		}
		return response;
	}
	@Override
	protected void authenticateInternal(CallbackHandler cbh) throws SmackException {
		throw new UnsupportedOperationException("CallbackHandler not (yet) supported");
	}

	@Override
	protected byte[] evaluateChallenge(byte[] challenge) throws SmackException {
		if (challenge.length == 0) {
			throw new SmackException("Initial challenge has zero length");
		}
		this.challenge = challenge;

		String msg = "";

		try {
			msg = new String(challenge,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		Log.d("AKSASLMechanism","received msg, length " + msg.length());

		resultCode = parseServerMessage(msg);
		Log.i("AKSASLMechanism","whatTodo:" + resultCode);
		// A zero code means continue: the message is either account data containing username or a
		// plain challenge that needs a built response.
		if (resultCode == 0) {
			// Account data is parsed as JSON. With a register key, the phone and reqid are stored
			// and a 1005 exception is thrown. Otherwise it stores the phone, username, access
			// token and any non-empty auth_token as a token password, then returns the response
			// field left over from the earlier round.
			if (msg.contains("username")) {
				try {
					JSONObject jo = JSON.parseObject(msg);
					String username = jo.getString("username");
					if (jo.containsKey("register")) {
						if (jo.containsKey("phone")) {
							AppConfigManager.getInstance().cachedLoginCode = "";
							AppConfigManager.getInstance().setCountryCode("86");

							String phone = jo.getString("phone");
							AppConfigManager.getInstance().setPhone(phone);
						}
						if (jo.containsKey("reqid")) {
							String reqid = jo.getString("reqid");
							AppConfigManager.getInstance().setTemp_token(reqid);//存temp_token
							Log.debug("reqid","set:"+AppConfigManager.getInstance().getTemp_token());
						}
						throw new AKLoginException(1005,msg);
					}
					if (jo.containsKey("phone")) {
						AppConfigManager.getInstance().cachedLoginCode = "";
						String phone = jo.getString("phone");
						AppConfigManager.getInstance().setCountryCode("86");
						AppConfigManager.getInstance().setPhone(phone);
						AppConfigManager.getInstance().setLoginKey(phone);
					}
					AppConfigManager.getInstance().setUsername(username);
					AppConfigManager.getInstance().saveLoginKeyAndCategory();
					if (jo.containsKey("access_token")) {
						AppConfigManager.getInstance().setAccessToken(jo.getString("access_token"));
					}
					String auth_token = jo.getString("auth_token");
					if (TextUtils.isEmpty(auth_token)) {
						Log.i("AKSASLMechanism","current login by code ,auth token is null");
					} else {
						AppConfigManager.getInstance().setToken(true);
						AppConfigManager.getInstance().setPassword(auth_token);
						AppConfigManager.getInstance().putMD5Password(auth_token);
					}

				} catch (Exception e) {
					// Only the AKLoginException raised above escapes; JSON or storage errors are
					// swallowed and the login continues.
					if (e  instanceof AKLoginException) {
						throw e;
					}
				}

			} else {
				// A pending reset discards the SaslAuthClient so that evaluateWithSaslClient
				// builds a fresh one for this challenge.
				if(!TextUtils.isEmpty(ActionRes.pendingSaslReset)) {
					saslClient = null;
					ActionRes.pendingSaslReset = null;
					Log.i("AKSASLMechanism","clear sc ");
				}
				AppConfigManager.getInstance().setToken(false);
				byte[] evaluated = evaluateWithSaslClient(challenge);
				if (evaluated == null) {
					throw new SmackException("SASL client failed to evaluate challenge");
				}
				response = new String(evaluated);
				Log.i("AKSASLMechanism","lwx " + response);
				// The SASL client output is extended with a LoginCheck label and key=value fields
				// describing the client, area, login type and tokens.
				int check = LoginCheck.getCheckLabel_(appContext, response);
				response += ",asim-response=" + check +
						",resource=" + loginConfig.getResource()
						+",app_plt=Android"
						+",version_code=" + loginConfig.getVersion()
						+",language=" + ByteUtil.getLanguage()
						+",area=" + loginConfig.getArea()
						+",login_type=" + loginConfig.getLoginType()
						+",access_token=" + loginConfig.getAccessToken()
						+",verify_code=" + loginConfig.getVerifyCode()
						+",product_type="+"luobo"
						+",app_device_name="+Build.BRAND;
						 // Login categories 1 and 3 send the login key as phonenumber; every other
						 // category sends it as akeyid.
						 String akeyId=AppConfigManager.getInstance().getLoginKey();
				if( AppConfigManager.getInstance().getLoginCategory() == 1 ||
						AppConfigManager.getInstance().getLoginCategory() == 3 ){
					response += ",phonenumber="+akeyId;
				}else{
					response += ",akeyid="+akeyId;
				}
				response+=",platform_version= Android "+Build.VERSION.RELEASE;
				if ((loginConfig.supportLdap)) {
					response += ",alias=" + loginConfig.pwdAfterPublicKeyEncrypted;
				}
				Log.i("AKSASLMechanism","isManualLogin:"+loginConfig.manualLogin);
				boolean needauthtoken = false;
				String send_code;
				// getGetLoginCodeTimes below 0 gives check, above 1 gives reset, and 0 or 1 gives
				// send; the value is appended only for manual code logins in categories 3 and 4.
				if (AppConfigManager.getInstance().getGetLoginCodeTimes()<0){
					send_code=",send_code=check";
				}else if (AppConfigManager.getInstance().getGetLoginCodeTimes() >1){
					send_code=",send_code=reset";
				}else {
					send_code=",send_code=send";
				}
				// Category 1 sends phone_pwd, 2 user_pwd, 3 phone_autoauth or phone_code depending
				// on isOneKeyLogin, and 4 user_code; other categories add no auth_type.
				// needauthtoken marks the code logins and the one-key case without a cached token.
				switch(AppConfigManager.getInstance().getLoginCategory()){
					case 1:
						response += ",auth_type=phone_pwd";
						break;
					case 2:
						response += ",auth_type=user_pwd";
						break;
					case 3:
						if (AppConfigManager.getInstance().isOneKeyLogin()){
							response += ",auth_type=phone_autoauth";
							if("one_key_login_name".equals(AppConfigManager.getInstance().akeyId)){
								response+=",phone_autoauth_token="+AppConfigManager.getInstance().cachedToken2;
							}else {
								needauthtoken=true;
							}
						}else {
							response += ",auth_type=phone_code";
							needauthtoken=true;
							if (loginConfig.manualLogin){
								response+=send_code;
							}
						}
						break;
					case 4:
						response += ",auth_type=user_code";
						needauthtoken=true;
						if (loginConfig.manualLogin){
							response+=send_code;
						}
						break;
					default:break;
				}
				// On an automatic login that needs a token, the stored password is sent as
				// auth_token and the token flag is set.
				if (needauthtoken &&!loginConfig.manualLogin){
					AppConfigManager.getInstance().setToken(true);//无正确验证信息表示使用token登
					response += ",auth_token="+AppConfigManager.getInstance().getPassword();
				}

				// && binds tighter than ||, so this reads manualLogin || (loginType non-empty and
				// not default). Example: an automatic login with loginType default adds
				// auto_login=1, and gets no_need_login_again only if the app has not logged in and
				// login was not chosen; otherwise it gets reconnect.
				if (loginConfig.manualLogin || !"".equals(loginConfig.getLoginType())
						&&!"default".equals(loginConfig.getLoginType())) {
					response+=",loginScene=login";
				}else {
					response+=",auto_login=1";
					if (!AKApplication.isAppHadLogin() && !AppConfigManager.getInstance().isChosenLogin()){
						//第一次登陆并且没有选择记住了登录。
						response+=",loginScene=no_need_login_again";
					}
					else {
						response+=",loginScene=reconnect";
					}

				}
				response += ",account_restore_support=1";
				// The restore request is sent once, because the flag is cleared as soon as it is
				// appended.
				if (AppConfigManager.getInstance().allowShowNumberToFriend){
					response += ",account_restore=restore";
					AppConfigManager.getInstance().allowShowNumberToFriend = false;
				}
				String checkPoint = AKCCheckPoint.isChecking("CHECKPOINT_LOGIN");
				if (!TextUtils.isEmpty(checkPoint)) {
					response += ",login_id=" + checkPoint;
				}

				// The node, location, geo and client IP fields come from the discover instance for
				// the last server search key, using the server net info at the best access index.
				AKCDiscoverInstance instance = AKCDiscoverInstance.Companion.queryDiscoverInstanceBy(
						AKCDiscoverManager.Companion.getInstance()
								.getLastServerSearchKey());
				ServerNetInfo sni = instance.getServer_net_info().get(instance.getBestAccessServerNetInfo());
				response += ",AccessNode="+sni.getNode_id();
				response += ",AccessNodeType="+sni.getNode_type();
				response += ",IDParseNode="+instance.getNodeId();
				response += ",X-AK-Loc="+instance.getLocation();
				response += ",X-AK-Geo="+instance.getGeo();
				String deviceIp = instance.getDeviceIp();
				response += ",client_ip="+deviceIp;
				// ip_changed is sent only when the discovered IP differs from the stored one after
				// an earlier login, and the new IP is stored so the flag goes out once per change.
				if((!AppConfigManager.getInstance().getCurrentDeviceIp().equals(deviceIp))
						&& AKApplication.isAppHadLogin()){//ip改变了，并且不是第一次登陆
					AppConfigManager.getInstance().setCurrentDeviceIp(deviceIp);
					response += ",ip_changed=true";
				}
				//to feedback
				if (AppConfigManager.getInstance().supportFeedback()
						&&
						(AppConfigManager.getInstance().isFeedbackModel()||
								(!loginConfig.manualLogin&&AppConfigManager.getInstance().isLoginByFeedBack()))
						)
				{
					// The feedback flag is stored to match what is sent, so a manual login outside
					// feedback mode clears it.
					response+=",login_support=feedback";
					AppConfigManager.getInstance().setLoginByFeedBack(true,false);
				}else{
					AppConfigManager.getInstance().setLoginByFeedBack(false,false);
				}
				//end feedback
				Log.i("AKSASLMechanism","strResponse built,is support ldap:"+loginConfig.supportLdap);

			}
		} else {
			// 925 is thrown before errorInfo is read.
			if (925 == resultCode){
				throw new AKLoginException(925,"");
			}
			String errorPartDes = errorInfo.getString("description");
			int errorCode;
			int origErrorCode = 0;
			// With no errorcode key, the code comes from failureReason: accountlocked gives 403,
			// notauth 401, app-illegal 900, conflict 901, serverexpires 902 and anything else 905.
			if (!errorInfo.containsKey("errorcode")) {
				Log.i("AKSASLMechanism","OLD BRANCH");
				if ("failed-accountlocked".equals(failureReason)) {//用户被封号
					errorCode = 403;
				} else if ("failed-notauth".equals(failureReason)) {//密码错误或者用户不存在
					if (errorInfo.containsKey("errorcode")) {
						if ((origErrorCode = errorCode = errorInfo.getInteger("errorcode")) ==5) {
						}else {
							errorCode = 401;
						}

					}else {
						errorCode = 401;
					}

				} else if ("failed-app-illegal".equals(failureReason)) {//产品非法
					errorCode = 900;
				} else if ("failed-conflict".equals(failureReason)) {//账号异地登录
					errorCode = 901;
				} else if ("failed-serverexpires".equals(failureReason)) {//账号到期
					errorCode = 0;
					if (errorInfo.containsKey("errorcode")) {
						origErrorCode = errorCode = errorInfo.getInteger("errorcode");
					}
					if (errorCode == 12) {
					}else {
						errorCode = 902;
					}
				}else {
					errorCode = 905;
				}
			} else {
				Log.i("AKSASLMechanism","NEW BRANCH");
				origErrorCode = errorCode = errorInfo.getInteger("errorcode");
				// Codes 64 to 67 turn on feedback support and record the code before any
				// remapping.
				if (origErrorCode >= 64 && origErrorCode <= 67) {
					//设置支持反馈
					AppConfigManager.getInstance().getServer().setSupport_feedback(true);
					AppConfigManager.getInstance().setCurrentFeedbackCode(origErrorCode);
				}
				// Codes 4, 35 to 37 and 64 to 65 become a code 4 exception carrying the lock times
				// and remark (0 and empty when absent), with the server code kept in
				// origErrorCode. Example: 65 is thrown as 4 with origErrorCode 65.
				if (4 == errorCode || (errorCode >= 35 && errorCode <= 37) || (errorCode <= 65 && errorCode>=64)) {//帐号被锁
					Long lockstarttime = 0l;
					Long lockendtime = 0l;
					String remark = "";
					if (errorInfo.containsKey("lockstarttime")) {
						lockstarttime = errorInfo.getLong("lockstarttime");
					}
					if (errorInfo.containsKey("lockendtime")) {
						lockendtime = errorInfo.getLong("lockendtime");
					}
					if (errorInfo.containsKey("remark")) {
						remark = errorInfo.getString("remark");
					}
					AKLoginException loginException = new AKLoginException(4, errorPartDes, lockstarttime, lockendtime, remark);
					loginException.setOrigErrorCode(origErrorCode);
					throw loginException;
				}
				//帐号密码错误
				if((31==errorCode ||32==errorCode || errorCode == 66)){
					// 31 and 32 pass through and 66 is sent as 32; the remark is attached, and
					// origErrorCode keeps 66.
					int errorCodeToUse = errorCode;
					if (errorCode == 66) {
						errorCodeToUse = 32;
					}
					AKLoginException loginException = new AKLoginException(errorCodeToUse, errorPartDes, errorInfo.getString("remark"));
					loginException.setOrigErrorCode(origErrorCode);
					throw loginException;
				}
				//错误码转换 其中 1 to 902 2 to 900 3 to 901 6 9 to 401 12 is server expires
				if (errorCode == 1) {
					// 1 becomes 902, 2 becomes 900, 3 becomes 901, and 6 or 9 becomes 401; all
					// other codes, 12 included, pass unchanged.
					errorCode = 902;
				}else if (errorCode == 2) {
					errorCode = 900;
				} else if (errorCode == 3) {
					errorCode = 901;
				} else if (errorCode == 6 || errorCode == 9) {
					errorCode = 401;
				} else if (errorCode == 12) {

				}
			}

			// 67 reaches this point unchanged, since no check above covers it, and becomes 19.
			if (errorCode == 67) {
				errorCode = 19;//重新登录
			}

			// Code 19 after an earlier successful login clears that flag and posts a ReloginEvent
			// with the description, or with an empty string if there is none.
			if ( 19 == errorCode &&( AKApplication.isAppHadLogin())) {
				AKApplication.setAppHadLogin(false);
				EventBusUtils.sendEvent(new ReloginEvent(null == errorPartDes ? "" : errorPartDes));
			}

			// Every code except 18 and 62 clears the cached login code.
			if (errorCode != 18 &&
					errorCode != 62 ) {
				AppConfigManager.getInstance().cachedLoginCode = "";
			}

			Log.i("AKSASLMechanism","ErrorCode:" + errorCode + ",DES:" + errorPartDes);

			// Remaining failures end here, with the description defaulted to empty and the
			// pre-remap code attached.
			AKLoginException loginException1 = new AKLoginException(errorCode, null == errorPartDes ? "" : errorPartDes);
			loginException1.setOrigErrorCode(origErrorCode);
			throw loginException1;

		}
		// Reached only on the zero-code paths; returns the UTF-8 bytes of the response field, or
		// null if encoding fails.
		state = State.VALID_SERVER_RESPONSE;
		try {
			return response.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	@Override
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		// Name and realm come from this mechanism. The password comes from the password field or,
		// when that is empty, from the connection configuration. Realm choices are left
		// unselected, and any other callback type is rejected.
		for (int i = 0; i < callbacks.length; i++) {
			Callback current = callbacks[i];
			if (current instanceof NameCallback) {
				((NameCallback) current).setName(authenticationId);
			} else if (current instanceof PasswordCallback) {
				String pwd = password;
				if (TextUtils.isEmpty(pwd)) {
					pwd = connectionConfiguration.getPassword();
				}
				((PasswordCallback) current)
						.setPassword(pwd.toCharArray());
			} else if (current instanceof RealmCallback) {
				((RealmCallback) current).setText(serviceName.toString());
			} else if (current instanceof RealmChoiceCallback) {
				// accepted without a selection
			} else {
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}

	@Override
	protected byte[] getAuthenticationText() throws SmackException {
		// Null sends no initial response, so the server's first challenge starts the exchange.
		return null;
	}

	@Override
	public String getName() {
		return "ASIM-E";
	}

	@Override
	public int getPriority() {
		// Smack ranks registered mechanisms by this value, and lower numbers are preferred.
		return 37;
	}

	@Override
	public boolean authzidSupported() {
		return true;
	}

	@Override
	public AKSASLMechanism newInstance() {
		// Smack gets a new instance for each authentication, so saslClient, response and errorInfo
		// start fresh while the statics stay shared.
		return new AKSASLMechanism();
	}

	/**
	 * Does nothing, since failures are reported by the exceptions thrown from evaluateChallenge.
	 */
	@Override
	public void checkIfSuccessfulOrThrow() throws SmackException {

	}


}
