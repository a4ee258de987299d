package ak.im.callback;

/**
 * Progress and outcome of a FileUploader upload; onSuccess is called once per uploaded part.
 */
public interface UploadCallback {
    void onProcess(long current, long total);

    void onSuccess(String key, String url);

    void onFailure(Exception e);
}
