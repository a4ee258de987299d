package res;

/** Intent keys read as res.IntentKeys: the same values as app.ids.ActionRes. */
public final class IntentKeys {
    /** The value that the workflow field picker returns. */
    public static final String SELECTED_VALUE = app.ids.ActionRes.SELECT_RESULT;

    private IntentKeys() {
    }
}
