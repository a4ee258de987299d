package ak.im.ui.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import ak.im.R;
import ak.im.sdk.manager.GroupManager;
import app.rx.RxObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * A group vote ("vote_id" in group "aim_group", its simple name), as LaunchVoteActivity opens it
 * once the vote is published: asks the server for the vote and shows what it answers.
 */
public class VoteInfoActivity extends SimpleScreenActivity {
    private TextView infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_simple_info, R.string.screens_vote_info);
        long voteId = getIntent().getLongExtra("vote_id", -1);
        String group = getIntent().getStringExtra("aim_group");
        infoText = findViewById(R.id.simple_info_text);
        infoText.setText(getString(R.string.screens_vote_published, voteId, group));
        if (group == null || voteId < 0) return;
        GroupManager.getInstance().queryMucVoteInfo(group, voteId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Akeychat.MucVoteInfoQueryResponse>() {
                    @Override
                    public void onNext(Akeychat.MucVoteInfoQueryResponse response) {
                        if (response != null && response.getResult() != null) {
                            infoText.append("\n" + getString(R.string.screens_server_answer, response.getResult().getDescription()));
                        }
                    }
                });
    }
}
