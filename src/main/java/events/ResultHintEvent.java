package events;

/**
 * A result hint to show and the screen that asked.
 */
public class ResultHintEvent {
    public final String mResultHintConet;
    public final String comes;

    public ResultHintEvent(String mResultHintConet, String comes) {
        this.mResultHintConet = mResultHintConet;
        this.comes = comes;
    }

    public String getmResultHintConet() {
        return mResultHintConet;
    }

    public String getComes() {
        return comes;
    }
}
