/*
 * Tags a download-list event with a string type. The two factories build a new event on every
 * call, one for each predefined type: clear and download-complete.
 */
package app.event;

/**
 * Download list events: cleared, or a download completed.
 */
public class DownloadEvents {
    public final String type;

    public DownloadEvents(String type) {
        this.type = type;
    }

    public static final String TYPE_CLEAR = "clear";
    public static final String TYPE_DOWNLOAD_COMPLETE = "download_complete";

    public static DownloadEvents getDefaultClearEvent() {
        return new DownloadEvents(TYPE_CLEAR);
    }

    public static DownloadEvents getDefaultDownloadCompleteEvent() {
        return new DownloadEvents(TYPE_DOWNLOAD_COMPLETE);
    }
}
