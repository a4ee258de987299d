/*
 * Changes the current user's key id on the server and reports the outcome to a SetIdCallback on
 * the UI thread. The new id is written into the cached user before the update request is sent. A
 * null response restores the old id and yields false. Otherwise the returned version code is
 * stored and the user is saved back. Error details arrive through an ErrorInfoListener that fills
 * fields later passed to fail.
 */
package app.task;

import ak.im.callback.SetIdCallback;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;

import android.content.Context;
import android.os.AsyncTask;

import com.asim.protobuf.Akeychat;

import errors.ErrorInfoListener;

public class SetAkeyIdTask extends AsyncTask<Void, Void, Boolean> {
    private String akeyId;
    private SetIdCallback callback;
    private Akeychat.UserPublicSetResponse response;

    private ErrorInfoListener errorListener;
    /**
     * These stay 0 and "" unless the error listener fills them. Their values at that point are
     * what fail receives.
     */
    private int errorCode = 0;
    private String errorInfo ="";

    public SetAkeyIdTask(String csrfToken, String akeyId, Context context, SetIdCallback callback) {
        this.akeyId = akeyId;
        this.callback = callback;
        this.errorListener = new ErrorInfoListener() {
            @Override
            public void setErrorInfo(int code, String error) {
                errorCode = code;
                errorInfo = error;
            }
        };
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        Thread.currentThread().setName("set-ak-id-task");
        User user = UserManager.getInstance().getUserMe();
        String oldId = user.getAkeyId();
        // The request sends the user object itself, so the new id has to be set on it first. It is
        // rolled back below when the request fails.
        user.setAkeyId(this.akeyId);
        response = UserManager.getInstance().updateUserPublicInfo(user, 17, errorListener);
        if (response == null) {
            user.setAkeyId(oldId);
            return false;
        } else {
            long versionCode = response.getVersioncode();
            user.setVersionCode(versionCode);
            UserManager.getInstance().setUserMe(user);
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The callback is called without a null check, so it must be non-null.
        if (aBoolean) {
            callback.success();
        } else {
            callback.fail(errorCode,errorInfo);
        }
    }
}
