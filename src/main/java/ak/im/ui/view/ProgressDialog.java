package ak.im.ui.view;

import android.content.Context;

/**
 * The progress dialog of the app's background tasks: a spinner with a title and a message.
 */
public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }
}
