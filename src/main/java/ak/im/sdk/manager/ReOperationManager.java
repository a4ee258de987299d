package ak.im.sdk.manager;

import java.util.ArrayList;
import java.util.List;

import im.utils.Log;

/**
 * Operations that failed for want of a connection and are run again once the connection is
 * back (AKConnectedListener starts them after login).
 */
public class ReOperationManager {
    private static final String TAG = "ReOperationManager";

    private final List<Runnable> operations = new ArrayList<>();

    private static class Holder {
        static final ReOperationManager INSTANCE = new ReOperationManager();
    }

    public static ReOperationManager getIntance() {
        return Holder.INSTANCE;
    }

    public synchronized void addToReOperationList(Runnable operation) {
        operations.add(operation);
    }

    /** Runs every queued operation once, in the order queued; each failure is only logged. */
    public void startReOperationList() {
        List<Runnable> pending;
        synchronized (this) {
            pending = new ArrayList<>(operations);
            operations.clear();
        }
        for (Runnable operation : pending) {
            try {
                operation.run();
            } catch (Exception e) {
                Log.w(TAG, "re-operation failed:" + e.getMessage());
            }
        }
    }
}
