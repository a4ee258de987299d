package ak.im.modules.redpacket;

import ak.im.ui.activity.IBaseActivity;

/**
 * Sending a red packet (a payment) to a chat. Stand-in for the wallet service, which is not
 * rebuilt: the user is told that red packets cannot be sent here.
 */
public class SendRedPackageActivity {

	public static void start(IBaseActivity host, String targetId, String extra) {
		host.showToast("Red packets are not available");
	}
}
