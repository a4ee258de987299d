/*
 * Sends a push-sound switch IQ over XMPP, waits for the reply with the matching stanza id, and
 * then keeps or reverts the UI switch. The Boolean result has three states. True means the server
 * accepted, and the sync version and the "pushsoundswitch" privacy flag are updated. False means
 * the server rejected the change. Null means no reply or an exception. In both the false and null
 * cases the switch is inverted without firing its change event.
 */
package app.task;

import ak.im.sdk.manager.PrivacyInfoManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.Log;
import ak.view.AKSwitchBtn;

import android.os.AsyncTask;

import app.xmpp.iq.PushSoundSwitchIQ;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

public class SetMessageNoticeSoundTask extends AsyncTask<Void, Void, Boolean> {

    private AKSwitchBtn switchBtn;
    private  String value;
    private String token;

    public SetMessageNoticeSoundTask(String value, String ticket, AKSwitchBtn switchBtn) {
        this.value = value;
        // The value passed as ticket is stored as the token sent inside the IQ.
        this.token = ticket;
        this.switchBtn = switchBtn;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Thread.currentThread().setName("set-msg-notice-task");
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        Stanza sent = new PushSoundSwitchIQ(value, token);
        // The collector is created before sending, so a reply cannot arrive before anyone is
        // listening for it. It only accepts stanzas with the sent stanza's id.
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(
                sent.getStanzaId()));
        try {
            conn.sendStanza(sent);
            // This waits up to Smack's default reply timeout and gives null when nothing arrives
            // in time.
            PushSoundSwitchIQ result = (PushSoundSwitchIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (result == null) {
                Log.i("SetMessageNoticeSoundTask", "server_unavaiable on doingBackground");
                return null;
            }
            if (result.isSuccess()) {
                SyncManager.getSingleton().updateSyncInfo("my_private_info", result.getVersionCode());
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cancelling in finally releases the collector on every path, including early returns
            // and exceptions.
            collector.cancel();
        }
        return null;
    }
    @Override
    protected void onPostExecute(Boolean ret) {
        super.onPostExecute(ret);
        if (ret == null) {
            Log.i("SetMessageNoticeSoundTask", "server_unavaiable on postExtion");
            // This inverts the switch's current checked state without triggering its listener. The
            // same inversion is used for a server rejection below.
            switchBtn.setCheckedImmediatelyNoEvent(!switchBtn.isChecked());
            return;
        }
        if (ret) {
            Log.d("SetMessageNoticeSoundTask", "set MessageNoticeSound success");
            // The stored privacy flag is the switch's current checked state, not the sent value.
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(switchBtn.isChecked(), "pushsoundswitch");
        } else if (!ret) {
            Log.d("SetMessageNoticeSoundTask", "set MessageNoticeSound fail");
            switchBtn.setCheckedImmediatelyNoEvent(!switchBtn.isChecked());
        }
    }

}
