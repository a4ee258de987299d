package app.event;

/**
 * A privacy option changed; mOption names it (1 read receipts, 2 destroy receipts, 3 show phone, 4 receipts label, 5 id search, 6 phone search, 7 screenshot punish).
 */
public class PrivacyOptionEvent {
    public final int mOption;
    public final boolean mOptionState;

    public PrivacyOptionEvent(int mOption, boolean mOptionState) {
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
