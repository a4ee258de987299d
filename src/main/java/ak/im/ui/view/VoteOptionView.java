package ak.im.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a new vote: one input line per option (two to begin with) and, as the last
 * child, a "+" line that adds another. So the option count is getChildCount() - 1.
 */
public class VoteOptionView extends LinearLayout {
    private static final int MAX_OPTIONS = 20;

    public VoteOptionView(Context context) {
        this(context, null);
    }

    public VoteOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        addOption();
        addOption();
        TextView add = new TextView(context);
        add.setText("+");
        add.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        add.setPadding(pad, pad, pad, pad);
        add.setOnClickListener(v -> {
            if (getChildCount() - 1 < MAX_OPTIONS) addOption();
        });
        addView(add);
    }

    private void addOption() {
        EditText option = new EditText(getContext());
        option.setSingleLine(true);
        option.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        int index = Math.max(0, getChildCount() - 1);
        option.setHint(getContext().getString(ak.im.R.string.vote_option_hint, getCurrentOptions().size() + 1));
        option.setContentDescription(option.getHint());
        addView(option, getChildCount() < 2 ? getChildCount() : index);
    }

    /**
     * The option texts in order, trimmed (empty ones included, for the caller's checks).
     */
    public List<String> getCurrentOptions() {
        List<String> options = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                options.add(((EditText) getChildAt(i)).getText().toString().trim());
            }
        }
        return options;
    }
}
