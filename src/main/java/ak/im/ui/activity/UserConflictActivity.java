package ak.im.ui.activity;

import ak.im.R;
import ak.im.callback.SecurityExitThread;
import ak.view.AKeyDialog;

import android.os.Bundle;

/**
 * Tells the user that the session ended on the server's word (extra "reason", 901: the account
 * is signed in elsewhere or the server is not allowed), with the server's "description". The only
 * way on is to confirm, which signs out and restarts the app to its login.
 */
public class UserConflictActivity extends ActivitySupport {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new AKeyDialog(this);
        dialog.setTip(getIntent().getStringExtra("description"));
        dialog.setPositiveButton(getString(R.string.confirm), v -> restart())
                .setCancelable(false)
                .setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void restart() {
        dialog.dismiss();
        SecurityExitThread thread = new SecurityExitThread(this, 8, false, true, true);
        thread.setNeedRestart(true);
        thread.start();
        finish();
    }
}
