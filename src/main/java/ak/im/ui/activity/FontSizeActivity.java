package ak.im.ui.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;

import ak.im.R;
import ak.im.sdk.manager.AppConfigManager;

/**
 * Chooses the text size of the app's screens (System settings). The choice is kept as a percent
 * of the standard size under KEY_TEXT_SCALE and applied at once; BaseActivity applies it to every
 * screen it creates.
 */
public class FontSizeActivity extends SimpleScreenActivity {
    public static final String KEY_TEXT_SCALE = "ak_text_scale_percent";
    private static final int[] PERCENTS = {85, 100, 115, 130};
    private static final int[] BUTTONS = {R.id.font_size_small, R.id.font_size_standard, R.id.font_size_large,
            R.id.font_size_larger};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_font_size);
        int current = AppConfigManager.getInstance().getMMKV().getInt(KEY_TEXT_SCALE, 100);
        RadioGroup group = findViewById(R.id.font_size_group);
        for (int i = 0; i < PERCENTS.length; i++) {
            if (PERCENTS[i] == current) group.check(BUTTONS[i]);
        }
        group.setOnCheckedChangeListener((g, checkedId) -> {
            for (int i = 0; i < BUTTONS.length; i++) {
                if (BUTTONS[i] == checkedId) {
                    AppConfigManager.getInstance().getMMKV().putInt(KEY_TEXT_SCALE, PERCENTS[i]);
                    getIBaseActivity().useAKTextScale(PERCENTS[i] / 100f);
                    recreate();
                }
            }
        });
    }
}
