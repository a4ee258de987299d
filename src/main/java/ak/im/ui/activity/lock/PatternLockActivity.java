/*
 * Pattern unlock screen built on the mode-change pattern screen. It asks the window to turn the
 * screen on, and it sets the application's lockActivityShowing flag, which normalClose clears once
 * a pattern or password is confirmed.
 */
package ak.im.ui.activity.lock;

import ak.application.AKApplication;
import ak.im.sdk.manager.AppConfigManager;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import app.ids.ColorRes;
import res.StringRes;

public class PatternLockActivity extends ModifyPatternToOtherLockActivity {

    private String tag = "PatternLockActivity";

    public static boolean isThisClassObject(Object obj) {
        return obj instanceof PatternLockActivity;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {

        // The flag is added before super.onCreate, so it is already on the window when the parent
        // sets up its content.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);

        AKApplication.lockActivityShowing = true;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPatternDetected() {
        String unlockCode = AppConfigManager.getInstance().getPatternUnlockCode();
        String input = getPatternInput();

        if (!TextUtils.isEmpty(unlockCode) && unlockCode.equals(input)) {
            confirmed();
        } else {
            showError(StringRes.pl_unlock_error);
        }
        patternView.clearPattern();
    }

    @Override
    protected void onRestart() {
        int colorid;
        // getColor with a theme argument only exists from API 23; older versions fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= 23){
            colorid=this.getResources().getColor(ColorRes.message_color_default, null);
        }else{
            colorid=this.getResources().getColor(ColorRes.message_color_default);
        }
        // On return, the hint goes back to its default text and colour, replacing any error
        // message shown earlier.
        hintText.setTextColor(colorid);
        hintText.setText(StringRes.pl_draw_pattern);
        super.onRestart();
    }
}
