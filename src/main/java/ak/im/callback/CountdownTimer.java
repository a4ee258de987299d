package ak.im.callback;

/**
 * Counts down from the given number of seconds on the thread that runs it (a TaskWorker): onTick
 * with the seconds left once a second, then onEnd; onCancel when the worker is stopped first.
 */
public class CountdownTimer implements Action {
    private final int seconds;
    private final CountdownCallback callback;

    public CountdownTimer(int seconds, CountdownCallback callback) {
        this.seconds = seconds;
        this.callback = callback;
    }

    @Override
    public void execute() {
        try {
            for (int left = seconds; left > 0; left--) {
                callback.onTick(left);
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            callback.onCancel();
            return;
        }
        callback.onEnd();
    }
}
