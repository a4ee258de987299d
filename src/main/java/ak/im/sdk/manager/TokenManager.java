/*
 * Gets upload tokens and upload URLs from the XMPP server, one IQ request at a time. Each
 * ...FromServer method follows the same steps: take the current connection, build a request IQ,
 * make a collector filtered on that IQ's stanza id, send, wait up to Smack's default reply
 * timeout, and unwrap the protobuf response. A non-zero return code is thrown as a TokenException.
 * Other failures and timeouts are logged and give null. The String methods are thin wrappers that
 * return just the token text. getLocalQiNiuToken instead builds a signed token on the device, with
 * no network call.
 */
package ak.im.sdk.manager;

import ak.im.module.TokenException;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.TimeUtils;

import android.util.Base64;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonObject;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;

import app.xmpp.iq.FreeSeaweedfsUploadTokenIQ;
import app.xmpp.iq.GetAliyunfsUploadTokenIQ;
import app.xmpp.iq.GetAwsUploadIQ;
import app.xmpp.iq.SeaweedfsUploadTokenIq;
import app.xmpp.iq.UploadTokenIQ;
import app.xmpp.iq.FreeQiniuUploadTokenIQ;
import app.xmpp.iq.IQFromTo;

public enum TokenManager {
	Singleton;

	private String logTag = "TokenManager";
	// one week
	private final long tokenValidityMillis = 604800000L;
	private int maxRetries = 3;
	
	public static TokenManager getSingleton(){
		return Singleton;
	}

	/**
	 * Asks for an Aliyun upload token for one file. A missing connection returns null at once,
	 * before anything is sent.
	 */
	public Akeychat.GetAliyunfsUploadTokenResponse getAliyunfsUploadTokenFromServer(String fileName,
																				 long downloadExpiredSecond,
																				 String method,
																				 Akeychat.RecordType recordType,
																				 String session, Akeychat.ChatType mt,
																				 long fileLength, int attachedCount) {
		Akeychat.GetAliyunfsUploadTokenResponse result;
		XMPPConnection con = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		if(con == null){
			Log.w(logTag,"connection is null");
			return null;
		}
		IQFromTo iqFromTo = UserManager.getIQFromTo();
		GetAliyunfsUploadTokenIQ getUploadTokenIQ = new GetAliyunfsUploadTokenIQ(
				fileName, downloadExpiredSecond,method,recordType,session, mt,fileLength,iqFromTo,attachedCount);
		// The collector is registered before sending, so that even a reply arriving immediately is
		// kept rather than lost.
		StanzaIdFilter filter = new StanzaIdFilter(getUploadTokenIQ.getStanzaId());
		StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
		Stanza resposne;
		try {
			con.sendStanza(getUploadTokenIQ);
			long timeout = SmackConfiguration.getDefaultReplyTimeout();
			// If no matching stanza arrives within the timeout, nextResult gives null. That fails
			// the instanceof test below, so the method returns null.
			resposne = stanzaCollector.nextResult(timeout);
			if(resposne instanceof GetAliyunfsUploadTokenIQ){
				result = ((GetAliyunfsUploadTokenIQ) resposne).getmResponse();
				// Any non-zero return code becomes a TokenException carrying the server's result.
				// That exception is unchecked and is rethrown to the caller, unlike other
				// exceptions, which end in a null return.
				if(result.getResult().getReturnCode() == 0){
					return result;
				}else
					throw new TokenException(result.getResult());
			}
		} catch (TokenException e){
			Log.w(logTag,"token exception:" + e.getMessage());
			throw e;
		}catch (Exception e) {
			Log.w(logTag,"get token failed");
			AkeyChatUtils.logException(e);
		} finally {
			// The collector is cancelled on every exit path so that it stops collecting stanzas
			// from the connection.
			stanzaCollector.cancel();
		}
		Log.w(logTag,"get null token");
		return null;
	}

	/**
	 * Returns just the token string, or null when the server request gave no response. A
	 * TokenException still propagates to the caller.
	 */
	public String getFreeQiNiuUploadToken(Akeychat.RecordType rt,long fs) {
		Akeychat.GetUploadToketResponse r = getFreeQiNiuUploadTokenFromServer(rt,fs);
		if (r == null) {
			return null;
		}
		return r.getUploadToken();
	}

	/**
	 * Sends the account's file bucket name with a validity of 604800000 ms, which is 7 × 24 × 3600
	 * × 1000. On a TokenException this method rethrows without logging.
	 */
	public Akeychat.GetUploadToketResponse getFreeQiNiuUploadTokenFromServer(Akeychat.RecordType rt,long fs) {
		Akeychat.GetUploadToketResponse result;
		XMPPConnection con = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		if(con == null){
			Log.w(logTag,"connection is null");
			return null;
		}
		String user = AccountManager.getInstance().getFileBucketName();
		IQFromTo iqFromTo = UserManager.getIQFromTo();
		FreeQiniuUploadTokenIQ getUploadTokenIQ = new FreeQiniuUploadTokenIQ(
				tokenValidityMillis,user,rt,fs,iqFromTo);
		StanzaIdFilter filter = new StanzaIdFilter(getUploadTokenIQ.getStanzaId());
		StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
		Stanza resposne;
		try {
			con.sendStanza(getUploadTokenIQ);
			long timeout = SmackConfiguration.getDefaultReplyTimeout();
			resposne = stanzaCollector.nextResult(timeout);
			if(resposne instanceof FreeQiniuUploadTokenIQ){
				result = ((FreeQiniuUploadTokenIQ) resposne).getmResponse();
				if(result.getResult().getReturnCode() == 0){
					return result;
				}else
					throw new TokenException(result.getResult());
			}
		} catch (TokenException e){
			throw e;
		}catch (Exception e) {
			Log.w(logTag,"get token failed");
			e.printStackTrace();
		} finally {
			stanzaCollector.cancel();
		}
		return null;
	}

	/**
	 * Same request pattern as the Aliyun method, but carrying only the record type, the size and
	 * the from/to pair.
	 */
	public Akeychat.GetSeaweedfsUploadTokenResponse getFreeSeaweedUploadTokenFromServer(Akeychat.RecordType rt, long fs) {
		Akeychat.GetSeaweedfsUploadTokenResponse result;
		XMPPConnection con = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		if(con == null){
			Log.w(logTag,"connection is null");
			return null;
		}

		IQFromTo iqFromTo = UserManager.getIQFromTo();
		FreeSeaweedfsUploadTokenIQ getUploadTokenIQ = new FreeSeaweedfsUploadTokenIQ(
				rt,fs,iqFromTo);
		StanzaIdFilter filter = new StanzaIdFilter(getUploadTokenIQ.getStanzaId());
		StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
		Stanza resposne;
		try {
			con.sendStanza(getUploadTokenIQ);
			long timeout = SmackConfiguration.getDefaultReplyTimeout();
			resposne = stanzaCollector.nextResult(timeout);
			if(resposne instanceof FreeSeaweedfsUploadTokenIQ){
				result = ((FreeSeaweedfsUploadTokenIQ) resposne).getmResponse();
				if(result.getResult().getReturnCode() == 0){
					return result;
				}else
					throw new TokenException(result.getResult());
			}
		} catch (TokenException e){
			Log.w(logTag,"token exception:" + e.getMessage());
			throw e;
		}catch (Exception e) {
			Log.w(logTag,"get token failed");
			e.printStackTrace();
		} finally {
			stanzaCollector.cancel();
		}
		Log.w(logTag,"get null token");
		return null;
	}

	/**
	 * 获取七牛的本地上传token
	 * @throws JSONException
	 */
	public String getLocalQiNiuToken(String key) throws JSONException {
		String ak = "YOUR_QINIU_ACCESS_KEY";
		String sk = "YOUR_QINIU_SECRET_KEY";


		// The deadline is given in Unix seconds, one hour ahead. If TimeUtils.getRightTime()
		// returns -1, the device clock is used instead; for example, t = 1,000,000,000 ms gives
		// 1,000,000 + 3600 = 1,003,600.
		long t = TimeUtils.getRightTime();
		long deadline = 0;
		if(t == -1 ){
			deadline = Calendar.getInstance().getTimeInMillis()/1000 + 60 * 60;
		}else{
			deadline = t/1000 + 60 * 60;
		}

		JsonObject jo = new JsonObject();
		jo.addProperty("scope","applogs-pro-akeychat-cn");
		jo.addProperty("deadline",deadline);

		// Flag 8 is Android's Base64.URL_SAFE. The encoder ends its output with a newline, and
		// trim removes it.
		byte[] encode =Base64.encode(jo.toString().trim().getBytes(),8);
		String deadEncoded = new String(encode).trim();

		String s = null;
		try {
			// If signing fails, s stays null, and the returned token then contains the text "null"
			// as its signature.
			s = signHmacSha1(deadEncoded,sk);
		} catch (InvalidKeyException | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The token has the form accessKey:signature:encodedPolicy, where the signature is
		// computed over the encoded policy string.
		String result = ak + ":" + s + ":" + deadEncoded;
		return result;
	}
	/**
	 * Computes HMAC-SHA1 of content using sk as the key, both as platform-default bytes, and
	 * returns the result in URL-safe Base64 with the trailing newline trimmed.
	 */
	private String signHmacSha1(String content,String sk) throws NoSuchAlgorithmException, InvalidKeyException {
		SecretKeySpec signingKey = new SecretKeySpec(sk.getBytes(), "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(content.getBytes());
		byte[] encoded =  Base64.encode(rawHmac,8);
		String result = new String(encoded).trim();
		return result;
	}

	/**
	 * Requests an S3 upload URL instead of a token. It sends the file's name, size, record hash,
	 * target and attachment count, and handles the reply the same way as the other requests.
	 */
	public Akeychat.GetAWSUploadUrlResponse getS3UploadTokenFromServer(String file, long fileSize,
																		String recordHash, Akeychat.RecordType recordType,
																		String targetIdentify, Akeychat.ChatType ctype,
																		long fs,int attchCount) {
		Akeychat.GetAWSUploadUrlResponse result;
		XMPPConnection con = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		if(con == null){
			Log.w(logTag,"connection is null");
			return null;
		}
		IQFromTo iqFromTo = UserManager.getIQFromTo();
		GetAwsUploadIQ iq = new GetAwsUploadIQ(file,fileSize,recordHash,recordType,targetIdentify,ctype,fs,iqFromTo,attchCount);
		StanzaIdFilter filter = new StanzaIdFilter(iq.getStanzaId());
		StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
		Stanza response;
		try {
			con.sendStanza(iq);
			long timeout = SmackConfiguration.getDefaultReplyTimeout();
			response = stanzaCollector.nextResult(timeout);
			if(response instanceof GetAwsUploadIQ){
				result = ((GetAwsUploadIQ) response).getmResponse();
				if(result.getResult().getReturnCode() == 0){
					return result;
				}else
					throw new TokenException(result.getResult());
			}
		} catch (TokenException e){
			Log.w(logTag,"token exception:" + e.getMessage());
			throw e;
		}catch (Exception e) {
			Log.w(logTag,"get token failed");
			AkeyChatUtils.logException(e);
		} finally {
			stanzaCollector.cancel();
		}
		Log.w(logTag,"get null token");
		return null;
	}

	/**
	 * Sends only the file name, download expiry, chat type and attachment count.
	 */
	public Akeychat.GetSeaweedfsUploadTokenResponse getSeaweedUploadTokenFromServer(String fileName,
																					long downloadExpiredSecond,
																					Akeychat.ChatType mt,int attachedCount) {
		Akeychat.GetSeaweedfsUploadTokenResponse result;
		XMPPConnection con = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		if (con == null) {
			Log.w(logTag, "connection is null");
			return null;
		}
		// Unlike the other requests, this IQ is built without the IQFromTo from/to pair.
		SeaweedfsUploadTokenIq getUploadTokenIQ = new SeaweedfsUploadTokenIq(
				fileName,  downloadExpiredSecond,
				mt, attachedCount);
		StanzaIdFilter filter = new StanzaIdFilter(getUploadTokenIQ.getStanzaId());
		StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
		Stanza resposne;
		try {
			con.sendStanza(getUploadTokenIQ);
			long timeout = SmackConfiguration.getDefaultReplyTimeout();
			resposne = stanzaCollector.nextResult(timeout);
			if (resposne instanceof SeaweedfsUploadTokenIq) {
				result = ((SeaweedfsUploadTokenIq) resposne).getmResponse();
				if (result.getResult().getReturnCode() == 0) {
					return result;
				} else
					throw new TokenException(result.getResult());
			}
		} catch (TokenException e) {
			Log.w(logTag, "token exception:" + e.getMessage());
			throw e;
		} catch (Exception e) {
			Log.w(logTag, "get token failed");
			e.printStackTrace();
		} finally {
			stanzaCollector.cancel();
		}
		Log.w(logTag, "get null token");
		return null;

	}

	/**
	 * Returns just the token string from getUploadTokenFromServer, or null when there was no
	 * response.
	 */
	public String getUploadToken(String fileName, Akeychat.ChatType mt, long fs, int attatchCount) {
		Akeychat.GetUploadToketResponse r = getUploadTokenFromServer(fileName,mt,fs,attatchCount);
		if (r == null) {
			return null;
		}
		return r.getUploadToken();
	}

	/**
	 * Asks for a free Qiniu token for the LogRecord type with a file size of 0.
	 */
	public String getUploadTokenByFree() {
		Akeychat.GetUploadToketResponse r = getFreeQiNiuUploadTokenFromServer(Akeychat.RecordType.LogRecord,0);
		if (r == null) {
			return null;
		}
		return r.getUploadToken();
	}

	/**
	 * Like the free Qiniu request, but it also sends the file name, chat type and attachment
	 * count. A TokenException is rethrown without being logged.
	 */
	public Akeychat.GetUploadToketResponse getUploadTokenFromServer(String fileName, Akeychat.ChatType mt, long fs, int attachedCount) {
		Akeychat.GetUploadToketResponse result ;
		XMPPConnection con = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
		if(con == null){
			Log.w(logTag,"connection is null");
			return null;
		}
		String user = AccountManager.getInstance().getFileBucketName();
		IQFromTo iqFromTo = UserManager.getIQFromTo();
		UploadTokenIQ getUploadTokenIQ = new UploadTokenIQ(
				tokenValidityMillis,user,fileName,mt,fs,iqFromTo,attachedCount);
		StanzaIdFilter filter = new StanzaIdFilter(getUploadTokenIQ.getStanzaId());
		StanzaCollector stanzaCollector = con.createStanzaCollector(filter);
		Stanza resposne;
		try {
			con.sendStanza(getUploadTokenIQ);
			long timeout = SmackConfiguration.getDefaultReplyTimeout();
			resposne = stanzaCollector.nextResult(timeout);
			if(resposne instanceof UploadTokenIQ){
				result = ((UploadTokenIQ) resposne).getmResponse();
				if(result.getResult().getReturnCode() == 0){
					return result;
				}else
					throw new TokenException(result.getResult());
			}
		} catch (TokenException e){
			throw e;
		}catch (Exception e) {
			Log.w(logTag,"get token failed");
			e.printStackTrace();
		} finally {
			stanzaCollector.cancel();
		}
		return null;
	}

}
