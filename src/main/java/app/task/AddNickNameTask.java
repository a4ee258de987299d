/*
 * Saves a remark nickname for a user in the background behind a non-cancelable progress dialog.
 * Subclasses receive the boolean result in onPostExecute.
 */
package app.task;

import ak.im.sdk.manager.UserManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import ids.StringRes;

public abstract class AddNickNameTask extends AsyncTask<Void, Boolean, Boolean> {
    private ProgressDialog progressDialog;
    private Context context;
    private String userId;
    private String remarkName;
    public AddNickNameTask(Context context,String userId,String remarkName) {
        this.context = context;
        this.userId=userId;
        this.remarkName=remarkName;
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setCancelable(false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Thread.currentThread().setName("add-nick-task");
        // The manager call runs synchronously on the worker thread, and its boolean is returned
        // unchanged.
        boolean result = UserManager.getInstance().setUserRemarkNickName(userId,remarkName);
        // Publishing progress is what dismisses the dialog, through onProgressUpdate on the main
        // thread, before the result reaches onPostExecute.
        publishProgress(new Boolean[]{Boolean.valueOf(true)});
        return result;
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        this.progressDialog.dismiss();
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog.setTitle(this.context.getResources().getString(StringRes.please_wait));
        this.progressDialog.setMessage(this.context.getResources().getString(StringRes.nickname_remark_update));
        this.progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected abstract void onPostExecute(Boolean flag);
}
