package app.event;

/**
 * The connect request count changed.
 */
public class ReqCountResetEvent {
    public final int reqCount;

    public ReqCountResetEvent(int reqCount) {
        this.reqCount = reqCount;
    }
}
