package event;

import android.content.Intent;

/**
 * Hands an intent to the launcher when the app is not logged in.
 */
public class LauncherRedirectEvent {
    public Intent intent;
    public Class<?> targetClass;

    public LauncherRedirectEvent() {
    }
}
