package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ak.im.R;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.view.BroadcastMessageAdapter;
import im.utils.AkeyChatUtils;

/**
 * The broadcasts one has sent (opened from the conversation list), shown with
 * BroadcastMessageAdapter; the adapter calls notifyEmpty once its last message is deleted. Its button
 * btn_new_broadcast picks friends in UserListActivity ("broadcast") for a new broadcast.
 */
public class BroadcastMessageActivity extends SimpleScreenActivity {
    private static final int PICK_TARGETS = 1;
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
        View newBroadcast = findViewById(R.id.btn_new_broadcast);
        newBroadcast.setVisibility(View.VISIBLE);
        newBroadcast.setOnClickListener(v -> startActivityForResult(
                new Intent(this, UserListActivity.class).putExtra("purpose", "broadcast"), PICK_TARGETS));
    }

    /** Shows the broadcasts again when back from a new one. */
    @Override
    protected void onResume() {
        super.onResume();
        adapter.refreshData(MessageManager.getInstance().getBroadcastMessages());
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** The friends picked in UserListActivity ("aim_user_list") get the new broadcast. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_TARGETS && resultCode == RESULT_OK && data != null) {
            AkeyChatUtils.startNewBroadcastActivity(this, data.getStringArrayListExtra("aim_user_list"));
        }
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
