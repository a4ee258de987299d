package ak.im.sdk.manager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ak.im.module.OnlineSession;
import im.utils.Log;

/**
 * The account's sessions on other devices, as the server lists them: each entry is a JSON object
 * with the session's resource, device name, app version, address and last login time.
 */
public class OnlineSessionManager {

    private static class Holder {
        static final OnlineSessionManager INSTANCE = new OnlineSessionManager();
    }

    public static OnlineSessionManager getInstance() {
        return Holder.INSTANCE;
    }

    private OnlineSessionManager() {
    }

    /** The session of one entry, or null when the entry is not such an object. */
    public OnlineSession generateOneSession(String entry) {
        try {
            return new Gson().fromJson(entry, OnlineSession.class);
        } catch (JsonSyntaxException e) {
            Log.w("OnlineSessionManager", "bad session entry:" + e.getMessage());
            return null;
        }
    }
}
