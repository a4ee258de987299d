package app.task;

import android.content.Context;
import android.text.TextUtils;

import ak.im.callback.ResultCallback;
import ak.im.sdk.manager.AKeyManager;
import ids.StringRes;
import im.utils.AkeyChatUtils;

/**
 * Checks the key's passcode before the key is unbound: with the right passcode the unbinding
 * dialog follows, whose answer goes to the callback; a wrong one is told and answered false.
 */
public class PasscodeVerifyTask extends BaseAsyncTask<String, Void, Boolean> {
    private final Context context;
    private final ResultCallback callback;
    private String passcode;

    public PasscodeVerifyTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... passcodes) {
        passcode = passcodes.length > 0 ? passcodes[0] : null;
        return !TextUtils.isEmpty(passcode) && AKeyManager.getInstance().active(passcode);
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);
        if (ok) {
            AKeyManager.getInstance().showUnbindingAlertDialog(context, passcode, callback::onResult, 1);
        } else {
            AkeyChatUtils.showToast(StringRes.utils_passcode_wrong);
            callback.onResult(false);
        }
    }
}
