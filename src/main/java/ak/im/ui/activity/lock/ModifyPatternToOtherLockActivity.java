/*
 * Pattern check screen that can also apply a requested change of lock mode. It closes at once
 * unless pattern mode is active. Otherwise each drawn pattern is compared with the stored unlock
 * code. A match, or a correct password from ValidationPasswordFragment (request 150, RESULT_OK),
 * calls confirmed, which applies the new mode and closes normally.
 */
package ak.im.ui.activity.lock;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

public class ModifyPatternToOtherLockActivity extends BasePatternActivity {

    protected boolean isPatternLockMode() {
        return AppConfigManager.getInstance().getLockMode() == AppConfigManager.LOCK_MODE_PATTERN;
    }

    @Override public void confirmed() {
        // newMode 0 switches to the ABKey lock, 3 turns locking off, and 1 keeps the pattern. -1
        // or any other value changes nothing, and normalClose runs in every case.
        int newMode = getNewMode();
        if (newMode != -1) {
            if (newMode == 1) {
                // 如果原本是锁，现在还是锁掉，则不做处理
            } else if (newMode == 0) {
                // 如果原本是锁，现在变成ABKey锁，直接开启ABKey锁的锁屏识别界面
                AppConfigManager.getInstance().openABKeyLockSwitch();
            } else if (newMode == 3) {
                // 如果原本是锁，现在设置为关闭
                AppConfigManager.getInstance().closeLockSwitch();
            }
        }

        normalClose();

        Log.i("ModifiedPatternLockActivity", "confirmed");
    }

    @Override
    protected void setupPatternView() {
        // The content goes through createContentView, so the pattern layout sits under the front
        // layer that hosts the password fragment.
        setContentView(createContentView(LayoutRes.pl_base_pattern_activity));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 150:
                if (resultCode == RESULT_OK) {
                    confirmed();
                }
                break;
            default:
                Log.i("ModifiedPatternLockActivity", "the requestCode is " + requestCode);
                break;
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!isPatternLockMode()) {
            normalClose();
            return;
        }

        // init runs only after the mode check, so nothing is wired up on a screen that is already
        // closing.
        init();
    }

    private void init() {

        initView();

        bindBottomButton();
    }

    private void initView() {
        actionButton.setText(StringRes.forget_pattern_password);
        hintText.setText(getString(StringRes.pl_draw_pattern));
    }

    private void bindBottomButton() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameNavigator.startFrame(ViewIds.lock_front_content,
                        ValidationPasswordFragment.class, "ValidationPasswordActivity", null);
            }
        });

        patternView.setOnPatternDetectedListener(this);
    }

    /**
     * Called when pattern is detected
     */
    @Override public void onPatternDetected() {
        String unlockCode = AppConfigManager.getInstance().getPatternUnlockCode();
        String input = getPatternInput();

        // An empty stored code never matches, not even empty input. The pattern is cleared after
        // every attempt, whether it was right or wrong.
        if (!TextUtils.isEmpty(unlockCode) && unlockCode.equals(input)) {
            confirmed();
        } else {
            showError(StringRes.pl_unlock_error);
        }
        patternView.clearPattern();
    }
}
