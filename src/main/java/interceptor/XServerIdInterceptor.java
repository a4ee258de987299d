package interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Names the account's server (its enterprise id) in X-AK-Server-ID. Two interceptors of the same
 * id are equal, so a client builder adds it once.
 */
public class XServerIdInterceptor implements Interceptor {

    private final String serverId;

    private XServerIdInterceptor(String serverId) {
        this.serverId = serverId;
    }

    public static Interceptor getXServerIDInterceptor(String serverId) {
        return new XServerIdInterceptor(serverId);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder().header("X-AK-Server-ID", serverId).build();
        return chain.proceed(request);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XServerIdInterceptor && serverId.equals(((XServerIdInterceptor) o).serverId);
    }

    @Override
    public int hashCode() {
        return serverId.hashCode();
    }
}
