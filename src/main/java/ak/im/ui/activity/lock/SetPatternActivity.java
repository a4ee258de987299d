/*
 * Sets a new pattern by asking for it twice. The first drawing is stored, and the second must
 * equal it; only then is the pattern lock switched on with that code and the screen closed
 * normally. The cancel button just finishes, saving nothing.
 */
package ak.im.ui.activity.lock;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import android.os.Bundle;
import android.view.View;

import res.StringRes;

public class SetPatternActivity extends BasePatternActivity {
    private String firstPatternCode = "";

    private void bindListeners() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                cancel();
            }
        });
        patternView.setOnPatternDetectedListener(this);
    }

    private void init() {
        initView();

        bindListeners();
    }

    private void initView() {
        actionButton.setText(StringRes.pl_cancel);
        hintText.setText(getString(StringRes.pl_hint_new));
    }

    public void cancel() {
        finish();
    }

    @Override public void confirmed() {
        AppConfigManager.getInstance().openPatternLockSwitch(firstPatternCode);

        normalClose();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        getIBaseActivity().translucentStatusBar();
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    public void onPatternDetected() {
        // An empty firstPatternCode means no first drawing yet. After a mismatch the first pattern
        // is kept, so only the confirmation is repeated.
        if (firstPatternCode.isEmpty()) {
            firstPatternCode = getPatternInput();

            hintText.setText(StringRes.pl_confirm_pattern);
            Log.i("SetPatternActivity", "first pattern recorded");
        } else {
            if (firstPatternCode.equals(getPatternInput())) {
                confirmed();
            } else {
                showError(StringRes.pl_confirm_error);
            }
        }

        patternView.clearPattern();
    }
}
