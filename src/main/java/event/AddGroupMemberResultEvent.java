package event;

/**
 * Result of adding group members: the result code, the hint to show and the screen that asked.
 */
public class AddGroupMemberResultEvent {
    public final String mAddResult;
    public final String mResultHintConet;
    public final String comes;

    public AddGroupMemberResultEvent(String mAddResult, String mResultHintConet, String comes) {
        this.mAddResult = mAddResult;
        this.mResultHintConet = mResultHintConet;
        this.comes = comes;
    }

    public String getmAddResult() {
        return mAddResult;
    }

    public String getmResultHintConet() {
        return mResultHintConet;
    }

    public String getComes() {
        return comes;
    }
}
