package ak.im.ui.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;

import ak.im.R;
import res.StringRes;

/**
 * Who may see the results of a vote or review being launched: 1 only me, 2 the group's owner and
 * managers, 3 everyone (as LaunchVoteActivity and LaunchReviewActivity show them). The current
 * choice comes and the new one goes back (RESULT_OK) under "share_to_k".
 */
public class VoteReviewShareToActivity extends SimpleScreenActivity {
    private static final int[] SCOPES = {1, 2, 3};
    private static final int[] LABELS = {StringRes.only_myself, StringRes.group_owner_manager, StringRes.all_public};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_choice_list, R.string.screens_visible_to);
        int current = getIntent().getIntExtra("share_to_k", 1);
        RadioGroup group = findViewById(R.id.choice_group);
        for (int i = 0; i < SCOPES.length; i++) {
            addChoice(group, i + 1, getString(LABELS[i]), SCOPES[i] == current);
        }
        group.setOnCheckedChangeListener((g, checkedId) -> finishWithChoice("share_to_k", SCOPES[checkedId - 1]));
    }
}
