package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ak.im.R;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.view.BroadcastMessageAdapter;

/**
 * The broadcasts one has sent (opened from the conversation list), shown with
 * BroadcastMessageAdapter; the adapter calls notifyEmpty once its last message is deleted.
 */
public class BroadcastMessageActivity extends SimpleScreenActivity {
    private TextView emptyView;
    private BroadcastMessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        emptyView = setUpSimpleList(R.string.screens_broadcasts, R.string.screens_no_broadcast);
        RecyclerView recycler = showSimpleRecycler();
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
