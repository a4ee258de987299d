/*
 * Runs an Action on a background thread with a progress dialog around it. The dialog shows the
 * given string resource while the action runs and is dismissed afterwards, after which the
 * activity may be finished.
 */
package app.task;

import ak.im.callback.Action;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.MainActivity;

import android.os.AsyncTask;

import ids.StringRes;

public class RunActionTask extends AsyncTask<String,Integer,Void> {

    private Action action;
    /**
     * This string resource id is shown as the progress dialog's message.
     */
    private int messageResId;
    private boolean finishOnDone;
    private IBaseActivity activity;

    public RunActionTask(Action action, int messageResId, boolean finishOnDone, IBaseActivity activity) {
        this.action = action;
        this.messageResId = messageResId;
        this.finishOnDone = finishOnDone;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(String... strings) {
        Thread.currentThread().setName("ak-op-task");
        action.execute();
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Dismissal errors are printed and swallowed, so the finish step below still runs.
        try{
            activity.dismissPGDialog();
        }catch (Exception e){
            e.printStackTrace();
        }
        // MainActivity is never finished, even when finishOnDone is true.
        if(!(activity.getActivity() instanceof MainActivity)&&finishOnDone){
            activity.getActivity().finish();
        }
    }

    @Override
    protected void onPreExecute() {
        activity.showPGDialog(activity.getString(StringRes.please_wait),activity.getString(messageResId));
        super.onPreExecute();
    }
}
