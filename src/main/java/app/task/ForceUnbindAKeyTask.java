/*
 * Resets the key binding through AKeyManager.forceUnbindABKey, using the forced or normal mode
 * given at construction. A non-cancelable progress dialog stays up while it runs. Afterwards a
 * success or failure toast is posted and the boolean result is passed to the optional callback.
 */
package app.task;

import ak.im.callback.ResultCallback;
import ak.im.sdk.manager.AKeyManager;
import im.utils.EventBusUtils;
import im.utils.ScreenUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import event.ToastEventFactory;
import ids.StringRes;

public class ForceUnbindAKeyTask extends BaseAsyncTask<Void,Void,Boolean> {
    private ProgressDialog progressDialog;
    private Context context;
    private ResultCallback callback;
    private boolean forceUnbind;

    public ForceUnbindAKeyTask(Context context, boolean force, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
        this.forceUnbind = force;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return AKeyManager.getInstance().forceUnbindABKey(forceUnbind);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setTitle(StringRes.akey_status);
        progressDialog.setMessage(this.context.getText(StringRes.reset_akeying));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Auto-sizing is cancelled only when the context is an Activity, before the dialog is
        // shown.
        if(context instanceof Activity){
            ScreenUtils.cancelAutoSize((Activity) context);
        }
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // A failure while cancelling the dialog is swallowed, so the toast and the callback still
        // run.
        try {
            progressDialog.cancel();
        }catch (Exception e){
            // failures to cancel the dialog are ignored
        }
        // The toast text is chosen from the result: the success string for true, the failure
        // string for false.
        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(
                aBoolean ? this.context.getResources().getString(StringRes.reset_akey_succ) : this
                        .context.getResources()
                        .getString(StringRes.reset_akey_failure)));
        if (null != callback) {
            callback.onResult(aBoolean);
        }
    }
}
