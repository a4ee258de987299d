/*
 * Runs an XmppTask with limited retries: -1 counts as failure and 0 as success. After a failure it
 * sleeps three seconds and retries only while the connection exists and is authenticated;
 * otherwise it gives up at once. When it gives up it turns off automatic login and disconnects.
 * isSuccess() reports the outcome and is meaningful only after execute() returns.
 */
package ak.im.callback;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.Log;

import org.jivesoftware.smack.XMPPConnection;

public class XmppExecutor {
	private final XmppTask task;
	private final String taskName;
	private boolean success;
	private String tag = "XMPPExecutor";
	private final long retryDelayMs;

	public XmppExecutor(XmppTask task, String taskName) {
		this.task = task;
		this.taskName = taskName;
		retryDelayMs = 3 * 1000;
	}

	/**
	 * Login is always disabled, but the disconnect happens only when the stored password is longer
	 * than four characters.
	 */
	private void disconnectWithoutRetry() {
		XMPPConnectionManager.ConnectionHolder.getInstance().setDoLogin(false);
		String password = AppConfigManager.getInstance().getPassword();
		if (password == null || password.length() <= 4) {
			Log.w(tag, "password is null,give up reconnect");
		} else {
			XMPPConnectionManager.ConnectionHolder.getInstance().disconnect("");
		}
	}

	public void execute() {
		int ret;
		int time = 0;
		while (true) {
			ret = task.execut();
			XMPPConnection conn = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
			// At most three calls (time 0, 1, 2). If the third call also fails the loop disconnects
			// and ends; success below still follows that call's ret.
			if (ret == -1 && time >= 2) {
				Log.w(tag, taskName + " failed times over 3,need reconnect");
				disconnectWithoutRetry();
				break;
			}
			if (ret == -1) {
				Log.w(tag, taskName + " failed times:" + time);
				// This path returns before success is assigned, so isSuccess() keeps its previous
				// value, which is false on a new executor.
				boolean isAppOffline = conn == null || !conn.isAuthenticated();
				if (isAppOffline) {
					Log.w(tag, "app is offline do not retry skip it");
					disconnectWithoutRetry();
					return;
				} else {
					try {
						Thread.sleep(retryDelayMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						break;
					}
				}
			} else {
				break;
			}
			time = time + 1;
		}
		// A return value other than 0 or -1 leaves success unchanged.
		if (ret == -1) {
			success = false;

		} else if (ret == 0) {
			success = true;

		}
		Log.i(tag, "xmpp execute:" + taskName + " success?:" + success);
	}

	public boolean isSuccess() {
		return this.success;
	}
}
