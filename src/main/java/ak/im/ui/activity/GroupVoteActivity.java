/*
 * Shows a group's name and the server's answer to its vote-list query, and opens
 * LaunchVoteActivity to start a new vote. The group comes in as a full group name under
 * "aim_group". The display name is taken from GroupManager and falls back to the raw extra. The
 * query's result description is appended below the name once it arrives on the main thread.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import ak.im.R;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import app.rx.RxObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import res.StringRes;

/**
 * The votes of a group (the chat's tool panel passes the group under "aim_group"; its name shows as the chat's
 * title shows it), as the server lists them: from here a new vote is launched on LaunchVoteActivity.
 */
public class GroupVoteActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_simple_info, StringRes.group_vote);
        final String group = getIntent().getStringExtra("aim_group");
        TextView info = findViewById(R.id.simple_info_text);
        // The full name is first mapped to a simple name to find the Group. When no group is
        // found, the raw extra is shown instead.
        Group g = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(group));
        info.setText(g == null ? group : g.getNickName());
        if (group != null) {
            // The query takes only the part before the first "@", so "team1@muc" becomes "team1".
            // A null response or result leaves the text as it is.
            GroupManager.getInstance().queryMucVoteList(group.split("@")[0]).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Akeychat.MucVoteInfoListResponse>() {
                        @Override
                        public void onNext(Akeychat.MucVoteInfoListResponse response) {
                            if (response != null && response.getResult() != null) {
                                info.append("\n" + response.getResult().getDescription());
                            }
                        }
                    });
        }
        Button launch = findViewById(R.id.simple_info_action);
        launch.setText(R.string.screens_launch_vote);
        launch.setVisibility(View.VISIBLE);
        launch.setOnClickListener(v -> {
            Intent intent = new Intent(this, LaunchVoteActivity.class);
            intent.putExtra("aim_group", group);
            startActivity(intent);
            // This screen closes once the launch screen opens, so going back from there skips it.
            finish();
        });
    }
}
