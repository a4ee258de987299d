/*
 * Turns off secure mode on a background thread and reports the outcome to an optional callback on
 * the UI thread. A non-cancelable progress dialog is shown only when showDialog is set.
 * stopSecMode switches the mode to "stop" only when plain mode is supported; otherwise it just
 * logs a warning.
 */
package app.task;

import ak.im.callback.ResultCallback;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import android.app.ProgressDialog;
import android.content.Context;

import ids.StringRes;

public class DeactivateAKeyPasscodeTask extends BaseAsyncTask<Void,Void,Boolean> {
    private ProgressDialog progressDialog;

    private Context context;
    private ResultCallback callback;
    private boolean showDialog;

    public DeactivateAKeyPasscodeTask(Context context, ResultCallback callback, boolean showDialog) {
        this.context = context;
        this.callback = callback;
        this.showDialog = showDialog;
    }

    /**
     * Returns true on both branches, so the callback always receives true, even when the mode was
     * left unchanged.
     */
    private boolean stopSecMode()
    {
        if(AppConfigManager.getInstance().isSupportPlainMode()){
            AKeyManager.getInstance().setSecMode(context,"stop");
        }else{
            Log.w("DeactivateAKeyPasscodeTask","gov ver do not close it");
        }
        return true;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return stopSecMode();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(showDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(StringRes.akey_status);
            progressDialog.setMessage(context.getText(StringRes.waiting_close_secmode));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The dialog is created only when showDialog is true, so cancelling it is guarded by the
        // same flag.
        if(showDialog) progressDialog.cancel();
        if (callback != null) {
            callback.onResult(aBoolean);
        }
    }
}
