package app.event;

/**
 * Progress of the log upload in percent.
 */
public class UploadLogProgressEvent {
    public final int precent;

    public UploadLogProgressEvent(int precent) {
        this.precent = precent;
    }

    public int getPrecent() {
        return precent;
    }
}
