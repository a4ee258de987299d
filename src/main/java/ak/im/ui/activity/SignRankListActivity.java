/*
 * Resolves the "aim_group" extra to a Group through GroupManager. It then fetches that group's
 * sign-in list on an IO thread and hands it to SignRankAdapter on the main thread. If no group
 * resolves, the "nobody" empty view is shown and no request is made.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import ak.im.R;
import ak.im.module.Group;
import ak.im.module.UserSignInfo;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.SignManager;
import ak.im.ui.view.SignRankAdapter;
import app.rx.RxObserver;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The sign-in ranking of the group "aim_group" (GroupInfoActivity), fetched from the server by
 * SignManager and shown with SignRankAdapter.
 */
public class SignRankListActivity extends SimpleScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        final TextView emptyView = setUpSimpleList(R.string.screens_sign_rank, R.string.screens_nobody);
        final RecyclerView recycler = showSimpleRecycler();
        String aimGroup = getIntent().getStringExtra("aim_group");
        // The lookup takes two steps: the group name is first mapped to a simple name, and that
        // simple name is then mapped to the Group object.
        final Group group = aimGroup == null ? null : GroupManager.getInstance().getGroupBySimpleName(
                GroupManager.getInstance().getSimpleNameByGroupname(aimGroup));
        if (group == null) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        Observable.fromCallable(() -> {
            // The request sends the default RankingType instance and uses the resolved group's
            // simple name rather than the raw extra.
            List<UserSignInfo> list = SignManager.getInstance().getGroupSignInfoFromServer(group.getSimpleName(),
                    Akeychat.RankingType.getDefaultInstance());
            // A null list becomes an empty list, since fromCallable cannot emit null. The empty
            // list then shows the "nobody" view.
            return list == null ? new ArrayList<UserSignInfo>() : list;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<List<UserSignInfo>>() {
            @Override
            public void onNext(List<UserSignInfo> list) {
                // The empty view and the adapter are both set for every result, so an empty list
                // still gets an adapter, with no rows.
                emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                recycler.setAdapter(new SignRankAdapter(SignRankListActivity.this, list, group));
            }
        });
    }
}
