package interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the account's access token in X-Access-Token. Two interceptors of the same token are
 * equal, so a client builder adds it once.
 */
public class AccessTokenInterceptor implements Interceptor {

    private final String token;

    private AccessTokenInterceptor(String token) {
        this.token = token;
    }

    public static Interceptor getAccessTokenInterceptor(String token) {
        return new AccessTokenInterceptor(token);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder().header("X-Access-Token", token).build();
        return chain.proceed(request);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccessTokenInterceptor && token.equals(((AccessTokenInterceptor) o).token);
    }

    @Override
    public int hashCode() {
        return token.hashCode();
    }
}
