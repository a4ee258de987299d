/*
 * A people and group directory that can also act as a user picker. onCreate wires the list, search
 * box and tabs. When the public switch is already on, it calls switchView. Otherwise it shows a
 * dialog and switchView comes back through the view interface. switchView reveals the tabs,
 * selects tab 0 and runs the first user query. The users list is shared with the adapter.
 * mTotalUsers and mTotalGroups feed the title, and mCurrentIndex decides which of the two it
 * shows. queryUsers fetches on the io scheduler and applies the result on the main thread.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ak.im.R;
import ak.im.module.AddressBookInfo;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.AddressBookAdapter;
import app.contract.AddressBookActivityPresenter;
import app.ids.ViewIds;
import app.presenter.AddressBookActivityPresenterImpl;
import app.rx.RxObserver;
import app.view.AddressBookActivityView;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import im.utils.AkeyChatUtils;

/**
 * The public address book: tab 0 the public users (searched on the server), tab 1 the public
 * groups (PublicGroupFragment, which reports their count through setmTotalGroups). Seeing it needs
 * one's own public switch on, which the presenter turns on once the user agrees. With a "purpose"
 * (the user pickers: "create_group", "select_any_users") users are picked into UserManager's
 * selection, except those of "forbidden_list"; Complete returns RESULT_OK.
 */
public class AddressBookActivity extends SwipeBackActivity implements AddressBookActivityView {
    /**
     * The size of the only page queryUsers asks for; it always asks from offset 0.
     */
    private static final int PAGE = 50;
    private AddressBookActivityPresenter presenter;
    /**
     * The same list object the adapter was built with, so onNext clears and refills it in place
     * before notifying the adapter.
     */
    private final List<User> users = new ArrayList<>();
    /**
     * Names from "forbidden_list"; onUserClick ignores them, and the adapter is handed the set
     * too.
     */
    private final Set<String> forbidden = new HashSet<>();
    private AddressBookAdapter adapter;
    private TextView titleText;
    private EditText searchEdit;
    private String purpose;
    /**
     * 0 while the users tab shows, 1 while the groups tab shows; it picks which total
     * setTitleByCurentFragment prints.
     */
    private int mCurrentIndex = 0;
    private long mTotalUsers = 0;
    private long mTotalGroups = 0;
    private PublicGroupFragment groupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting a window feature must happen before setContentView, so this precedes the
        // super call and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_book);
        titleText = findViewById(ViewIds.tv_title_back);
        titleText.setOnClickListener(v -> finish());
        purpose = getIntent().getStringExtra("purpose");
        ArrayList<String> forbiddenList = getIntent().getStringArrayListExtra("forbidden_list");
        if (forbiddenList != null) forbidden.addAll(forbiddenList);
        ListView listView = findViewById(ViewIds.address_book_listview);
        adapter = new AddressBookAdapter(this, users, forbidden);
        // Picker mode: the Done button returns RESULT_OK with no intent, since the picks stay in
        // UserManager's selected list.
        if (purpose != null) {
            adapter.setMode(7);
            View done = findViewById(R.id.address_book_done);
            done.setVisibility(View.VISIBLE);
            done.setOnClickListener(v -> {
                setResult(RESULT_OK);
                finish();
            });
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onUserClick(users.get(position)));
        searchEdit = findViewById(R.id.address_book_search);
        // Only the keyboard's search action starts a query; returning false for other actions
        // leaves them to the default handling.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                queryUsers();
                return true;
            }
            return false;
        });
        findViewById(R.id.address_book_tab_users).setOnClickListener(v -> selectTab(0));
        findViewById(R.id.address_book_tab_groups).setOnClickListener(v -> selectTab(1));
        presenter = new AddressBookActivityPresenterImpl(this);
        // Until the switch is on, the tabs stay hidden, because only switchView makes
        // address_book_tabs visible.
        if (AccountManager.getInstance().getPublicSwitch()) {
            switchView();
        } else {
            getIBaseActivity().showAlertDialog(getString(R.string.screens_open_public_hint), v -> {
                getIBaseActivity().dismissAlertDialog();
                presenter.openPrivatePrivacySwitch("publicSwitch");
            });
        }
    }

    /**
     * Without a purpose a tap opens the profile; in picker mode it toggles the user in
     * UserManager's selection, which relies on that list's contains and remove matching this User.
     */
    private void onUserClick(User user) {
        if (purpose == null) {
            AkeyChatUtils.startUserInfoActivity(this, user.getName());
            return;
        }
        if (forbidden.contains(user.getName())) return;
        if (UserManager.getInstance().getSelectedUserList().contains(user)) {
            UserManager.getInstance().removeSelectedUser(user);
        } else {
            UserManager.getInstance().addSelectedUserIntoList(user);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The keyword is trimmed and may be empty; switchView's first call queries with whatever the
     * box holds. A null result becomes an empty AddressBookInfo, so onNext still clears the list.
     */
    private void queryUsers() {
        String keyword = searchEdit.getText().toString().trim();
        Observable.fromCallable(() -> {
            AddressBookInfo info = UserManager.getInstance().queryPublicUser(keyword, 0, PAGE, false, null);
            return info == null ? new AddressBookInfo() : info;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<AddressBookInfo>() {
            @Override
            public void onNext(AddressBookInfo info) {
                users.clear();
                if (info.mUsers != null) users.addAll(info.mUsers);
                mTotalUsers = info.mTotalCount;
                adapter.notifyDataSetChanged();
                // The title is redrawn for the tab in front, so a query finishing while tab 1
                // shows keeps the group count in the title.
                setTitleByCurentFragment(mCurrentIndex);
            }
        });
    }

    /**
     * The first selectTab(1) creates the fragment and commits it into address_book_groups. Later
     * calls find groupFragment set and only toggle visibility, so the fragment keeps its state.
     */
    private void selectTab(int index) {
        mCurrentIndex = index;
        findViewById(R.id.address_book_users).setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.address_book_groups).setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        if (index == 1 && groupFragment == null) {
            groupFragment = new PublicGroupFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.address_book_groups, groupFragment).commit();
        }
        setTitleByCurentFragment(index);
    }

    /** The title shows how many users (tab 0) or groups (tab 1) the address book holds. */
    public void setTitleByCurentFragment(int index) {
        // For example, index 1 with mTotalGroups 12 formats the string with 12; any other index
        // uses mTotalUsers.
        titleText.setText(getString(R.string.screens_address_book_count, index == 1 ? mTotalGroups : mTotalUsers));
    }

    /**
     * Only stores the count; the title changes once setTitleByCurentFragment runs again.
     */
    public void setmTotalGroups(long totalGroups) {
        mTotalGroups = totalGroups;
    }

    public int getmCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * The order matters: tabs shown, tab 0 selected (title from the current totals), then the
     * query that refreshes the user count.
     */
    @Override
    public void switchView() {
        findViewById(R.id.address_book_tabs).setVisibility(View.VISIBLE);
        selectTab(0);
        queryUsers();
    }

    @Override
    public void dimissHintDialog() {
        getIBaseActivity().dismissAlertDialog();
    }

    @Override
    public void showToastMessage(String msg) {
        getIBaseActivity().showToast(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presenter is released after the activity's own teardown.
        if (presenter != null) presenter.destroy();
    }
}
