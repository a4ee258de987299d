package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ak.im.R;
import app.ids.ViewIds;
import res.StringRes;

/**
 * How many options a voter may choose (LaunchVoteActivity, request 55): 1 is a single choice,
 * up to "max_vote_op" (the number of options). The current value comes and the chosen one goes
 * back (RESULT_OK) under "vote_type".
 */
public class VoteTypeSetActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_list);
        TextView title = findViewById(ViewIds.tv_title_back);
        title.setText(R.string.screens_vote_type);
        title.setOnClickListener(v -> finish());
        int max = Math.max(1, getIntent().getIntExtra("max_vote_op", 1));
        int current = getIntent().getIntExtra("vote_type", 1);
        RadioGroup group = findViewById(R.id.choice_group);
        for (int count = 1; count <= max; count++) {
            RadioButton button = new RadioButton(this);
            button.setId(count);
            button.setText(count == 1 ? getString(StringRes.vote_type_single) : getString(R.string.screens_vote_up_to, count));
            group.addView(button);
            if (count == current) group.check(count);
        }
        group.setOnCheckedChangeListener((g, checkedId) -> {
            Intent data = new Intent();
            data.putExtra("vote_type", checkedId);
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
