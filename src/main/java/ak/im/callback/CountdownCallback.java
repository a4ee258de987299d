package ak.im.callback;

/**
 * What a CountdownTimer reports: each second left, the end, or that it was stopped early.
 */
public interface CountdownCallback {
    void onTick(int current);

    void onEnd();

    void onCancel();
}
