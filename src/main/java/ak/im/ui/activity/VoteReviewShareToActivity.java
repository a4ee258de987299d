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
 * Who may see the results of a vote or review being launched: 1 only me, 2 the group's owner and
 * managers, 3 everyone (as LaunchVoteActivity and LaunchReviewActivity show them). The current
 * choice comes and the new one goes back (RESULT_OK) under "share_to_k".
 */
public class VoteReviewShareToActivity extends SwipeBackActivity {
    private static final int[] SCOPES = {1, 2, 3};
    private static final int[] LABELS = {StringRes.only_myself, StringRes.group_owner_manager, StringRes.all_public};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_list);
        TextView title = findViewById(ViewIds.tv_title_back);
        title.setText(R.string.screens_visible_to);
        title.setOnClickListener(v -> finish());
        int current = getIntent().getIntExtra("share_to_k", 1);
        RadioGroup group = findViewById(R.id.choice_group);
        for (int i = 0; i < SCOPES.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setId(i + 1);
            button.setText(LABELS[i]);
            group.addView(button);
            if (SCOPES[i] == current) group.check(button.getId());
        }
        group.setOnCheckedChangeListener((g, checkedId) -> {
            Intent data = new Intent();
            data.putExtra("share_to_k", SCOPES[checkedId - 1]);
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
