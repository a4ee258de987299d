package listener;

/** Progress of encrypting a file before upload. */
public interface EncryptProgressListener {

    void onProgress(long current, long total, int percent);
}
