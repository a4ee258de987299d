package chat.worker;

import ak.im.callback.Action;
import im.utils.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A named worker thread that runs the Actions handed to it one after another; destroy stops it
 * and interrupts the running Action.
 */
public class TaskWorker {
    private static final String TAG = "TaskWorker";
    private ExecutorService executor;
    private String name = "";

    public void initilize(String name) {
        this.name = name;
        executor = Executors.newSingleThreadExecutor(r -> new Thread(r, name));
    }

    public void addHandler(Action action) {
        if (executor == null || executor.isShutdown()) {
            Log.w(TAG, "worker " + name + " not running, drop task");
            return;
        }
        executor.execute(() -> {
            try {
                action.execute();
            } catch (Exception e) {
                Log.w(TAG, "task failed on " + name + ":" + e.getMessage());
            }
        });
    }

    public void destroy() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
