package network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Sends a request again, up to maxRetry more times, while it fails on the network or the server answers 5xx. */
public class RetryInterceptor implements Interceptor {

    private final int maxRetry;

    public RetryInterceptor(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        IOException lastError = null;
        for (int attempt = 0; attempt <= maxRetry; attempt++) {
            try {
                Response response = chain.proceed(request);
                if (response.code() < 500 || attempt == maxRetry) {
                    return response;
                }
                response.close();
            } catch (IOException e) {
                lastError = e;
            }
        }
        throw lastError != null ? lastError : new IOException("request failed: " + request.url());
    }
}
