package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.Collections;

import ak.im.R;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import app.rx.RxObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import res.StringRes;

/**
 * A group vote ("vote_id" in group "aim_group", its simple name), as LaunchVoteActivity and a vote message open it
 * once the vote is published: asks the server for the vote and shows what it answers. Its options
 * ("vote_options") are offered as choices (ids from 1); the chosen one is voted and the new tally shown.
 */
public class VoteInfoActivity extends SimpleScreenActivity {
    private TextView infoText;
    private long voteId;
    private String group;
    /** The group's name as its chat's title shows it. */
    private String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_simple_info, R.string.screens_vote_info);
        voteId = getIntent().getLongExtra("vote_id", -1);
        group = getIntent().getStringExtra("aim_group");
        Group g = GroupManager.getInstance().getGroupBySimpleName(group);
        groupName = g == null ? group : g.getNickName();
        infoText = findViewById(R.id.simple_info_text);
        infoText.setText(getString(R.string.screens_vote_published, voteId, groupName));
        if (group == null || voteId < 0) return;
        ArrayList<String> options = getIntent().getStringArrayListExtra("vote_options");
        RadioGroup choices = findViewById(R.id.choice_group);
        for (int i = 0; options != null && i < options.size(); i++) {
            addChoice(choices, i + 1, options.get(i), false);
        }
        Button vote = findViewById(R.id.simple_info_action);
        vote.setText(StringRes.group_vote);
        vote.setVisibility(options == null ? View.GONE : View.VISIBLE);
        vote.setOnClickListener(v -> {
            if (choices.getCheckedRadioButtonId() > 0) doVote(choices.getCheckedRadioButtonId() - 1);
        });
        queryVote();
    }

    private void queryVote() {
        GroupManager.getInstance().queryMucVoteInfo(group, voteId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Akeychat.MucVoteInfoQueryResponse>() {
                    @Override
                    public void onNext(Akeychat.MucVoteInfoQueryResponse response) {
                        infoText.setText(getString(R.string.screens_vote_published, voteId, groupName));
                        if (response != null && response.getResult() != null) {
                            infoText.append("\n" + getString(R.string.screens_server_answer, response.getResult().getDescription()));
                        }
                    }
                });
    }

    /** Votes for the option at index; the server's refusal is shown, else the vote again. */
    private void doVote(int index) {
        GroupManager.getInstance().doVote(group, voteId, Collections.singletonList(index), "")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Akeychat.MucVoteResponse>() {
                    @Override
                    public void onNext(Akeychat.MucVoteResponse response) {
                        if (response.getResult().getReturnCode() != 0) {
                            getIBaseActivity().showToast(response.getResult().getDescription());
                        }
                        queryVote();
                    }
                });
    }
}
