package ak.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The target of every notification: it starts the intent the notification wraps (extra
 * "anVtcF9pbnRlbnQ=") and closes at once, showing nothing itself.
 */
public class JumpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent target = getIntent().getParcelableExtra("anVtcF9pbnRlbnQ=");
        if (target != null) {
            startActivity(target);
        }
        finish();
    }
}
