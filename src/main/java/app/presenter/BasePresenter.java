package app.presenter;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the presenters: the handler that brings their results back to the main thread.
 */
public class BasePresenter {
    protected final Handler handler = new Handler(Looper.getMainLooper());

    public BasePresenter() {
    }
}
