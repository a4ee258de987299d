package ak.im.uitls;

import com.google.gson.Gson;

/**
 * The app's shared Gson instance.
 */
public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static Gson akGson() {
        return GSON;
    }
}
