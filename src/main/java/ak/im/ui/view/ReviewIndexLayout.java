package ak.im.ui.view;

import ak.im.R;
import ak.im.module.ReviewIndex;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The scoring indexes of a new review: one line per index with its name and its score range
 * (lowest and highest), and a last "+" line that adds a line and tells the add callback.
 */
public class ReviewIndexLayout extends LinearLayout {
    public interface AddCallback {
        void onIndexAdded();
    }

    private final List<EditText[]> lines = new ArrayList<>();
    private AddCallback addCallback;

    public ReviewIndexLayout(Context context) {
        this(context, null);
    }

    public ReviewIndexLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        addLine();
        TextView add = new TextView(context);
        add.setText("+");
        add.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        add.setPadding(pad, pad, pad, pad);
        add.setOnClickListener(v -> {
            addLine();
            if (addCallback != null) addCallback.onIndexAdded();
        });
        addView(add);
    }

    public void setAddCallback(AddCallback callback) {
        addCallback = callback;
    }

    private void addLine() {
        LinearLayout line = new LinearLayout(getContext());
        EditText name = new EditText(getContext());
        EditText min = new EditText(getContext());
        EditText max = new EditText(getContext());
        name.setId(R.id.et_review_index);
        name.setHint(R.string.pls_input_index);
        min.setId(R.id.et_review_index_min);
        max.setId(R.id.et_review_index_max);
        line.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
        line.addView(min, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        line.addView(max, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        lines.add(new EditText[]{name, min, max});
        addView(line, Math.max(0, getChildCount() - (lines.size() > 1 ? 1 : 0)));
    }

    /**
     * The indexes with anything typed in them, in order; lines left blank are not indexes.
     */
    public List<ReviewIndex> getCurrentReviewIndex() {
        List<ReviewIndex> result = new ArrayList<>();
        for (EditText[] l : lines) {
            String name = l[0].getText().toString().trim();
            String min = l[1].getText().toString().trim();
            String max = l[2].getText().toString().trim();
            if (!name.isEmpty() || !min.isEmpty() || !max.isEmpty()) result.add(new ReviewIndex(name, min, max));
        }
        return result;
    }

    /**
     * 0 when the index is complete, 1 when its name is missing, 2 when a bound of its range is.
     */
    public int checkReviewIndexDataIsValid(ReviewIndex item, boolean single) {
        if (TextUtils.isEmpty(item.getIndex())) return 1;
        if (TextUtils.isEmpty(item.getMin()) || TextUtils.isEmpty(item.getMax())) return 2;
        return 0;
    }

    /**
     * The result of the first incomplete index, or 0 when all are complete.
     */
    public int checkReviewIndexDataList(List<ReviewIndex> items) {
        for (ReviewIndex item : items) {
            int check = checkReviewIndexDataIsValid(item, false);
            if (check != 0) return check;
        }
        return 0;
    }
}
