package app.event;

/**
 * Progress of a file download; what is the handler's message code (2 progress, 3/4/5 end).
 */
public class DownloadEvent {
    public final int what;
    public final long progress;
    public final long total;
    public final String uniqueId;

    public DownloadEvent(int what, long progress, long total, String uniqueId) {
        this.what = what;
        this.progress = progress;
        this.total = total;
        this.uniqueId = uniqueId;
    }
}
