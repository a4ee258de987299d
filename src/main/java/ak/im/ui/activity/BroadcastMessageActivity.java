package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ak.im.R;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.view.BroadcastMessageAdapter;
import app.ids.ViewIds;

/**
 * The broadcasts one has sent (opened from the conversation list), shown with
 * BroadcastMessageAdapter; the adapter calls notifyEmpty once its last message is deleted.
 */
public class BroadcastMessageActivity extends SwipeBackActivity {
    private TextView emptyView;
    private BroadcastMessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        TextView title = findViewById(ViewIds.tv_title_back);
        title.setText(R.string.screens_broadcasts);
        title.setOnClickListener(v -> finish());
        findViewById(R.id.simple_list).setVisibility(View.GONE);
        emptyView = findViewById(R.id.simple_list_empty);
        emptyView.setText(R.string.screens_no_broadcast);
        RecyclerView recycler = findViewById(R.id.simple_recycler);
        recycler.setVisibility(View.VISIBLE);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BroadcastMessageAdapter(this, MessageManager.getInstance().getBroadcastMessages());
        recycler.setAdapter(adapter);
        if (adapter.getItemCount() == 0) notifyEmpty();
    }

    /** No broadcast is left to show. */
    public void notifyEmpty() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) adapter.destroy();
    }
}
