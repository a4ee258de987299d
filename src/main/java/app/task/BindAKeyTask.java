/*
 * Binds an AKey to the current user in the background and reports the outcome as a toast and a
 * boolean callback. doInBackground first marks the key as the working AKey, then takes one of two
 * paths by key type. Bluetooth keys go through binding, RSA key generation and a server sync;
 * other keys go through bindAKey with the passcode switch off. onPostExecute maps the integer code
 * to a message string and passes true to the callback only for 113.
 */
package app.task;

import ak.im.module.AKey;
import ak.im.module.ASKey;
import ak.im.module.ConnectionDisconnectedException;
import ak.im.module.RSAKey;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import ak.im.callback.ResultCallback;

import app.event.FeedbackEvent;
import event.ToastEventFactory;

import ids.StringRes;

import org.greenrobot.eventbus.EventBus;

// result codes: 110 connection lost, 111 network failure, 112 bind failed,
// 113 bind success, 114 no working akey
public class BindAKeyTask extends BaseAsyncTask<Void, Void, Integer> {
    private ProgressDialog progressDialog;
    private Context context;
    private AKey akey;
    private ResultCallback resultCallback;

    public BindAKeyTask(Context context, AKey akey, ResultCallback resultCallback) {
        this.context = context;
        this.akey = akey;
        this.resultCallback = resultCallback;
    }

    /**
     * Returns 113 on success, 110 when the connection drops during binding, and 112 for any other
     * failed bind. NoWorkingAKey propagates to doInBackground, which turns it into 114.
     */
    private int bindBtAKey() throws AKeyManager.NoWorkingAKey {
        boolean isDone = false;
        int resultType = 112;

        try {
            // Binds with the default passcode. If this throws ConnectionDisconnectedException,
            // isDone stays false.
            isDone = AKeyManager.getInstance().binding(akey.getName(), StringUtils.getDefaultPasscode());
            resultType= 112;
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            resultType = 110;
        }
        if (isDone) {
            UserManager.getInstance().getUserMe().setBindingID(akey.getName());
            Log.w("BindAKeyTask", "binding id:" + akey.getName());
            UserManager.getInstance().getUserMe().setPasscodeSwitch(false);
            // A new RSA key is generated. When it exists, the public half goes into the user
            // record and the modulus and private exponent are saved locally.
            RSAKey key = AKeyManager.getInstance().initKey();
            if (key != null) {
                UserManager.getInstance().getUserMe().setPublicKey(key.getPublicKey());
                AKeyManager.getInstance().saveMyIdAndPrivateKey(key.getN(), key.getD());
            }
            // The AKey info update runs on a separate thread with up to 3 attempts 100 ms apart,
            // so the task returns 113 without waiting for it. A failure after the third try is
            // dropped.
            new Thread() {
                @Override
                public void run() {
                    for (int i = 1; i <= 3; i++) {
                        if (AKeyManager.updateUserAkeyRelatedInfo(0)) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }.start();

            // Writes the modified user back and posts an update.info feedback event before secure
            // mode is opened.
            UserManager.getInstance().setUserMe(UserManager.getInstance().getUserMe());
            EventBus.getDefault().post(new FeedbackEvent("update.info"));
            AKeyManager.getInstance().openSecMode(context);
            return 113;
        }
        Log.e("BindAKeyTask", "abKeyBind  setWorkingAKey(null");
        // On the Bluetooth path any failure clears the working AKey that doInBackground set.
        AKeyManager.getInstance().setWorkingAKey(null);
        return resultType;
    }


    @Override
    protected Integer doInBackground(Void... params) {
        // The key becomes the working AKey before either path runs. A NoWorkingAKey thrown
        // underneath is caught below and returned as 114.
        AKeyManager.getInstance().setWorkingAKey(this.akey);
        try {
            if ("akey.bt".equals(this.akey.getType())) {
                return bindBtAKey();
            } else {
                User userMe = UserManager.getInstance().getUserMe();
                // An ASKey with no serial number gets one generated from the user's name before
                // binding.
                if ((TextUtils.isEmpty(this.akey.getSerialNumber())) && ((this.akey instanceof ASKey))) {
                    ((ASKey) this.akey).generateSN(userMe.getName());
                }
                boolean isDone =
                        AKeyManager.getInstance().bindAKey(this.akey.getName(), StringUtils.getDefaultPasscode(), "off");
                // On this path a failed bind returns 112 and leaves the working AKey as set above.
                if (!isDone) {
                    return 112;
                }
                userMe.setBindingID(this.akey.getName());
                userMe.setPasscodeSwitch(false);
                UserManager.getInstance().setUserMe(userMe);
                AKeyManager.getInstance().setWorkingAKey(this.akey);
                return 113;
            }
        } catch (AKeyManager.NoWorkingAKey ex) {
            ex.printStackTrace();
            return 114;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        try {
            // Cancel failures are ignored so the toast and callback still run.
            progressDialog.cancel();
        } catch (Exception e) {
        }
        String info = "";
        // Any code without a case leaves info empty, and the toast event is still sent with that
        // empty string.
        switch (result) {
            case 113:
                info = context.getResources().getString(StringRes.akey_bind_succ);
                break;
            case 112:
                info = context.getResources().getString(StringRes.no_binding_id_but_akey_binded);
                break;
            case 111:
                info = context.getResources().getString(StringRes.network_bind_abkey_failure);
                break;
            case 110:
                info = context.getResources().getString(StringRes.connection_exception_bind_abkey_failure);
                break;
            case 114:
                info = context.getResources().getString(StringRes.no_office_bind_abkey_failure);
        }
        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(info));
        if (resultCallback != null)
            resultCallback.onResult(result == 113);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(StringRes.akey_status);
        progressDialog.setMessage(context.getText(StringRes.wait_binding));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // show is wrapped so that a context unable to host the dialog does not stop the task;
        // binding then proceeds with no dialog.
        try {
            progressDialog.show();
        } catch (Exception e) {

        }

    }
}
