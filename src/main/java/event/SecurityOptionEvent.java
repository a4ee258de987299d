package event;

/**
 * A security option changed; mOption 1 is hiding the secure-mode switch.
 */
public class SecurityOptionEvent {
    public final int mOption;
    public final boolean mOptionState;

    public SecurityOptionEvent(int mOption, boolean mOptionState) {
        this.mOption = mOption;
        this.mOptionState = mOptionState;
    }

    public int getmOption() {
        return mOption;
    }

    public boolean ismOptionState() {
        return mOptionState;
    }
}
