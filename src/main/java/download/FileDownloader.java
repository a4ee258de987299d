/*
 * Downloads a URL into a given file with a shared OkHttp client. startDownloadFile runs the
 * download on the io scheduler, and the observer receives the file or the exception on that
 * thread. While running, the download tells the listener the file's name, the progress after each
 * chunk and one result, success or failure. removeCurrentProcessInterceptor detaches the listener
 * from any thread, and the download keeps going silently.
 */
package download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import ak.im.callback.DownloadListener;
import im.utils.FileUtil;
import im.utils.Log;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one URL into a file off the main thread, telling the listener the file's name, the
 * progress and the outcome; the observer gets the file, or the error.
 */
public class FileDownloader {

    private static final String TAG = "FileDownloader";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    private final String url;
    private final String suggestedName;
    /**
     * Volatile because another thread may clear it mid-download; each use copies it into a local
     * first, so clearing it between a null check and a call does no harm.
     */
    private volatile DownloadListener listener;

    public FileDownloader(String url, DownloadListener listener) {
        this(url, listener, null);
    }

    public FileDownloader(String url, DownloadListener listener, String suggestedName) {
        this.url = url;
        this.listener = listener;
        this.suggestedName = suggestedName;
    }

    public String getDownloadUrl() {
        return url;
    }

    /** Stops telling the listener about this download's progress. */
    public void removeCurrentProcessInterceptor() {
        listener = null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void startDownloadFile(File target, Observer observer) {
        Observable.fromCallable(() -> download(target))
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    private File download(File target) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // An HTTP error is reported before its exception is thrown, and the catch below also sees
        // that exception; the flag keeps the listener from getting two failure results.
        boolean reported = false;
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                notifyResult(false, "http " + response.code());
                reported = true;
                throw new IOException("download " + url + " failed: http " + response.code());
            }
            DownloadListener l = listener;
            if (l != null) {
                l.receiveFileName(fileName(response));
            }
            FileUtil.createDir(target.getParentFile());
            // OkHttp gives -1 when the length is unknown, and that value reaches onRecvProgress as
            // the total.
            long total = body.contentLength();
            long current = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new java.io.FileOutputStream(target)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    current += n;
                    l = listener;
                    if (l != null) {
                        l.onRecvProgress(current, total, url);
                    }
                }
            }
            // Success is reported only after the file stream is closed, so the file is complete
            // when the listener hears of it.
            notifyResult(true, null);
            return target;
        } catch (IOException e) {
            Log.w(TAG, "download " + url + " failed: " + e.getMessage());
            if (!reported) {
                notifyResult(false, e.getMessage());
            }
            throw e;
        }
    }

    private void notifyResult(boolean ok, String reason) {
        DownloadListener l = listener;
        if (l != null) {
            l.onRecvResult(ok, url, reason);
        }
    }

    /** The name the server gives (Content-Disposition), else the suggested one, else the URL's last part. */
    private String fileName(Response response) {
        String disposition = response.header("Content-Disposition");
        if (disposition != null) {
            // Only the lowercased copy is searched, and the name is cut from the original to keep
            // its case. For example, `attachment; filename="Report.txt"; size=3` gives
            // `"Report.txt"; size=3`, then `"Report.txt"` after the ';', then Report.txt without
            // quotes.
            int i = disposition.toLowerCase(java.util.Locale.ROOT).indexOf("filename=");
            if (i >= 0) {
                String name = disposition.substring(i + 9).trim();
                int semi = name.indexOf(';');
                if (semi >= 0) {
                    name = name.substring(0, semi);
                }
                name = name.replace("\"", "").trim();
                if (!name.isEmpty()) {
                    return name;
                }
            }
        }
        if (suggestedName != null && !suggestedName.isEmpty()) {
            return suggestedName;
        }
        // The last resort is the last part of the request URL's encoded path.
        return FileUtil.getFileName(response.request().url().encodedPath());
    }
}
