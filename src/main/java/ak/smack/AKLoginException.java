/*
 * Carries a login failure out of SASL authentication as a Smack exception. It holds a numeric code
 * and description, optional ban details (remark, lock start and end times) and the server's code
 * from before any remapping; getStr turns the ban details into display lines.
 */
package ak.smack;

import im.utils.TimeFormatUtils;

import android.text.TextUtils;

import app.ids.AppContextHolder;
import app.StringRes;

import org.jivesoftware.smack.SmackException;

@SuppressWarnings("serial")
public class AKLoginException extends SmackException {
	public int errorCode;
	public String remark;
	public long lockendtime;
	public long lockstarttime;
	public String des;
	public AKLoginException(int errorCode, String des) {
		super(des);
		this.errorCode = errorCode;
		this.des = des;
	}

	/**
	 * Server code from before remapping; stays 0 unless setOrigErrorCode is called.
	 */
	public int origErrorCode = 0;

	public int getOrigErrorCode() {
		return origErrorCode;
	}
	public void setOrigErrorCode(int origErrorCode) {
		this.origErrorCode = origErrorCode;
	}
	/**
	 * Builds up to three localized lines (ban reason, ban time, unban time), skipping an empty
	 * remark and any time equal to 0, then drops the trailing newline; with no details set it
	 * returns an empty string.
	 */
	public static  String getStr(AKLoginException e) {
		String remark=e.remark;
		long lockendtime=e.lockendtime;
		long lockstarttime=e.lockstarttime;
		StringBuilder s = new StringBuilder();
		if (!TextUtils.isEmpty(remark)){
			s.append(AppContextHolder.get().getString(StringRes.ban_reason)+"：");
			s.append(remark);
			s.append("\n");
		}
		if (lockstarttime != 0){
			s.append(AppContextHolder.get().getString(StringRes.ban_time)+"：");
			s.append(TimeFormatUtils.longToString(lockstarttime));
			s.append("\n");
		}

		if (lockendtime != 0){
			s.append(AppContextHolder.get().getString(StringRes.unban_time)+"：");
			s.append(TimeFormatUtils.longToString(lockendtime));
			s.append("\n");
		}
		if (s.length() > 0) {
			return s.substring(0,s.length()-1);
		} else {
			return "";
		}
	}

	public int times=-1;
	public  AKLoginException(int errorCode, String des,long lockstarttime,long lockendtime,String remark){
		super(des);
		this.errorCode = errorCode;
		this.des = des;
		this.remark=remark;
		this.lockendtime=lockendtime;
		this.lockstarttime=lockstarttime;
	}
	public String codeInput="";
	public  AKLoginException(int errorCode, String des,String remark){
		super(des);
		this.errorCode = errorCode;
		this.des = des;
		this.remark=remark;
	}
}
