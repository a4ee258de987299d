package ak.im.callback;

/**
 * Progress and outcome of one download; onRecvProgress returns false to stop it.
 */
public interface DownloadListener {
    boolean onRecvProgress(long current, long total, String url);

    void onRecvResult(boolean result, String url, String reason);

    void receiveFileName(String fileName);
}
