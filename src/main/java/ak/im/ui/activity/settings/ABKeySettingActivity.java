/*
 * Finds the Bluetooth key whose path matches the intent's "abkey_key" among AKeyManager's keys,
 * then shows its name, path and whether it is bound. Only a bound key offers unbinding, and a
 * successful unbind closes the screen.
 */
package ak.im.ui.activity.settings;

import ak.im.ui.activity.SimpleScreenActivity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ak.im.R;
import ak.im.module.ABKey;
import ak.im.sdk.manager.AKeyManager;

/**
 * Settings of one Bluetooth key (SecuritySettingActivity passes its address under "abkey_key"):
 * what it is, whether it is the account's bound key, and unbinding it.
 */
public class ABKeySettingActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_abkey_setting);
        bind(findKey(getIntent().getStringExtra("abkey_key")));
    }

    /**
     * Linear search by path. A null path, or a path that no known key has, gives null, which bind
     * shows as not found.
     */
    private ABKey findKey(String path) {
        if (path == null) return null;
        for (ABKey key : AKeyManager.getInstance().getAllABKey()) {
            if (path.equals(key.getPath())) return key;
        }
        return null;
    }

    private void bind(ABKey key) {
        TextView info = findViewById(R.id.abkey_setting_info);
        View unbind = findViewById(R.id.abkey_setting_unbind);
        if (key == null) {
            info.setText(R.string.screens_abkey_not_found);
            unbind.setVisibility(View.GONE);
            return;
        }
        // Whether this key is the account's bound one decides both the yes/no in the text and
        // whether the unbind button is shown.
        boolean bound = AKeyManager.getInstance().judgeABKeyBinding(key);
        info.setText(getString(R.string.screens_abkey_info, key.getName(), key.getPath(),
                getString(bound ? R.string.screens_yes : R.string.screens_no)));
        unbind.setVisibility(bound ? View.VISIBLE : View.GONE);
        unbind.setOnClickListener(v -> {
            // forceUnbindABKey is not given this key. On true the screen closes; on false it stays
            // open with a failure toast.
            if (AKeyManager.getInstance().forceUnbindABKey(false)) {
                getIBaseActivity().showToast(getString(R.string.screens_unbind_done));
                finish();
            } else {
                getIBaseActivity().showToast(getString(R.string.screens_op_failed));
            }
        });
    }
}
