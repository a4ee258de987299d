package ak.app;

import app.ids.ActionRes;

/**
 * Broadcast actions under the names some screens use; each is the same broadcast as in ActionRes.
 */
public final class ActionConstant {

    public static final String ACTION_SECURITY_CHANGED = ActionRes.ACTION_SECURITY_CHANGED;

    private ActionConstant() {
    }
}
