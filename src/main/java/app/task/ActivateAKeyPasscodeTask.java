/*
 * Verifies an AKey passcode off the main thread and, on success, switches secure mode on,
 * reporting a numeric outcome to a SecModeCallback. onPreExecute builds a non-cancelable progress
 * dialog, doInBackground picks the outcome code, and onPostExecute cancels the dialog and hands
 * the code to the callback. The action akey.passcode.secmode_2 skips verification and goes
 * straight to enabling secure mode.
 */
package app.task;

import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.Log;
import im.utils.ScreenUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import ids.StringRes;

import listener.SecModeCallback;

public class ActivateAKeyPasscodeTask extends BaseAsyncTask<String, Void, Integer> {
    private ProgressDialog progressDialog;
    private Context context;
    private SecModeCallback callback;
    private String passcodeAction;

    public ActivateAKeyPasscodeTask(Context context, String passcodeAction, SecModeCallback callback) {
        this.context = context;
        this.callback = callback;
        this.passcodeAction = passcodeAction;
    }

    /**
     * Sets the running_switch_on mode and always yields 3, the success code.
     */
    private Integer enableSecMode() {
        AKeyManager.getInstance().setSecMode(context,"running_switch_on");
        return 3;
    }


    // result: 1 wrong passcode, 2 network failure, 3 secure mode switched on
    @Override
    protected Integer doInBackground(String... password) {
        boolean activate = false;
        // Only the secmode_2 action bypasses the check; any other action reads password[0], so
        // execute must be given at least one string. An exception from active is reported as
        // network failure (2).
        if (!passcodeAction.equals("akey.passcode.secmode_2")) {
            try {
                activate = AKeyManager.getInstance().active(password[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
        } else
            activate = true;
        // A false result is split by connection state: with no effective XMPP connection it counts
        // as network failure (2), otherwise as a wrong passcode (1).
        if (!activate) {
            if (!XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
                Log.w("ActivateAKeyPasscodeTask", "activate passcodeSwitch failed for newwork failed");
                return 2;
            } else {
                Log.w("ActivateAKeyPasscodeTask", "activate passcodeSwitch failed for error passcode ");
                return 1;
            }
        } else {
            return enableSecMode();
        }
    }

    @Override
    protected void onPostExecute(Integer activateResult) {
        super.onPostExecute(activateResult);
        // The catch covers a dialog that cannot be cancelled.
        try {
            progressDialog.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }

        if(callback != null)
            callback.onResult(activateResult);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(StringRes.akey_status);
        if (this.passcodeAction.equals("akey.passcode.secmode_2"))
            progressDialog.setMessage(context.getText(StringRes.waiting_open_secmode));
        else
            if (this.passcodeAction.equals("akey.passcode.secmode") || this.passcodeAction.equals("akey.passcode.binding"))
                progressDialog.setMessage(context.getText(StringRes.waiting_verify_passcode));

        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is only shown when plain mode is supported. When the context is an Activity,
        // auto-size is cancelled before showing.
        if (AppConfigManager.getInstance().isSupportPlainMode()) {
            if (context instanceof Activity)
                ScreenUtils.cancelAutoSize((Activity) context);
            progressDialog.show();
        }
    }
}
