package ak.im.ui.activity.lock;

import ak.im.ui.view.PatternView;

import android.os.Bundle;
import android.widget.TextView;

import app.ids.LayoutRes;
import app.ids.ViewIds;

/**
 * Base of the pattern lock screens: the pattern grid, a hint line above it and an action button
 * below. Subclasses say what a detected pattern means and what confirming does.
 */
public abstract class BasePatternActivity extends BaseLockActivity implements PatternView.OnPatternDetectedListener {
    protected PatternView patternView;
    protected TextView hintText;
    protected TextView actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPatternView();
        patternView = findViewById(ViewIds.pl_pattern);
        hintText = findViewById(ViewIds.pl_message_text);
        actionButton = findViewById(ViewIds.pl_canle_button);
    }

    protected void setupPatternView() {
        setContentView(LayoutRes.pl_base_pattern_activity);
    }

    protected String getPatternInput() {
        return patternView.getPattern();
    }

    protected void showError(int resId) {
        hintText.setText(resId);
    }

    public abstract void confirmed();
}
