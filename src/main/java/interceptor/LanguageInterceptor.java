package interceptor;

import java.io.IOException;

import ak.im.sdk.manager.AppConfigManager;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tells the app's HTTP servers the language of the app ("zh-CN" or "en") in Accept-Language.
 */
public class LanguageInterceptor implements Interceptor {

    private static final LanguageInterceptor INSTANCE = new LanguageInterceptor();

    public static Interceptor getLanguageInterceptor() {
        return INSTANCE;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Accept-Language", AppConfigManager.getInstance().getLanguage())
                .build();
        return chain.proceed(request);
    }
}
