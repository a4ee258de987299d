package res;

/** Broadcast actions read as res.Actions: the same values as app.ids.ActionRes. */
public final class Actions {
    /** The title bar's colour changed with the security mode. */
    public static final String ACTION_REFRESH_THEME = app.ids.ActionRes.REFRESH_TITLE_THEME;

    private Actions() {
    }
}
