package im.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/** Tells whether a chat's message comes right after its previous one (so it rings only once). */
public class ContinuousImChecker {

    public static final long WINDOW_MS = 3000L;
    private static final Map<String, Long> lastMessageTime = new HashMap<>();

    /** True when the chat had a message less than WINDOW_MS ago; this one is recorded. */
    public static synchronized boolean isContinuousIm(String chat) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastMessageTime.put(chat, now);
        return last != null && now - last < WINDOW_MS;
    }
}
