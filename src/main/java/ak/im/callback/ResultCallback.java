package ak.im.callback;

/**
 * The yes/no outcome of a background task.
 */
public interface ResultCallback {
    void onResult(boolean result);
}
