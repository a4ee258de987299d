package ak.im.callback;

/**
 * Outcome of setting the account's id.
 */
public interface SetIdCallback {
    void success();

    void fail(int code, String message);
}
