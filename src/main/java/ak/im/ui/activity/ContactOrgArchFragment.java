/*
 * Shows the user's chat groups and organization contacts in one expandable list with three
 * sections in a fixed order: groups the user owns (0), groups the user joined (1) and the contact
 * tree (2). onCreateView builds the views and calls loadContactsData, which splits the groups by
 * owner on the io thread and creates the adapter on the main thread. Later group reloads fill the
 * shared createdGroups/joinedGroups lists under a lock and post a RefreshContactEvent of type 1,
 * while contact changes post type 0. refreshContact applies a typed update to the sections. A
 * scroll listener keeps a pinned section header over the list, and a broadcast receiver is
 * registered while the fragment is resumed.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.module.Notice;
import ak.im.module.OrgNode;
import ak.im.module.OrganizationBean;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.ui.view.OrgArchRootAdapter;
import ak.im.ui.view.TestView;
import ak.im.ui.view.Section;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.GroupComparator;
import im.utils.EventBusUtils;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.baoyz.widget.PullRefreshLayout;

import flavor.FlavorUtils;

import app.event.UserUpdateEvent;
import event.FriendSyncFinishEvent;
import app.event.FriendAddedEvent;
import app.event.GroupInfoChangedEvent;
import event.RefreshContactEvent;
import event.ContactRefreshEvent;
import app.event.GroupRefreshEvent;
import app.event.ComposedGroupAvatarEvent;
import app.event.UserRemovedEvent;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.ids.ColorRes;
import app.ids.ViewIds;
import app.ids.ActionRes;
import app.ids.LayoutRes;
import res.StringRes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import listener.NoDoubleClickListener;

import app.rx.RxObserver;

/**
 * Every section update needs a non-null adapter, which exists only after the first
 * loadContactsData result reaches the main thread, so each event handler returns early before
 * that.
 */
public class ContactOrgArchFragment extends BaseFragment {
    /**
     * Pulling down starts refreshOrganizationFromServer, and the spinner is stopped on both
     * success and error.
     */
    private PullRefreshLayout refreshLayout;
    /**
     * Created in onCreateView, so partitionGroups and loadJoinedGroups must only run after the
     * view exists, or they sort with a null comparator.
     */
    private GroupComparator groupComparator;

    /**
     * Taken from the host activity in onCreate. The host must implement BaseActivityProvider or
     * the cast throws.
     */
    private IBaseActivity baseActivityHelper;

    private Context activityContext;
    /**
     * The long-click action dialog, kept in a field so onPause can dismiss it if it is still
     * showing.
     */
    private AKeyDialog dialog;

    /**
     * Passed to updateStickyHeader as an ExpandableListView, and receives the group click listener
     * and the header view.
     */
    private TestView contactsList = null;
    /**
     * List header holding the search, address book, channel and bot rows. addHeaderView makes it
     * flat position 0.
     */
    private View headerView = null;
    private View rootView;
    /**
     * Sign-up indicator. refreshContact shows it once, and openSearch hides it again.
     */
    private ImageView newContacterImage = null;

    private OrgArchRootAdapter adapter;

    /**
     * Main-thread copy of joinedGroups handed to joinedSection, so the adapter never walks a list
     * the io thread is refilling.
     */
    private List<Group> joinedGroupItems = new ArrayList<>();

    /**
     * Main-thread copy of createdGroups handed to createdSection, for the same reason as
     * joinedGroupItems.
     */
    private List<Group> createdGroupItems = new ArrayList<>();

    /**
     * Written by loadJoinedGroups on the io thread and read by refreshContact on the main thread,
     * always inside synchronized(this). It stays null until the first group reload.
     */
    private List<Group> joinedGroups;
    private List<Group> createdGroups;

    /**
     * Index order is created, joined, contacts. notifyDataChangedByChild(2, ...) and the pinned
     * header's sections.get(groupPosition) both depend on this order.
     */
    List<Section> sections = new ArrayList<>();

    Section<Group> createdSection = new Section<>();
    Section<Group> joinedSection = new Section<>();
    Section contactsSection = new Section<>();
    /**
     * refreshContacts posts nothing while this is false. It becomes true in onCreateView and false
     * in onDestroy.
     */
    private boolean visible = false;
    /**
     * Non-null exactly while the receiver is registered, which lets registerReceiver skip a second
     * registration and onPause unregister only once.
     */
    private ContactReceiver receiver = null;
    /**
     * Overlay pinned at the top of the list that shows the title of the section currently scrolled
     * under it.
     */
    private LinearLayout topGroupLayout;
    /**
     * Its tag holds the Integer index of the section whose title it shows, so
     * handleUserDeleteEvent can reload that title.
     */
    private TextView groupCategoryText;
    /**
     * Section index the pinned header currently represents. -1 means none, and the overlay offset
     * is then left alone.
     */
    private int currentGroupPosition = -1;
    /**
     * Height of the last measured top group row. While it is 0, updateStickyHeader stops before
     * changing title or offset.
     */
    private int groupHeaderHeight;
    /**
     * Base title without the count. It is set in loadContactsData before the adapter exists, so
     * refreshContact always sees the real string.
     */
    private String joinedGroupsTitle = "";
    private String createdGroupsTitle = "";

    /**
     * Only the latest group load may deliver, so refreshGroups disposes the previous observer
     * before subscribing a new one.
     */
    private RxObserver groupSubscriber;

    /**
     * Safe to call from both onCreateView and onResume, because the null check prevents a second
     * registration.
     */
    private void registerReceiver() {
        if (receiver == null) {
            receiver = new ContactReceiver();
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(ActionRes.ACTION_DELETE_USER);
            iFilter.addAction(ActionRes.ACTION_PRESENCE_CHANGED);
            iFilter.addAction(ActionRes.ACTION_SUBSCRIBE_USER);
            iFilter.addAction(ActionRes.ACTION_CONTACT_UPDATE);
            iFilter.addAction(ActionRes.ACTION_AKEY_STATUS_UPDATE);
            // Registers on the activity context, so onPause must unregister on the same context.
            activityContext.registerReceiver(receiver, iFilter);
        }
    }

    /**
     * Reads the group list on the calling thread, partitions and sorts it on the io thread, then
     * on the main thread rebuilds the three sections and replaces the adapter and list listeners.
     */
    private void loadContactsData() {
        ArrayList<Group> groups = GroupManager.getInstance().getAllGroup();
        Observable.just("join")
                .map(value -> {
                    return partitionGroups(groups, value);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<GroupData>() {
                    @Override
                    public void onNext(GroupData groupData) {
                        // Clears the list first, so rebuilding appends exactly three sections and
                        // never duplicates them.
                        sections.clear();
                        // Stored in a field because refreshContact later rebuilds the title from
                        // this base plus a new count.
                        joinedGroupsTitle =
                                getResources().getString(StringRes.contacts_groups_in);
                        joinedSection.setTitle(joinedGroupsTitle
                                + " (" + groupData.joinedGroups.size() + ")");
                        joinedSection.setItems(groupData.joinedGroups);
                        createdGroupsTitle =
                                getResources().getString(StringRes.contacts_groups_own);
                        createdSection.setTitle(createdGroupsTitle + " (" + groupData.ownedGroups.size() + ")");
                        createdSection.setItems(groupData.ownedGroups);
                        contactsSection.setTitle(getResources().getString(StringRes.contacts_linkman) + " ("
                                + UserManager.getInstance().getContactCount()
                                + AppConfigManager.getInstance().showContacrsUi() + ")");
                        contactsSection.setItems(UserManager.getInstance().getAllOrgList());
                        // The add order fixes the section indices: created is 0, joined is 1 and
                        // contacts is 2.
                        sections.add(createdSection);
                        sections.add(joinedSection);
                        sections.add(contactsSection);
                        // A fresh adapter each time, so the click listeners below are attached
                        // again after setAdapter.
                        adapter = new OrgArchRootAdapter(activityContext);
                        adapter.setData(sections);
                        // Captured for the click listener. With three sections it is 3.
                        final int count = sections.size();
                        contactsList.setAdapter(adapter);
                        // Accordion mode only when a group section holds more than 50 groups. For
                        // example, with 60 joined groups, tapping the contacts section (index 2)
                        // toggles it and collapses sections 0 and 1.
                        if (createdSection.items.size() > 50 || joinedSection.items.size() > 50) {
                            contactsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                @Override
                                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                                            long id) {
                                    if (contactsList.isGroupExpanded(groupPosition)) {
                                        contactsList.collapseGroup(groupPosition);
                                    } else {
                                        contactsList.expandGroup(groupPosition);
                                    }
                                    for (int i = 0; i < count; i++) {
                                        if (i != groupPosition) {
                                            contactsList.collapseGroup(i);
                                        }
                                    }
                                    // Returning true consumes the click, so the list's own
                                    // expand/collapse does not toggle the section back.
                                    return true;
                                }
                            });
                        }
                        adapter.setOnClickListener(itemClickListener);
                        adapter.setOnLongClickListener(itemLongClickListener);
                        // The pinned header is recomputed only during an active scroll.
                        // Layout-driven onScroll calls while idle only hide the overlay when the
                        // header view is at the top.
                        contactsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                            boolean scrolling = false;

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                ExpandableListView listView = (ExpandableListView) view;
                                // Flat position of the row under the top-left pixel, or -1 if
                                // there is none. Position 0 is the header view added in
                                // onCreateView.
                                int position = view.pointToPosition(0, 0);
                                if (!scrolling) {
                                    if (position == 0) {
                                        topGroupLayout.setVisibility(View.GONE);
                                    }
                                    return;
                                }
                                updateStickyHeader(listView, position);
                            }

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                // Any state other than SCROLL_STATE_IDLE (touch scroll or fling)
                                // counts as scrolling.
                                scrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                            }
                        });
                    }
                });
    }

    /**
     * A group counts as owned only when its owner equals the current username exactly, so a null
     * owner lands in joined. For example, with user "alice" and owners alice, bob and null, owned
     * gets 1 group and joined gets 2. Each list is then sorted with groupComparator.
     */
    private GroupData partitionGroups(ArrayList<Group> groups, String keyword) throws Exception {
        GroupData groupData = new GroupData();
        String currentUser = AppConfigManager.getInstance().getUsername();
        groupData.joinedGroups = new ArrayList<>();
        groupData.ownedGroups = new ArrayList<>();
        for (Group group : groups) {
            if (currentUser.equals(group.getOwner())) {
                groupData.ownedGroups.add(group);
            } else {
                groupData.joinedGroups.add(group);
            }
        }
        Collections.sort(groupData.joinedGroups, groupComparator);
        Collections.sort(groupData.ownedGroups, groupComparator);
        return groupData;
    }

    /**
     * Attached to the adapter in loadContactsData, so each contact or group row opens its detail
     * screen.
     */
    private View.OnClickListener itemClickListener = v -> openContactDetail(v);

    /**
     * The clicked row's name view carries the model object as its tag: a User opens the own
     * profile or another user's info screen, and a Group opens its group chat. Any other tag does
     * nothing.
     */
    private void openContactDetail(View v) {
        // Rows use either contact_name_txt or name for the tagged view, so both ids are tried in
        // that order.
        View tag = v.findViewById(ViewIds.contact_name_txt);
        if (null == tag) {
            tag = v.findViewById(ViewIds.name);
        }
        Object entry = tag.getTag();
        if (entry instanceof User) {
            User user = (User) entry;
            Intent intent = new Intent();
            // The logged-in user's own entry goes to ProfileActivity, which gets no extra. Anyone
            // else goes to UserInfoActivity with the JID under "aim_user".
            if (UserManager.getInstance().isUserMebyJID(user.getJID())) {
                intent.setClass(activityContext, ProfileActivity.class);
            } else {
                intent.setClass(activityContext, UserInfoActivity.class);
                intent.putExtra("aim_user", user.getJID());
            }
            activityContext.startActivity(intent);
        } else if (entry instanceof Group) {
            Group group = (Group) entry;
            Intent intent = new Intent();
            intent.setClass(activityContext, GroupChatActivity.class);
            intent.putExtra("message.prop.chattype", "group");
            intent.putExtra("aim_group", group.getName());
            // CLEAR_TOP reuses an existing GroupChatActivity in the task instead of stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Passes the current security mode from AKeyManager so the chat screen starts in the
            // matching mode.
            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
            startActivity(intent);
        }
    }

    /**
     * Wraps EnterpriseManager.inflateOrganizationData and returns the same list, so it fits as an
     * Rx map step.
     */
    private static ArrayList<OrganizationBean> inflateOrganizationData(ArrayList<OrganizationBean> organizationBeans) throws Exception {
        EnterpriseManager.getInstance().inflateOrganizationData(organizationBeans, true);
        return organizationBeans;
    }

    /**
     * Pull-to-refresh path. It queries the organization on the io thread, inflates it, then on the
     * main thread stops the spinner and posts a contacts refresh.
     */
    private void refreshOrganizationFromServer() {
        EnterpriseManager.getInstance().queryOrganizationFromServer().map(obs ->
                inflateOrganizationData(obs))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<ArrayList<OrganizationBean>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(ArrayList<OrganizationBean> value) {
                        refreshLayout.setRefreshing(false);
                        refreshContacts("manual-refresh");
                    }
                });
    }

    /**
     * Hides the new-contact indicator before starting user search, since opening search counts as
     * seeing it.
     */
    private void openSearch(View v) {
        newContacterImage.setVisibility(View.GONE);
        String hint = getString(StringRes.search_hint);
        AkeyChatUtils.startSearchActivity(getActivity(), "user_search", true, hint);
    }

    private void openAddressBook(View v) {
        Intent intent = new Intent();
        intent.setClass(activityContext, AddressBookActivity.class);
        startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("ContactOrgArchFragment", "on attach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so baseActivityHelper is ready for the long-click dialogs.
        baseActivityHelper = ((BaseActivityProvider) getActivity()).getIBaseActivity();
        Log.i("ContactOrgArchFragment", "on create");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ContactOrgArchFragment", "ContactsFragment onCreateView");
        // Every activityContext use in this class depends on this assignment.
        activityContext = getActivity();
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view.
        rootView = inflater.inflate(LayoutRes.org_ach_contacts, container, false);
        refreshLayout = rootView.findViewById(ViewIds.pullRefreshLayout);
        refreshLayout.setRefreshStyle(4);
        refreshLayout.setOnRefreshListener(() -> refreshOrganizationFromServer());
        groupComparator = new GroupComparator();
        contactsList = rootView.findViewById(ViewIds.contacts_list);
        // Removes the default expand arrow, so section rows draw only the adapter's own views.
        contactsList.setGroupIndicator(null);
        contactsList.setDivider(getResources().getDrawable(ColorRes.transparent_absolute));
        groupCategoryText = rootView.findViewById(ViewIds.group_category_name);
        topGroupLayout = rootView.findViewById(ViewIds.topGroup);
        // Inflated with no parent, so the list supplies the layout params when the view is added
        // as a header.
        headerView = LayoutInflater.from(activityContext).inflate(LayoutRes.contacts_header, null);
        newContacterImage = headerView.findViewById(ViewIds.user_new_contacter_img);
        refreshHead();
        headerView.findViewById(ViewIds.add_user_layout).setOnClickListener(v -> openSearch(v));
        // The address book row is hidden for one build flavor or when configuration turns it off.
        // Its click listener below is still attached.
        if (FlavorUtils.isFlavor("teleme") || !AppConfigManager.getInstance().isShowAddress()) {
            headerView.findViewById(ViewIds.address_book_tv).setVisibility(View.GONE);
        }
        headerView.findViewById(ViewIds.address_book_tv).setOnClickListener(v -> openAddressBook(v));
        // isSelectable is false, so the header row cannot be selected as a list item. It occupies
        // flat position 0, which updateStickyHeader and the scroll listener treat as the top.
        contactsList.addHeaderView(headerView, null, false);
        loadContactsData();
        // Set before refreshContacts, which otherwise returns without posting.
        visible = true;
        registerReceiver();
        // Requests an initial contact refresh and group reload right after the adapter load is
        // started.
        refreshContacts("onResume");
        refreshGroups("onResume");
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.i("ContactOrgArchFragment", "on destroy");
        super.onDestroy();
        // Stops refreshContacts from posting updates once the fragment is being destroyed.
        visible = false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("ContactOrgArchFragment", "on destroy view");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i("ContactOrgArchFragment", "on detach");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters and clears receiver, so onResume registers a new instance.
        if (receiver != null) {
            activityContext.unregisterReceiver(receiver);
        }
        receiver = null;
        // Dismisses the long-click dialog so it does not outlive the paused screen.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first creation onCreateView has already registered, so this call is skipped there.
        // After a pause it re-registers.
        registerReceiver();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Maps each broadcast action to a contact refresh. Presence changes refresh only once
     * MessageManager reports it is initialized.
     */
    private class ContactReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action is only skipped for logging. Every equals check below is then false
            // and nothing happens.
            if (action != null) {
                Log.i("ContactOrgArchFragment", "action:" + action);
            }
            if (ActionRes.ACTION_AKEY_STATUS_UPDATE.equals(action)) {
                refreshContacts("AKEY_STATUS_UPDATE");
            } else if (ActionRes.ACTION_DELETE_USER.equals(action)) {
                String user_jid = intent.getStringExtra("aim_user");
                onUserDeleted(user_jid);
            } else if (ActionRes.ACTION_PRESENCE_CHANGED.equals(action)) {
                if (MessageManager.getInstance().isInit()) {
                    onPresenceChanged();
                }
            } else if (ActionRes.ACTION_SUBSCRIBE_USER.equals(action)) {
                Notice noty = intent.getParcelableExtra("aim_notify");
                onSubscribeUser(noty);
            }
        }
    }

    /**
     * Runs on the io thread. The full list is sorted once before splitting, so both lists keep
     * comparator order. Ownership here uses the same exact username match as partitionGroups.
     */
    private void loadJoinedGroups(ObservableEmitter<List<Group>> result) throws Exception {
        ArrayList<Group> groups = GroupManager.getInstance().getAllGroup();

        Collections.sort(groups, groupComparator);
        String currentUser = AppConfigManager.getInstance().getUsername();
        // This lock is shared with refreshContact's copy step, so the main thread never sees a
        // half-filled list.
        synchronized (this) {
            if (createdGroups == null) {
                createdGroups = new ArrayList<>();
            }
            if (joinedGroups == null) {
                joinedGroups = new ArrayList<>();
            }
            // The same list objects are reused and refilled, so their contents change in place on
            // every reload.
            createdGroups.clear();
            joinedGroups.clear();
            for (Group g : groups) {
                if (currentUser.equals(g.getOwner())) {
                    createdGroups.add(g);
                } else {
                    joinedGroups.add(g);
                }
            }
        }
        // Emits the shared joinedGroups list itself. The created list reaches the UI only through
        // the createdGroups field.
        result.onNext(joinedGroups);
        result.onComplete();
    }

    private void openBotList(View v) {
        AkeyChatUtils.startBotListActivity(getActivity());
    }

    private void openChannelList(View v) {
        AkeyChatUtils.startChannelListActivity(getActivity());
    }

    /**
     * Result holder from partitionGroups, which fills both lists before it is emitted.
     */
    private static class GroupData {
        List<Group> joinedGroups;
        List<Group> ownedGroups;
    }

    /**
     * Tapping the pinned header collapses the section it names and hides the overlay.
     */
    private void collapseTopGroup(final ExpandableListView listView, View v) {
        listView.collapseGroup(currentGroupPosition);
        topGroupLayout.setVisibility(View.GONE);
    }

    private void scrollToTop() {
        contactsList.smoothScrollToPosition(0);
    }

    /**
     * Disposes any running load, then loads and splits groups on the io thread. On the main thread
     * it posts RefreshContactEvent(1) so the group sections are refreshed. Errors are only logged.
     */
    private void refreshGroups(String comeFrom) {
        Log.i("ContactOrgArchFragment", "start prepare contacts group date,come:" + comeFrom);
        if (null != groupSubscriber && !groupSubscriber.isDisposed()) {
            Log.i("ContactOrgArchFragment", "subscriber exited,so un subscribe:" + comeFrom);
            groupSubscriber.dispose();
        } else {
            Log.i("ContactOrgArchFragment", "go to subscribe:" + comeFrom);
        }
        groupSubscriber = new RxObserver<List<Group>>() {
            @Override
            public void onComplete() {
                Log.i("ContactOrgArchFragment", "load session complete");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.w("ContactOrgArchFragment", "load-session-error");
            }

            @Override
            public void onNext(List<Group> value) {
                Log.i("ContactOrgArchFragment", "groups get over");
                if (value != null) {
                    Log.i("ContactOrgArchFragment", "group size:" + value.size());
                } else {
                    Log.w("ContactOrgArchFragment", "group size is 0");
                }
                EventBusUtils.sendEvent(new RefreshContactEvent(1));
            }

        };
        // subscribeOn places loadJoinedGroups on the io thread wherever it appears in the chain,
        // and observeOn moves the callbacks to the main thread.
        Observable
                .create((ObservableEmitter<List<Group>> result) -> {
                    loadJoinedGroups(result);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe((RxObserver<List<Group>>) groupSubscriber);
    }

    /**
     * Posts RefreshContactEvent(0) to request a contacts-section update, unless the fragment is
     * not marked visible.
     */
    private void refreshContacts(String come) {
        Log.i("ContactOrgArchFragment", "start prepare contacts data,come:" + come);
        Log.i("ContactOrgArchFragment", "run in thread:" + Thread.currentThread().getName());
        if (!visible) {
            return;
        }
        EventBusUtils.sendEvent(new RefreshContactEvent(0));
    }

    /**
     * Every receiver callback below ignores its argument and just requests a contacts refresh
     * tagged with its source.
     */
    protected void onPresenceChanged() {
        refreshContacts("changePresenceReceive");
    }

    protected void onUserDeleted(String user_jid) {
        refreshContacts("deleteUserReceive");

    }

    protected void onSubscribeUser(Notice noty) {
        refreshContacts("subscripUserReceive");

    }


    /**
     * Replaces the children of the contacts section (index 2) with a fresh org list. It is ignored
     * for a null user or before the adapter exists.
     */
    @SuppressLint("CheckResult")
    public void handleUserInfoChangedEvent(UserUpdateEvent event) {
        if (event.user == null) {
            Log.w("ContactOrgArchFragment", "user is null");
            return;
        }
        if (adapter == null) {
            Log.w("ContactOrgArchFragment", "adapter is null do not handle user info changed event");
            return;
        }
        Log.d("ContactOrgArchFragment", "handleUserInfoChangedEvent");
        ArrayList<OrgNode> orgNodes = UserManager.getInstance().getAllOrgList();
        if (null != orgNodes) {
            adapter.notifyDataChangedByChild(2, orgNodes);
        }
    }

    /**
     * Rebuilds the contacts title with the new count, notifies the adapter, and reloads section 2.
     * If the pinned header is showing, it reloads its text from the section index in its tag, so a
     * pinned contacts header shows the new count.
     */
    @SuppressLint("CheckResult")
    public void handleUserDeleteEvent(UserRemovedEvent event) {
        if (adapter == null) {
            Log.w("ContactOrgArchFragment", "adpter is null do not handle user delete event");
            return;
        }
        final int contactSizeDel = UserManager.getInstance().getContactCount();
        contactsSection.setTitle(getResources().getString(StringRes.contacts_linkman) + " ("
                + contactSizeDel + AppConfigManager.getInstance().showContacrsUi() + ")");
        adapter.notifyDataSetChanged(0);
        ArrayList<OrgNode> orgNodes = UserManager.getInstance().getAllOrgList();
        if (null != orgNodes) {
            adapter.notifyDataChangedByChild(2, orgNodes);
            if (groupCategoryText.getVisibility() == View.VISIBLE) {
                Object tag = groupCategoryText.getTag();
                if (tag instanceof Integer) {
                    groupCategoryText.setText(sections.get((Integer) tag).getTitle());
                }
            }
        }
    }

    /**
     * Group changes reuse the full reload in refreshGroups.
     */
    public void handleGroupRefreshEvent(GroupRefreshEvent event) {
        refreshGroups("Refresh groups list");
    }

    /**
     * A finished friend sync triggers a contacts refresh.
     */
    public void handleFriendSyncFinishEvent(FriendSyncFinishEvent event) {
        refreshContacts("friends-list-sync-over");
    }


    /**
     * Forwards the group from the event to the adapter so its composed avatar is redrawn.
     */
    public void handleComposedGroupAvatarEvent(ComposedGroupAvatarEvent event) {
        if (adapter == null) {
            Log.w("ContactOrgArchFragment", "adapter is null do not handle compose group avatarUrl event");
            return;
        }
        adapter.notifyGroupAvatarChanged(event.getG());
    }

    /**
     * Any non-null group change refreshes both group sections (0 and 1), passing null for new
     * items.
     */
    public void handleGroupInfoChanged(GroupInfoChangedEvent event) {
        if (this.adapter == null) {
            Log.w("ContactOrgArchFragment", "adapter is null do not handle group info changed event");
            return;
        }
        if (event.group != null) {
            adapter.notifyDataChangedByChild(0, null);
            adapter.notifyDataChangedByChild(1, null);
        }
    }

    /**
     * Reloads section 2 and the contacts title after a friend is added. The title only changes
     * when an org list is available.
     */
    @SuppressLint("CheckResult")
    public void handleAddUserEvent(FriendAddedEvent event) {
        if (adapter == null) {
            Log.w("ContactOrgArchFragment", "adapter is null do not handle add user event");
            return;
        }
        if (event.user != null) {
            final int contactSize = UserManager.getInstance().getContactCount();
            ArrayList<OrgNode> orgNodes = UserManager.getInstance().getAllOrgList();
            if (null != orgNodes) {
                adapter.notifyDataChangedByChild(2, orgNodes);
                contactsSection.setTitle(getString(StringRes.contacts_linkman) + " (" + contactSize + AppConfigManager.getInstance().showContacrsUi() + ")");
                adapter.notifyDataSetChanged(0);
            }
        }

    }

    /**
     * Recomputes the pinned header without waiting for scrolling, and is used after data refreshes
     * change the rows.
     */
    private void updateTopGroupHeader() {
        int position = contactsList.pointToPosition(0, 0);
        if (position == 0) {
            topGroupLayout.setVisibility(View.GONE);
        }
        updateStickyHeader(contactsList, position);
    }

    /**
     * Converts the top flat row to a section and child position and shows the overlay for it. When
     * the next section's header reaches the overlay, a negative top margin slides the overlay up.
     * For example, with a 48 px header and the next header's top at 30, topMargin becomes -(48 -
     * 30) = -18. If the row at y = 48 is still in the same section, delta stays 48 and the margin
     * is 0.
     */
    private void updateStickyHeader(final ExpandableListView listView, int position) {
        if (position == -1)
            return;
        long packedPosition = listView.getExpandableListPosition(position);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        // An INVALID_POSITION child means the top row is a section header, or the list header, so
        // its height is measured here.
        if (childPosition == AdapterView.INVALID_POSITION) {
            View groupView = listView.getChildAt(position - listView.getFirstVisiblePosition());
            groupHeaderHeight = groupView.getHeight();
            if (groupPosition == AdapterView.INVALID_POSITION)
                topGroupLayout.setVisibility(View.GONE);
            else
                topGroupLayout.setVisibility(View.VISIBLE);
        } else {
            topGroupLayout.setVisibility(View.VISIBLE);
        }
        if (groupHeaderHeight == 0)
            return;
        // Title, tag and click listener are replaced only when the top section changes, not on
        // every scroll frame.
        if (groupPosition != currentGroupPosition) {
            currentGroupPosition = groupPosition;
            if (groupPosition > -1) {
                groupCategoryText.setText(sections.get(groupPosition).getTitle());
                groupCategoryText.setTag(groupPosition);
            }
            topGroupLayout.setOnClickListener(v -> collapseTopGroup(listView, v));
        }
        if (currentGroupPosition == -1)
            return;
        int delta = groupHeaderHeight;
        // The row at y = header height is the one the overlay's bottom edge covers.
        int nextSectionPosition = listView.pointToPosition(0, delta);
        if (nextSectionPosition == -1)
            return;
        // Only a row from another section pushes the overlay, using that row's top as the
        // remaining visible height.
        if (ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(nextSectionPosition))
                != currentGroupPosition) {
            View child = listView.getChildAt(nextSectionPosition - listView.getFirstVisiblePosition());
            delta = child.getTop();
        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topGroupLayout.getLayoutParams();
        layoutParams.topMargin = -(groupHeaderHeight - delta);
        topGroupLayout.setLayoutParams(layoutParams);
    }

    /**
     * Long-pressing a contact opens a dialog to delete the friend or remotely destroy messages.
     * Rows without contact_name_txt, group rows and the assistant account are consumed without a
     * dialog.
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            View groupNameView = v.findViewById(ViewIds.contact_name_txt);
            Log.i("ContactOrgArchFragment", "long click event");
            if (null == groupNameView) {
                Log.w("ContactOrgArchFragment", "illegal ignore");
                return true;
            }
            final Object targetType = groupNameView.getTag();
            if (targetType instanceof Group) {
                Log.i("ContactOrgArchFragment", "group long click");
                return true;
            }
            // Every tag type other than Group is treated as a User from here on.
            final User user = (User) targetType;
            if (AkeyChatUtils.isAKeyAssistant(user.getJID())) {
                Log.i("ContactOrgArchFragment", "customer long click");
                return true;
            }
            View longDeleteView = LayoutInflater.from(activityContext).inflate(LayoutRes.contactor_delview, null);
            final Button deleteFriendBtn = longDeleteView.findViewById(ViewIds.del_btn);
            deleteFriendBtn.setText(getResources().getString(StringRes.delete_user));
            final Button remoteDestoryBtn = longDeleteView.findViewById(ViewIds.del_session_all_msg_btn);
            remoteDestoryBtn.setText(getResources().getString(StringRes.remote_destory));
            dialog = new AKeyDialog(activityContext);
            // The dialog is shown before its buttons get listeners and role-based visibility,
            // which are set on the same main-thread turn.
            dialog.setView(longDeleteView).setViewWidth(236).setCanceledOnTouchOutside(true).show();
            deleteFriendBtn.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // Deletion goes through AkeyChatUtils with the host's helper, then the dialog
                    // closes.
                    AkeyChatUtils.deleteOneFriend(user, ((BaseActivityProvider) getActivity()).getIBaseActivity());
                    dialog.dismiss();
                }
            });
            remoteDestoryBtn.setOnClickListener(clicked -> remoteDestroyFriend(user, clicked));
            // Button visibility follows the current user's role permissions. With no role found,
            // both buttons keep their inflated visibility.
            Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
            if (role != null) {
                if (role.isAllow_delete_friend())
                    deleteFriendBtn.setVisibility(View.VISIBLE);
                else deleteFriendBtn.setVisibility(View.GONE);
                if (role.isAllow_remote_destroy())
                    remoteDestoryBtn.setVisibility(View.VISIBLE);
                else remoteDestoryBtn.setVisibility(View.GONE);
            } else {
                Log.d("ContactOrgArchFragment", "the  role is null");
            }
            return true;
        }

        // Remote destroy needs a second confirmation. The action dialog closes and a tip alert
        // runs deleteFriend when confirmed.
        private void remoteDestroyFriend(final User user, View view) {
            baseActivityHelper.showTIPAlertDialog(getString(StringRes.dialog_group_destroy_alert), v -> deleteFriend(user, v));
            dialog.dismiss();
        }

        // Sends ACTION_REMOTE_DESTROY with the friend's JID under "delete_contact_msg_key", then
        // closes the confirmation alert.
        private void deleteFriend(final User user, View view) {
            Intent remoteDestoryIntent = new Intent(ActionRes.ACTION_REMOTE_DESTROY);
            remoteDestoryIntent.putExtra("delete_contact_msg_key", user.getJID());
            activityContext.sendBroadcast(remoteDestoryIntent);
            baseActivityHelper.dismissAlertDialog();
        }
    };

    /**
     * Type 1 copies the group lists into the sections, and type 0 updates the contacts title and items. Both
     * then refresh that adapter section and recompute the pinned header.
     */
    public void refreshContact(ContactRefreshEvent event) {
        Log.i("ContactOrgArchFragment", "receive one event in thread should be main,it is:" + Thread.currentThread().getName() + ",type:" + event.getType());
        if (adapter == null) {
            Log.w("ContactOrgArchFragment", "adapter is null do not continue");
            return;
        }
        // The sign-up indicator is shown at most once per fragment instance because of
        // signUpHintShown. When not signing up, it is always hidden.
        if (AppConfigManager.getInstance().isSignUp()) {
            if (!signUpHintShown) {
                signUpHintShown = true;
                newContacterImage.setVisibility(View.VISIBLE);
            }
        } else
            newContacterImage.setVisibility(View.GONE);
        int contactSize = 0;
        if (1 == event.getType()) {
            // Copies under the same lock loadJoinedGroups fills with, so the sections get a
            // consistent snapshot.
            synchronized (this) {
                joinedGroupItems.clear();
                if (joinedGroups != null)
                    joinedGroupItems.addAll(joinedGroups);
                createdGroupItems.clear();
                if (createdGroups != null)
                    createdGroupItems.addAll(createdGroups);
            }
            final int joinSize = joinedGroupItems.size() - createdGroupItems.size();
            Log.i("ContactOrgArchFragment", "join size:" + joinSize);
            joinedSection.setTitle(joinedGroupsTitle + getString(StringRes.left_bracket_number_right_bracket, joinSize));
            createdSection.setTitle(createdGroupsTitle + getString(StringRes.left_bracket_number_right_bracket,
                    createdGroupItems.size()));
            joinedSection.setTitle(joinedGroupsTitle + getString(StringRes.left_bracket_number_right_bracket, joinedGroupItems.size()));
            // The sections get the main-thread copies, never the shared lists being refilled on
            // the io thread.
            joinedSection.setItems(joinedGroupItems);
            createdSection.setItems(createdGroupItems);
        } else if (event.getType() == 0) {
            contactSize = UserManager.getInstance().getContactCount();
            Log.i("ContactOrgArchFragment", "contact size:" + contactSize);
            contactsSection.setTitle(getResources().getString(StringRes.contacts_linkman) + " (" + contactSize
                    + AppConfigManager.getInstance().showContacrsUi() + ")");
            contactsSection.setItems(UserManager.getInstance().getAllOrgList());
        }
        // For any other type the sections are left as they were, and only the adapter is notified
        // with that type.
        adapter.notifyDataSetChanged(event.getType());

        // Row counts and heights may have changed, so the pinned header's title and offset are
        // recomputed.
        updateTopGroupHeader();
    }


    /**
     * Shows the channel and bot entry rows only when configuration supports them, and attaches
     * their click handlers.
     */
    public void refreshHead() {
        View rlChannel = headerView.findViewById(ViewIds.rl_channel);
        if (!AppConfigManager.isSupportChannel())
            rlChannel.setVisibility(View.GONE);
        else {
            rlChannel.setVisibility(View.VISIBLE);
            rlChannel.setOnClickListener(v -> openChannelList(v));
        }

        View rlBot = headerView.findViewById(ViewIds.rl_bot);
        if (!AppConfigManager.isSupportBot())
            rlBot.setVisibility(View.GONE);
        else {
            rlBot.setVisibility(View.VISIBLE);
            rlBot.setOnClickListener(v -> openBotList(v));
        }
    }

    /**
     * Smooth-scrolls to the list top, then posts scrollToTop 100 ms later for a second smooth
     * scroll to position 0.
     */
    public void scrollToHead() {
        contactsList.smoothScrollToPosition(0);
        contactsList.postDelayed(() -> scrollToTop(), 100);
    }


    /**
     * Re-applies the address book row's visibility from configuration alone, without the flavor
     * check used in onCreateView.
     */
    public void showContactsView() {
        headerView.findViewById(ViewIds.address_book_tv).setVisibility(AppConfigManager.getInstance().isShowAddress() ? View.VISIBLE : View.GONE);
    }

    /**
     * Set once by refreshContact, so the sign-up indicator is not shown again after openSearch
     * hides it.
     */
    boolean signUpHintShown = false;

}
