/*
 * Lists the members who have or have not reviewed one group review. The purpose extra picks the
 * mode, and GroupManager fetches the review on an io thread. On the main thread, reviewer names
 * are matched against the locally held group to get display names, and the names fill a plain
 * list, with an empty-state text when nothing is left.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ak.im.R;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.sdk.manager.GroupManager;
import app.rx.RxObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Who has reviewed ("purpose" "view_all_viewer") or not yet ("view_all_unviewer") the group
 * review "review_id" of group "aim_group" (its simple name), as ReviewInfoActivity opens it.
 */
public class ReviewDetailActivity extends SimpleScreenActivity {
    private ListView listView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Any purpose other than "view_all_unviewer", a missing one included, lists the reviewers.
        final boolean viewers = !"view_all_unviewer".equals(getIntent().getStringExtra("purpose"));
        emptyView = setUpSimpleList(viewers ? R.string.screens_reviewed_members : R.string.screens_unreviewed_members,
                R.string.screens_nobody);
        listView = findViewById(R.id.simple_list);
        final String groupName = getIntent().getStringExtra("aim_group");
        // A missing review id goes to the query as -1; only a missing group name stops the query.
        long reviewId = getIntent().getLongExtra("review_id", -1);
        if (groupName == null) return;
        GroupManager.getInstance().queryMucReviewInfo(groupName, reviewId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Akeychat.MucReviewInfoQueryResponse>() {
                    @Override
                    public void onNext(Akeychat.MucReviewInfoQueryResponse response) {
                        show(names(GroupManager.getInstance().getGroupBySimpleName(groupName), response, viewers));
                    }
                });
    }

    /** The display names of the reviewers, or of the members who are not among them. */
    private static List<String> names(Group group, Akeychat.MucReviewInfoQueryResponse response, boolean viewers) {
        // The set drops duplicate reviewer entries, so each reviewer is listed once.
        Set<String> reviewers = new HashSet<>();
        for (Akeychat.UserMucReviewResult r : response.getMucReviewInfo().getResult().getUserReviewResultListList()) {
            reviewers.add(r.getReviewer());
        }
        List<String> names = new ArrayList<>();
        if (viewers) {
            for (String reviewer : reviewers) {
                // A reviewer not found among the group's members, or with no group found at all,
                // is shown by the raw reviewer name.
                GroupUser member = group == null ? null : group.getMemberByName(reviewer);
                names.add(member == null ? reviewer : member.getDisplayName());
            }
        } else if (group != null) {
            for (GroupUser member : group.getMemberMap().values()) {
                if (!reviewers.contains(member.getName())) names.add(member.getDisplayName());
            }
        }
        return names;
    }

    private void show(List<String> names) {
        // The empty text is toggled on each result, so it shows only while the computed list is
        // empty.
        emptyView.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
