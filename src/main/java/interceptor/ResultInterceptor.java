/*
 * Wraps each call of one download, and every callback carries the listener and URL given at
 * construction. A thrown IOException or a non-2xx status goes to onRecvResult as a failure. A
 * successful response has its file name read from Content-Disposition. Its body is then swapped
 * for a ProgressBody that reports the running byte count on every read.
 */
package interceptor;

import java.io.IOException;

import ak.im.callback.DownloadListener;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reports a download to its listener: the file name the server gives, the bytes received as they
 * arrive, and a failed request (an error status or a broken connection). The caller reports the
 * success itself once it holds the bytes.
 */
public class ResultInterceptor implements Interceptor {

    private final DownloadListener listener;
    private final String url;

    public ResultInterceptor(DownloadListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response;
        try {
            response = chain.proceed(chain.request());
        } catch (IOException e) {
            listener.onRecvResult(false, url, e.getMessage());
            // Rethrowing keeps the call failing for OkHttp's caller after the listener has been
            // told.
            throw e;
        }
        if (!response.isSuccessful()) {
            listener.onRecvResult(false, url, "http " + response.code());
            // A 404 is reported as "http 404", and the response is still returned unwrapped.
            return response;
        }
        String disposition = response.header("Content-Disposition");
        if (disposition != null && disposition.contains("filename=")) {
            // Takes the text after the first "filename=", strips quotes and trims it, so
            // `attachment; filename="a.txt"` gives a.txt.
            listener.receiveFileName(disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim());
        }
        ResponseBody body = response.body();
        if (body == null) {
            return response;
        }
        return response.newBuilder().body(new ProgressBody(body)).build();
    }

    private class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        /**
         * Built once on the first source() call, so repeated calls share one stream and one
         * counter.
         */
        private BufferedSource source;

        ProgressBody(ResponseBody body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    // The running total across all reads, not the size of the last chunk.
                    long received = 0L;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        // The end of the stream (-1) and empty reads are not reported.
                        if (read > 0) {
                            received += read;
                            // The total is the wrapped body's contentLength, which OkHttp gives as
                            // -1 when unknown.
                            listener.onRecvProgress(received, body.contentLength(), url);
                        }
                        return read;
                    }
                });
            }
            return source;
        }
    }
}
