// Stand-in for the Qiniu upload SDK (not served): a form upload (token, key, file) over HTTP to the upload server,
// which the system property qiniu.upload.url names (default: a server on this machine).
package qiniu;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Each putFile reads its source on a pooled thread and posts one multipart form to uploadUrl().
 * The callbacks run on that thread.
 */
public class QiniuUploader {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final OkHttpClient client = new OkHttpClient();

    static String uploadUrl() {
        return System.getProperty("qiniu.upload.url", "http://127.0.0.1:8080/qiniu/upload");
    }

    public static void putFile(String token, String key, File file, UploadParams params, QiniuUploadCallback callback) {
        executor.execute(() -> {
            try (InputStream in = new FileInputStream(file)) {
                upload(token, key, in, file.length(), params, callback);
            } catch (Exception e) {
                callback.onFailure(e);
            }
        });
    }

    public static void putFile(Context context, String token, String key, Uri uri, UploadParams params, QiniuUploadCallback callback) {
        executor.execute(() -> {
            long length = -1;
            // A content URI keeps length -1, which OkHttp treats as an unknown body size.
            if ("file".equals(uri.getScheme()) || uri.getScheme() == null) length = new File(uri.getPath()).length();
            try (InputStream in = "file".equals(uri.getScheme()) || uri.getScheme() == null
                    ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("cannot open " + uri);
                upload(token, key, in, length, params, callback);
            } catch (Exception e) {
                callback.onFailure(e);
            }
        });
    }

    private static void upload(String token, String key, InputStream in, long length, UploadParams params,
                               QiniuUploadCallback callback) throws Exception {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (token != null) form.addFormDataPart("token", token);
        if (key != null) form.addFormDataPart("key", key);
        if (params != null && params.params != null) {
            for (Map.Entry<String, String> e : params.params.entrySet()) form.addFormDataPart(e.getKey(), e.getValue());
        }
        form.addFormDataPart("file", key == null ? "file" : key, new StreamBody(in, length, callback));
        Request request = new Request.Builder().url(uploadUrl()).post(form.build()).build();
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            // A non-2xx status throws, and putFile's catch turns it into onFailure. A body that is
            // not JSON does the same.
            if (!response.isSuccessful()) throw new IOException("upload failed: HTTP " + response.code() + " " + body);
            callback.onSuccess(new JSONObject(body));
        }
    }

    /** The file's bytes, reporting progress as they are written. */
    private static final class StreamBody extends RequestBody {
        private final InputStream in;
        private final long length;
        private final QiniuUploadCallback callback;

        StreamBody(InputStream in, long length, QiniuUploadCallback callback) {
            this.in = in;
            this.length = length;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return MediaType.get("application/octet-stream");
        }

        @Override
        public long contentLength() {
            return length;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            byte[] buffer = new byte[8192];
            long written = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                sink.write(buffer, 0, n);
                written += n;
                // With an unknown length, total equals written, so reading 8192 bytes reports
                // (8192, 8192).
                callback.onProcess(written, length > 0 ? length : written);
            }
        }
    }
}
