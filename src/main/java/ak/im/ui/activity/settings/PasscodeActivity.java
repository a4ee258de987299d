package ak.im.ui.activity.settings;

import ak.im.ui.activity.SwipeBackActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import ak.im.R;

import res.StringRes;

/**
 * Asks for the passcode (4 to 6 digits) and returns it with RESULT_OK under "passcode"; the
 * caller checks it (SecuritySettingActivity, whose request code says what for; "verify_type_key"
 * tells the kind of check). With "open_passcode" = "open" a new passcode is being set: it is
 * confirmed once more on DoublePasscodeActivity before it is returned.
 */
public class PasscodeActivity extends SwipeBackActivity {
    private static final int REQ_CONFIRM = 1;
    private EditText passcodeEdit;
    private String firstInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        passcodeEdit = findViewById(R.id.passcode_edit);
        findViewById(R.id.passcode_confirm).setOnClickListener(v -> submit());
    }

    private void submit() {
        String passcode = passcodeEdit.getText().toString().trim();
        if (passcode.length() < 4) {
            getIBaseActivity().showToast(getString(StringRes.passcode_too_short));
            return;
        }
        if ("open".equals(getIntent().getStringExtra("open_passcode"))) {
            firstInput = passcode;
            Intent confirm = new Intent(this, DoublePasscodeActivity.class);
            confirm.putExtra("passcode", passcode);
            startActivityForResult(confirm, REQ_CONFIRM);
        } else {
            returnPasscode(passcode);
        }
    }

    private void returnPasscode(String passcode) {
        Intent data = new Intent();
        data.putExtra("passcode", passcode);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CONFIRM) return;
        if (resultCode == RESULT_OK) {
            returnPasscode(firstInput);
        } else if (resultCode == 1) {
            passcodeEdit.setText("");
            ((TextView) findViewById(R.id.passcode_tip)).setText(R.string.screens_passcode_mismatch);
        }
    }
}
