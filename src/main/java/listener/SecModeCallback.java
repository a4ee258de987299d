package listener;

/** Receives the result of switching the security mode on or off. */
public interface SecModeCallback {

    void onResult(int result);
}
