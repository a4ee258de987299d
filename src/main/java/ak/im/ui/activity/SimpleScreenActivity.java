package ak.im.ui.activity;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ak.im.R;
import app.ids.ViewIds;

/**
 * Base of the small screens whose title (tv_title_back) closes them: those drawn with
 * activity_simple_list, activity_simple_info or activity_choice_list (a list, a text or a
 * choice below the title), and the image and QR code viewers.
 */
public abstract class SimpleScreenActivity extends SwipeBackActivity {

    /** Sets layoutRes as the content, whose title (tv_title_back) closes the screen. */
    protected void setUpSimpleScreen(int layoutRes) {
        setContentView(layoutRes);
        findViewById(ViewIds.tv_title_back).setOnClickListener(v -> finish());
    }

    /** Sets layoutRes as the content, with titleRes on the title that closes the screen. */
    protected void setUpSimpleScreen(int layoutRes, int titleRes) {
        setUpSimpleScreen(layoutRes);
        ((TextView) findViewById(ViewIds.tv_title_back)).setText(titleRes);
    }

    /** Sets activity_simple_list as the content with these title and empty texts; returns the empty line. */
    protected TextView setUpSimpleList(int titleRes, int emptyRes) {
        setUpSimpleScreen(R.layout.activity_simple_list, titleRes);
        TextView emptyView = findViewById(R.id.simple_list_empty);
        emptyView.setText(emptyRes);
        return emptyView;
    }

    /** Hides the ListView and shows the RecyclerView, laid out as a vertical list. */
    protected RecyclerView showSimpleRecycler() {
        findViewById(R.id.simple_list).setVisibility(View.GONE);
        RecyclerView recycler = findViewById(R.id.simple_recycler);
        recycler.setVisibility(View.VISIBLE);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        return recycler;
    }

    /** Adds a choice with this id and text to the group, checked when it is the current one. */
    protected static void addChoice(RadioGroup group, int id, CharSequence text, boolean current) {
        RadioButton button = new RadioButton(group.getContext());
        button.setId(id);
        button.setText(text);
        group.addView(button);
        if (current) group.check(id);
    }

    /** Closes the screen with RESULT_OK and the chosen value under key. */
    protected void finishWithChoice(String key, int value) {
        Intent data = new Intent();
        data.putExtra(key, value);
        setResult(RESULT_OK, data);
        finish();
    }
}
