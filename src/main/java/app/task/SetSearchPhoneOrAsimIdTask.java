/*
 * Sets whether the user can be found by phone number or by id, sends the setting as a
 * SetSearchSwitchIq, and waits for the matching reply. The background step returns "success",
 * "fail", or null for timeout, a null reply or an exception. On success the sync version and
 * either the "phonesearch" or the "akeyidsearch" privacy flag are updated. Otherwise
 * resetToggleBtnStatus shows a toast and restores the switch, but only if setCurrBtn supplied one.
 */
package app.task;

import ak.im.sdk.manager.PrivacyInfoManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.EventBusUtils;
import im.utils.Log;
import ak.view.AKSwitchBtn;

import android.content.Context;
import android.os.AsyncTask;

import event.ToastEventFactory;
import ids.StringRes;
import app.xmpp.iq.SetSearchSwitchIq;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

public class SetSearchPhoneOrAsimIdTask extends AsyncTask<Void, Void, String> {

    private AKSwitchBtn switchBtn;
    private String value;
    private String state;
    private Context context;
    private boolean byPhone;
    private final String TAG = "SetSearchPhoneOrAsimIdTask";

    /**
     * The switch is not taken here. Without a setCurrBtn call before the task completes, failures
     * produce neither a toast nor a revert.
     */
    public SetSearchPhoneOrAsimIdTask(String value, String state, boolean byPhone, Context context) {
        this.value = value;
        this.state = state;
        this.byPhone = byPhone;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        Thread.currentThread().setName("set-phone-task");
        XMPPConnection conn = XMPPConnectionManager.Companion.getInstance().getConnection();
        Stanza sent = new SetSearchSwitchIq(value, state, byPhone, false);
        // The collector is registered before sending and filters on the outgoing stanza id, so the
        // matching reply is not missed.
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(
                sent.getStanzaId()));
        try {
            conn.sendStanza(sent);
            SetSearchSwitchIq result =
                    (SetSearchSwitchIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (result == null) {
                Log.i(TAG,"server_unavaiable");
                return null;
            } else {
                if (result.isSuccess()) {
                    SyncManager.getSingleton().updateSyncInfo("my_private_info", result.getVersionCode());
                    return "success";
                } else {
                    return "fail";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The collector is cancelled on every exit path.
            collector.cancel();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if ("success".equals(result)) {
            Log.i(TAG, "set success");
            // The flag is enabled only when state is exactly "on"; any other value stores false.
            boolean enable = "on".equals(state);
            String privacyName ;
            if (byPhone) {
                privacyName = "phonesearch";
            } else {
                privacyName = "akeyidsearch";
            }
            PrivacyInfoManager.PrivacySwitchManager.getInstance().setPrivacySwitch(enable, privacyName);
        } else if ("fail".equals(result)) {
            Log.i(TAG, "set fail-server-fail");
            resetToggleBtnStatus("server_err");
        } else {
            Log.i(TAG, "set fail-net err");
            resetToggleBtnStatus("net_err");
        }
    }

    /**
     * With no switch set, nothing happens: no toast and no revert.
     */
    public void resetToggleBtnStatus(String err) {
        if (switchBtn != null) {
            if ("server_err".equals(err)) {
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.server_error_try_later));
            } else if ("net_err".equals(err)) {
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.net_err_op_failed));
            }
            // revert the switch to the state before the failed request
            boolean enable = state.equals("off");
            if (enable) {
                switchBtn.setCheckedImmediatelyNoEvent(true);
            }
            else {
                switchBtn.setCheckedImmediatelyNoEvent(false);
            }
        }
    }

    /**
     * This supplies the switch used by resetToggleBtnStatus and has to be called before
     * onPostExecute runs.
     */
    public void setCurrBtn(AKSwitchBtn akSwitchBtn) {
        this.switchBtn = akSwitchBtn;
    }
}
