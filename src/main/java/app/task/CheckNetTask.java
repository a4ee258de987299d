/*
 * Checks network reachability in the background behind a cancelable progress dialog with a
 * 60-second timeout flag, and subclasses receive the result in onPostExecute. A Timer sets
 * timedOut after 60 s, and cancelling the dialog sets the flag as well and cancels the task.
 * doInBackground reads the flag before and after the blocking URL check, forcing false and
 * cancelling when it is set.
 */
package app.task;

import im.utils.EventBusUtils;
import im.utils.HttpURLTools;
import im.utils.Log;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import event.ToastEventFactory;

import ids.StringRes;

import java.util.Timer;
import java.util.TimerTask;

public abstract class CheckNetTask extends AsyncTask<Void, Boolean, Boolean> {
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * volatile because the Timer thread and the dialog's main-thread listener write it while the
     * worker thread reads it.
     */
    private volatile boolean timedOut;
    private Timer timer;

    /**
     * Cancelling the dialog shows a cancel toast, marks timedOut and cancels the task with
     * interrupt. Once the task is cancelled, AsyncTask runs onCancelled instead of onPostExecute.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.cancel));
            CheckNetTask.this.timedOut = true;
            CheckNetTask.this.cancel(true);
            CheckNetTask.this.progressDialog.dismiss();
        }
    };

    private void scheduleTimeout() {
        this.timer = new Timer();
        TimerTask action = new TimerTask() {
            @Override
            public void run() {
                CheckNetTask.this.timedOut =true;

            }
        };
        // One-shot 60000 ms timer that only sets the flag and does not interrupt canOpenUrl, so a
        // timeout is noticed only after that call returns.
        timer.schedule(action, 60000L);
    }

    public CheckNetTask(Context context) {
        this.context = context;
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setCancelable(true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Thread.currentThread().setName("ak-check-net");
        boolean result = false;
        try {
            scheduleTimeout();
            if ((this.timedOut) && (!isCancelled())) {
                Log.d("CHECK NET", "check net is cancel in backgroud:" + isCancelled());
                cancel(true);
            }
            result = HttpURLTools.canOpenUrl();
            if ((this.timedOut) && (!isCancelled())) {
                Log.d("CHECK NET", "check net is cancel in backgroud:" + isCancelled());
                cancel(true);
                result = false;
            }
        } catch (Exception localException) {
            result = false;
        }
        // The timer is cancelled on every outcome so its thread does not outlive the task.
        if (this.timer != null) {
            this.timer.cancel();
        }
        // Publishing progress dismisses the dialog on the main thread before the result is
        // delivered.
        publishProgress(new Boolean[]{Boolean.valueOf(true)});
        return result;
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        try {
            if ((timedOut) && (!isCancelled())) {
                Log.d("CHECK NET", "check net is cancel in update:" + isCancelled());
                cancel(true);
                cancel(true);
            }
            progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("CHECK NET", "check net update error");
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog.setTitle(this.context.getResources().getString(StringRes.please_wait));
        this.progressDialog.setMessage(this.context.getResources().getString(StringRes.checknet_ing));
        this.progressDialog.setOnCancelListener(this.cancelListener);
        this.progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected abstract void onPostExecute(Boolean paramBoolean);
}
