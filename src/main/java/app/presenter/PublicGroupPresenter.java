/*
 * queryPublicGroup starts a fresh search at offset 0, and loadNextPage asks for the page that
 * starts at the current list size. The `loading` flag keeps a second request from starting while
 * one is running. totalCount decides whether more pages remain. Results reach the view on the main
 * thread, and only the first page of a search builds the adapter.
 */
package app.presenter;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.Group;
import ak.im.module.PublicGroupInfo;
import ak.im.sdk.manager.GroupManager;
import app.view.PublicGroupView;
import im.utils.Log;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Queries the public groups from the server twenty a page. The view's adapter is built once on
 * the list this presenter keeps, so later pages are added to that same list.
 * Load states of the view: 1 loading, 2 the total, 3 nothing found, 4 everything loaded.
 */
public class PublicGroupPresenter implements GroupPresenter {
    private static final String TAG = "PublicGroupPresenter";
    private static final int PAGE_SIZE = 20;

    private final PublicGroupView view;
    private final List<Group> groups = new ArrayList<>();
    private String key;
    private boolean checkPublic;
    private long totalCount;
    private boolean loading;
    private Disposable query;

    public PublicGroupPresenter(PublicGroupView view) {
        this.view = view;
    }

    @Override
    public void queryPublicGroup(String key, boolean checkPublic) {
        // The previous request is cancelled so that a late result cannot be appended to the new
        // search's list.
        cancelQuery();
        this.key = key;
        this.checkPublic = checkPublic;
        // The list is cleared in place because the adapter holds this instance.
        groups.clear();
        totalCount = 0;
        view.showQueringDialog();
        query(0, true);
    }

    @Override
    public void loadNextPage() {
        // A page request is ignored while one is already running.
        if (loading) return;
        if (groups.size() >= totalCount) {
            // Status 4 is sent only when something was loaded; an empty result keeps its status 3.
            if (!groups.isEmpty()) view.setLoadStatus(4, key);
            return;
        }
        view.setLoadStatus(1, key);
        query(groups.size(), false);
    }

    private void query(int start, boolean first) {
        loading = true;
        // The key is captured when the request starts, so the server query uses the key of that
        // request.
        final String queryKey = key;
        query = Observable.fromCallable(() -> {
                    PublicGroupInfo info = GroupManager.getInstance().queryPublicGroup(queryKey, start, PAGE_SIZE, checkPublic);
                    // A null answer becomes an empty info, so onResult still runs and shows
                    // nothing found.
                    return info == null ? new PublicGroupInfo() : info;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onResult(info, first), e -> {
                    Log.w(TAG, "query public group failed:" + e.getMessage());
                    loading = false;
                    view.dismissQueringDialog();
                    // After a failure on a later page the loaded groups stay and `loading` is
                    // cleared, so the next scroll can try again.
                    if (groups.isEmpty()) view.setLoadStatus(3, key);
                });
    }

    private void onResult(PublicGroupInfo info, boolean first) {
        loading = false;
        view.dismissQueringDialog();
        if (info.mGroups != null) groups.addAll(info.mGroups);
        // The total is never below the loaded count; if the server says 15 but 20 are loaded, the
        // total becomes 20 and paging stops.
        totalCount = Math.max(info.mTotalCount, groups.size());
        if (first) {
            view.initAdapter(groups);
            view.setTotalUser(totalCount);
        }
        view.notifyDataSetChanged();
        if (groups.isEmpty()) {
            view.setLoadStatus(3, key);
        } else {
            // Status 1 is sent while fewer than the total are loaded.
            view.setLoadStatus(groups.size() < totalCount ? 1 : 2, key);
        }
    }

    @Override
    public void cancelQuery() {
        // Cancelling also clears `loading` and hides the dialog, so a new query can start at once.
        if (query != null && !query.isDisposed()) query.dispose();
        loading = false;
        view.dismissQueringDialog();
    }

    @Override
    public void destroy() {
        // Disposes of the running request without touching the view.
        if (query != null) query.dispose();
    }
}
