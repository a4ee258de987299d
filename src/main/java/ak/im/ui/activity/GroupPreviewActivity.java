/*
 * Shows a group the user has not joined and sends a request to join it. onCreate reads the group's
 * simple name and binds the cached temporary group if there is one; otherwise it asks the server
 * and binds whatever the cache holds afterwards. The join button opens TipsInputActivity for a
 * note. When the note comes back, onActivityResult stamps the request with the current time and
 * posts a JoinGroupRequestEvent. The async handler sends it and posts a JoinGroupResultEvent, and
 * the main-thread handler closes the progress dialog and acts on the status. Both handlers drop
 * events whose time does not match this screen's stamp.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ak.im.R;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import app.event.JoinGroupRequestEvent;
import app.event.JoinGroupResultEvent;
import app.rx.RxObserver;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import res.StringRes;

/**
 * A group one is not in ("aim_group", its simple name), as the search, the public groups and the
 * notices open it: its name, id and size, and a request to join it with a note (TipsInputActivity),
 * sent the way SearchActivity sends it.
 */
public class GroupPreviewActivity extends SimpleScreenActivity {
    /**
     * Request code that onActivityResult matches to the note screen's answer.
     */
    private static final int REQ_JOIN_TIPS = 53;
    private String simpleName;
    private TextView infoText;
    private Button joinButton;
    /**
     * Zero until a request is sent; the two event handlers accept only events carrying exactly
     * this value.
     */
    private long joinRequestTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleScreen(R.layout.activity_simple_info, R.string.screens_group_preview);
        infoText = findViewById(R.id.simple_info_text);
        joinButton = findViewById(R.id.simple_info_action);
        joinButton.setText(R.string.screens_join_group);
        joinButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, TipsInputActivity.class);
            intent.putExtra("ver_type", "join_group_ver");
            // The request is addressed by the group's simple name, passed under the "aim_user" key
            // that TipsInputActivity reads.
            intent.putExtra("aim_user", simpleName);
            startActivityForResult(intent, REQ_JOIN_TIPS);
        });
        simpleName = getIntent().getStringExtra("aim_group");
        EventBus.getDefault().register(this);
        // When the name is null and no cached group is found, neither branch runs, so the info
        // text keeps the layout's default and bind is never called.
        Group group = GroupManager.getInstance().getOneGroupFromTempGroup(simpleName);
        if (group != null) {
            bind(group);
        } else if (simpleName != null) {
            // Not met yet: the server is asked, which puts the group among the temporary ones.
            Observable.fromCallable(() -> GroupManager.getInstance().queryStrangeGroupFromServer(simpleName))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Object>() {
                        @Override
                        public void onNext(Object result) {
                            // The query's own result is ignored; the cache is read again, and a
                            // group still missing there shows the not-found state.
                            bind(GroupManager.getInstance().getOneGroupFromTempGroup(simpleName));
                        }
                    });
        }
    }

    private void bind(Group group) {
        // Without a group there is nothing to join, so the button is hidden as well.
        if (group == null) {
            infoText.setText(R.string.screens_group_not_found);
            joinButton.setVisibility(View.GONE);
            return;
        }
        infoText.setText(getString(R.string.screens_group_summary, group.getNickName(),
                TextUtils.isEmpty(group.getAkeyId()) ? getString(R.string.item_info_not_set) : group.getAkeyId(),
                group.getMemberCount()));
        joinButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled note, another request code or a missing result intent sends nothing.
        if (requestCode != REQ_JOIN_TIPS || resultCode != RESULT_OK || data == null) return;
        getIBaseActivity().showPGDialog(getString(StringRes.sending_join_request));
        // The timestamp tags this request so that the replies of other screens posting the same
        // events are ignored.
        joinRequestTime = System.currentTimeMillis();
        EventBus.getDefault().post(new JoinGroupRequestEvent(joinRequestTime, simpleName, data.getStringExtra("ver_tips_key")));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(JoinGroupRequestEvent event) {
        // This screen's own request, sent off the main thread as SearchActivity sends its own.
        if (joinRequestTime != event.requestTime) return;
        // Runs on an EventBus background thread, so this blocking send stays off the main thread.
        String status = GroupManager.getInstance().sendJoinGroupRequest(event.aimUser, event.tips);
        EventBus.getDefault().post(new JoinGroupResultEvent(joinRequestTime, status, event.aimUser));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(JoinGroupResultEvent event) {
        // Only the answer to this screen's own request.
        if (joinRequestTime != event.requestTime) return;
        getIBaseActivity().dismissPGDialog();
        // GroupManager handles every result. Only "success" also shows a toast and closes the
        // screen; otherwise the screen stays open with the progress dialog gone.
        GroupManager.getInstance().handleRequestJoinGroupResult(event);
        if ("success".equals(event.status)) {
            getIBaseActivity().showToast(getString(StringRes.join_group_req_suc));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
