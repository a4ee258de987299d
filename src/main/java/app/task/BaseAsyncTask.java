package app.task;

import android.os.AsyncTask;

/** An AsyncTask that runs on the shared thread pool, so tasks don't wait for one another. */
@SuppressWarnings("deprecation")
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> exec(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
