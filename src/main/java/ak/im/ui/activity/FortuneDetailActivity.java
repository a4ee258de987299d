package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ak.im.R;
import ak.im.ui.adapter.FortuneDetailsAdapter;
import app.ids.ViewIds;
import t.FortuneItem;

/**
 * The points details of the main screen's points page (FortuneFragment), listed with
 * FortuneDetailsAdapter. This build has no source of such lines, so the list starts empty.
 */
public class FortuneDetailActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        TextView title = findViewById(ViewIds.tv_title_back);
        title.setText(R.string.screens_points_details);
        title.setOnClickListener(v -> finish());
        findViewById(R.id.simple_list).setVisibility(View.GONE);
        TextView emptyView = findViewById(R.id.simple_list_empty);
        emptyView.setText(R.string.screens_nobody);
        emptyView.setVisibility(View.VISIBLE);
        RecyclerView recycler = findViewById(R.id.simple_recycler);
        recycler.setVisibility(View.VISIBLE);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        FortuneDetailsAdapter adapter = new FortuneDetailsAdapter(this);
        adapter.resetAllItems(new ArrayList<FortuneItem>());
        recycler.setAdapter(adapter);
    }
}
