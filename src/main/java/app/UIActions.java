package app;

import app.ids.ActionRes;

/** Broadcast actions of the screens. */
public final class UIActions {

    /** The security mode was switched: the same broadcast as ActionRes.SECURITY_MODE_CHANGED. */
    public static final String ACTION_SWITCH_SEC_MODE = ActionRes.SECURITY_MODE_CHANGED;

    private UIActions() {
    }
}
