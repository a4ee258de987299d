/*
 * Lists the account's desktop clients with their online state, and signs one out when its row is
 * tapped. refresh copies AccountManager's desktop status list into desktops and rebuilds the rows
 * from it, in the same order. It runs once in onCreate and again on each DesktopStatusEvent, which
 * the activity receives on the main thread between its EventBus register in onCreate and
 * unregister in onDestroy. The sign-out runs on an IO thread and reports its outcome as a toast.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.asim.protobuf.Akeychat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import ak.im.R;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.DesktopSessionManager;
import app.event.DesktopStatusEvent;
import app.rx.RxObserver;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import res.StringRes;

/**
 * The desktop clients of the account (the conversation list's desktop bar opens it), online or
 * not; tapping one ends its session on the server (DesktopSessionManager).
 */
public class DeskTopListActivity extends SimpleScreenActivity {
    /**
     * Kept in step with the adapter's rows: refresh refills both in one pass, so row i always
     * shows desktops.get(i).
     */
    private final List<Akeychat.DesktopStatusInfo> desktops = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setUpSimpleList(R.string.screens_desktops, R.string.screens_nobody);
        listView = findViewById(R.id.simple_list);
        // The tapped position indexes desktops directly, which holds only because the rows were
        // built from this list in order.
        listView.setOnItemClickListener((parent, view, position, id) -> signOut(desktops.get(position).getResource()));
        EventBus.getDefault().register(this);
        // Called after registering, so a status change posted from here on rebuilds the list.
        refresh();
    }

    private void refresh() {
        desktops.clear();
        desktops.addAll(AccountManager.getInstance().getDesktopStatusInfos());
        List<String> rows = new ArrayList<>();
        for (Akeychat.DesktopStatusInfo info : desktops) {
            // Status number 0 is shown as online and any other value as offline.
            boolean online = info.getDeviceStatus().getNumber() == 0;
            rows.add(getString(R.string.screens_desktop_item, info.getResource(),
                    getString(online ? R.string.screens_online : R.string.screens_offline)));
        }
        // The empty-state view is shown only when there are no desktops at all.
        findViewById(R.id.simple_list_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void signOut(String resource) {
        // The server call runs on an IO thread and the answer comes back on the main thread. Only
        // the exact string "success" gives the success toast; any other result gives the failure
        // toast. The list is not reloaded here; only a DesktopStatusEvent reloads it.
        Observable.fromCallable(() -> DesktopSessionManager.getInstance().deleteDesktopSessions(resource))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<String>() {
                    @Override
                    public void onNext(String result) {
                        getIBaseActivity().showToast(getString("success".equals(result) ? StringRes.delete_success
                                : StringRes.delete_failed));
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesktopStatusEvent event) {
        refresh();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
