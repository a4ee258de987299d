package app.event;

/**
 * Whether the app had logged in when the sync ran.
 */
public class AppLoginStateEvent {
    public final boolean hadLogin;

    public AppLoginStateEvent(boolean hadLogin) {
        this.hadLogin = hadLogin;
    }

    public boolean isHadLogin() {
        return hadLogin;
    }
}
