package ak.im.ui.view;

import android.net.Uri;

/**
 * One picture or video of the device's media store as the image grid shows it: its content uri,
 * file and thumbnail paths, and for videos the duration text.
 */
public class MediaItem {
    private final Uri uri;
    private final String filePath;
    private final String thumbPath;
    private final String duration;

    public MediaItem(Uri uri, String filePath, String thumbPath, String duration) {
        this.uri = uri;
        this.filePath = filePath;
        this.thumbPath = thumbPath;
        this.duration = duration;
    }

    public Uri getUri() {
        return uri;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getDuration() {
        return duration;
    }
}
