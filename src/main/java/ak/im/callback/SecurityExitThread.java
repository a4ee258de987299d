/*
 * Runs a logout or exit on a background thread. run() drops the XMPP and push connections, clears
 * or swaps the stored credentials, and waits up to about five seconds for the other activities to
 * be destroyed. It then finishes the given activity, unless a restart is wanted, and hands the
 * same flags to the core service when it runs, or to stopLocally() otherwise. stopLocally()
 * deletes user files and the database, clears the name, password and cookies, saves the login
 * config, and may relaunch the app and kill the process.
 */
package ak.im.callback;

import ak.application.AKApplication;
import ak.db.DbPathUtil;
import ak.im.module.AccountInfo;
import ak.im.module.Server;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BadgeManager;
import im.utils.AkeyChatUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.TimeUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;

import app.ids.AppContextHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class SecurityExitThread extends Thread {
	private final Activity activity;
	@SuppressWarnings("unused")
	private final int exitReason;
	/**
	 * Both default to true and stay true in the constructors that do not set them, for example the
	 * two-argument one.
	 */
	private       boolean clearPassword = true;
	private       boolean killProcess   = true;
	private       boolean clearName;
	private       boolean clearData;
	private boolean needRestart=false;
	/** The account changed to (ChangeAccountActivity): it signs in on the next start. */
	private AccountInfo switchTo;
	private String tag = "SecurityExitThread";

	public SecurityExitThread(final Activity activity, final int exitReason, boolean clearName, boolean clearPassword, boolean killProcess){
		this.activity = activity;
		this.exitReason = exitReason;
		this.clearName = clearName;
		this.clearPassword = clearPassword;
		this.killProcess = killProcess;
	}

	@SuppressWarnings("unused")
	public SecurityExitThread(final Activity activity, final int exitReason, boolean clearData){
		this.activity = activity;
		this.exitReason = exitReason;
		this.clearName = false;
		this.clearData = clearData;
	}

	/**
	 * @param clearData 清除文件夹数据
	 */
	public SecurityExitThread(final Activity activity, final int exitReason, boolean clearName, boolean clearPassword, boolean killProcess, boolean clearData){
		this.activity = activity;
		this.exitReason = exitReason;
		this.clearName = clearName;
		this.clearPassword = clearPassword;
		this.killProcess = killProcess;
		this.clearData = clearData;
	}

	public SecurityExitThread(final Activity activity, final int exitReason, boolean clearData, boolean isOnlyClearData,AccountInfo defAccountInfo) {
		this.activity = activity;
		this.exitReason = exitReason;
		this.clearName = false;
		this.clearData = clearData;
		// isOnlyClearData becomes needRestart; a switch keeps the password it puts in for the next account.
		this.needRestart = isOnlyClearData;
		this.switchTo = defAccountInfo;
		// The password survives only when switching accounts, and killProcess keeps its default of
		// true.
		this.clearPassword = defAccountInfo == null;
	}

	public SecurityExitThread(final Activity activity, final int exitReason){
		this.activity = activity;
		this.exitReason = exitReason;
		this.clearName = false;
	}

	@Override
	public void run(){
		String msg = "";
		Server server = AppConfigManager.getInstance().getServer();
		if(server!=null)
			msg = ""+server.isScan();
		else
			msg = "server is null";
		Log.i(tag, "start Security-Exit-Thread "+msg);

		// With no activity the process is killed at once, and no credentials or files are cleared.
		if(activity==null) {
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		((AKApplication)activity.getApplication()).disconnectXmppRelatedAndMiPush();
		((AKApplication)activity.getApplication()).doPreparedWorkBeforeExit(1,activity);
		if(clearPassword){
			AppConfigManager.getInstance().setPassword(null);
			AppConfigManager.getInstance().setEncryptedPassword(null);
		}
		// This runs after the clearing so that the switched-to account's password is what stays
		// stored; its login key is the phone number when isUserPhone() is true, otherwise the user
		// name.
		if (switchTo != null) {
			AppConfigManager.getInstance().setLoginKey(switchTo.isUserPhone() ? switchTo.getPhone() : switchTo.getuName());
			AppConfigManager.getInstance().setPassword(switchTo.getPwd());
		}
		Log.i(tag, "start time is "+ TimeUtils.getCurDateLong());
		boolean result = false;
		// Up to five checks, with a one-second sleep after each failed check, so the wait is at
		// most about five seconds; an interrupt ends the wait with result false.
		for(int i=0;i<5;i++){
			result = ((AKApplication)activity.getApplication()).isActivitiesDestroyedExceptForActivity(activity);
				if(result){
					break;
				}else{

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.i(tag, "waiting ActivitysDestroyed InterruptedException");
						break;
					}

				}
		}
		Log.i(tag, "end time is "+TimeUtils.getCurDateLong());
		// The outcome is only logged, and the exit continues either way.
		if(!result){
			Log.w(tag, "not all activities destroyed!");
		}else{
			Log.i(tag, "all activities destroyed!");
			try{
				List<WeakReference<Activity>> list = AKApplication.getActivityList();
				Log.i(tag,"list:"+ list);
				Log.i(tag,"list:"+ list.size());
				for (int i=0;i<list.size();i++){
					WeakReference<Activity> act = list.get(i);
					if(act.get()!=null) {
						Log.i(tag, "list:" + i + ",local name:" + act.get().getLocalClassName());
					}
				}
			}catch(Exception e){
				Log.i(tag,"excp:"+e.getMessage());
			}
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// On a restart the activity is left alone, because the relaunch intent with
		// FLAG_ACTIVITY_CLEAR_TOP replaces the task.
		if(!needRestart)
			activity.finish();
		AKApplication.setAppHadLogin(false);
		Log.d(tag, "sendStopService: mNeedClearName=" + clearName +
				" mNeedClearPwd=" + clearPassword + " mNeedKillProc=" + killProcess+" mNeedClearData="+clearData);
		if(AKApplication.isCoreServiceRunning()) {
			Log.i(tag,"here");
			AppContextHolder.sendStopService(clearName, clearPassword, killProcess,clearData,needRestart);
		}
		else {
			Log.i(tag,"here1");
			stopLocally(clearName, clearPassword, killProcess, clearData, needRestart);
		}
	}

	/**
	 * The cleanup of an exit that the flags ask for (the core service runs it when it is told to
	 * stop, ak.im.action.STOP_CORE_SERVICE; this thread when no service runs).
	 */
	public static void stopLocally(boolean clearName, boolean clearPassword, boolean killProcess, boolean clearData,
								   boolean needRestart) {
		String tag = "SecurityExitThread";
			Context context = AppContextHolder.get();
			// The user root and sandbox folders are always removed. The database and download
			// folders are removed only when a username is stored, since the database path is
			// derived from it. The checkPathValid results are only logged.
			if(clearData) {
				String folder = FileUtil.getUserRootPath();
				Log.i(tag, "delete file path:" + folder);
				FileUtil.deleteFile(folder);
				FileUtil.deleteFile(FileUtil.getSandBoxPath());
				String username = AppConfigManager.getInstance().getUsername();
				if(!TextUtils.isEmpty(username)) {
					try {
						File file = DbPathUtil.getEncryptedDatabasePath(context, username);
						FileUtil.deleteFile(file);
						FileUtil.deleteFile(FileUtil.getDownloadPath(context));
						boolean ret = FileUtil.checkPathValid(folder);
						Log.w(tag, "after delete folder,ret:" + ret);
						ret = FileUtil.checkPathValid(file.getAbsolutePath());
						Log.w(tag, "after delete db-file:" + file.getAbsolutePath() + ",ret:" + ret);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The name is cleared after the clearData block, which still needs the username to
			// locate the database file.
			if(clearName) {
				AppConfigManager.getInstance().setUsername(null);
				AppConfigManager.getInstance().setCountryCode(null);
			}
			if(clearPassword){
				AppConfigManager.getInstance().setPassword(null);
				AppConfigManager.getInstance().setEncryptedPassword(null);
				AkeyChatUtils.cancelConnectivityJobScheduler();
				//清除Cookie
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();

			}
			// The collect-log settings are reset on every exit, and saveLoginConfig() then
			// persists all changes made above.
			AppConfigManager.getInstance().saveCollect_log(null);
			AppConfigManager.getInstance().saveReSendCollectLogNotice(null);
			AppConfigManager.getInstance().saveLoginConfig();

			// The relaunch is started before the optional kill below, so with both flags set the
			// new launch is requested just before this process ends.
			if(needRestart){
				Log.d("lwx","restart");
				Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				if (null != i) {
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				}else{
					Log.e(tag,"restart failed");
				}
			}
			if(killProcess){
				BadgeManager.getSingleton().clearBadge(context);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
	}

	/**
	 * This takes effect only if called before run() reaches the finish and stop steps.
	 */
	public void setNeedRestart(boolean needRestart){
		this.needRestart = needRestart;
	}
}
