package listener;

/** Told when the soft keyboard opens or closes over a screen. */
public interface SoftKeyboardListener {

    void softKeyboardOpen();

    void softKeyboardClose();
}
