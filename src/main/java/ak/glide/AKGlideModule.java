package ak.glide;

import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * Glide loads of the app's file servers: an image of another server is fetched with that server's
 * id in X-Server-Id, as the other downloads of such files are.
 */
public final class AKGlideModule {

    private AKGlideModule() {
    }

    public static Object getUrlWithServerIdHeader(String url, String serverId) {
        if (TextUtils.isEmpty(serverId)) {
            return url;
        }
        return new GlideUrl(url, new LazyHeaders.Builder().addHeader("X-Server-Id", serverId).build());
    }
}
