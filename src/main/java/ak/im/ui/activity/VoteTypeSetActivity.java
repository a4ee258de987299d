package ak.im.ui.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;

import ak.im.R;
import res.StringRes;

/**
 * How many options a voter may choose (LaunchVoteActivity, request 55): 1 is a single choice,
 * up to "max_vote_op" (the number of options). The current value comes and the chosen one goes
 * back (RESULT_OK) under "vote_type".
 */
public class VoteTypeSetActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_choice_list, R.string.screens_vote_type);
        int max = Math.max(1, getIntent().getIntExtra("max_vote_op", 1));
        int current = getIntent().getIntExtra("vote_type", 1);
        RadioGroup group = findViewById(R.id.choice_group);
        for (int count = 1; count <= max; count++) {
            addChoice(group, count, count == 1 ? getString(StringRes.vote_type_single)
                    : getString(R.string.screens_vote_up_to, count), count == current);
        }
        group.setOnCheckedChangeListener((g, checkedId) -> finishWithChoice("vote_type", checkedId));
    }
}
