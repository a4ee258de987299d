package ak.im.ui.activity.lock;

/**
 * A lock screen that may or may not be left with the back key.
 */
public interface CanBackLock {
    boolean isCanBack();

    void setCanBack(boolean b);
}
