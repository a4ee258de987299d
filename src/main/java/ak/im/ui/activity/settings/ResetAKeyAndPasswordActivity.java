package ak.im.ui.activity.settings;

import ak.im.ui.activity.SimpleScreenActivity;

import android.content.Intent;

import ak.im.ui.activity.ResetPasswordActivity;
import android.os.Bundle;
import android.view.Window;

import ak.im.R;
import app.ids.ViewIds;
import app.task.ForceUnbindAKeyTask;

/**
 * Reached from the security settings while a security key is bound: resets the key (the account
 * forgets it, ForceUnbindAKeyTask) or the password (by SMS code, ResetPasswordActivity).
 */
public class ResetAKeyAndPasswordActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_reset_akey_and_password);
        findViewById(ViewIds.reset_akey_btn).setOnClickListener(v ->
                new ForceUnbindAKeyTask(this, true, result -> {
                    if (result) finish();
                }).exec());
        findViewById(ViewIds.reset_akey_password_btn).setOnClickListener(v ->
                startActivity(new Intent(this, ResetPasswordActivity.class)));
    }
}
