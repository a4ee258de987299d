package ak.im.sdk.manager;

/**
 * DownloadManager under the name the file screens use: the one instance serves both names.
 */
public class DownloadFileManager extends DownloadManager {

    public static DownloadFileManager getInstance() {
        return (DownloadFileManager) DownloadManager.getInstance();
    }
}
