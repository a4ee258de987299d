package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ak.im.R;
import ak.im.ui.adapter.FortuneDetailsAdapter;
import t.FortuneItem;

/**
 * The points details of the main screen's points page (FortuneFragment), listed with
 * FortuneDetailsAdapter. This build has no source of such lines, so the list starts empty.
 */
public class FortuneDetailActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleList(R.string.screens_points_details, R.string.screens_nobody).setVisibility(View.VISIBLE);
        RecyclerView recycler = showSimpleRecycler();
        FortuneDetailsAdapter adapter = new FortuneDetailsAdapter(this);
        adapter.resetAllItems(new ArrayList<FortuneItem>());
        recycler.setAdapter(adapter);
    }
}
