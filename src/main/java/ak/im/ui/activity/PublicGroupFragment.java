/*
 * Shows searchable public groups in a paged list driven by PublicGroupPresenter. The fragment
 * forwards search text, scroll-to-end and cancel actions to the presenter. The presenter calls
 * back through the PublicGroupView methods to show the progress dialog, fill the adapter, refresh
 * the list and set the footer text. Tapping a group opens its chat when the current user is
 * already a member, otherwise a preview screen. onDestroy disposes the search subscription and
 * destroys the presenter.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.ui.view.GroupListAdapter;
import ak.im.ui.view.ProgressDialog;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.ScreenUtils;
import app.ids.ColorRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;
import app.presenter.GroupPresenter;
import app.presenter.PublicGroupPresenter;
import app.view.PublicGroupView;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.jakewharton.rxbinding2.widget.RxTextView;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class PublicGroupFragment extends BaseFragment implements PublicGroupView{
	private Activity hostActivity;
	private View rootView;
	private ListView listView=null;
	private EditText searchEditText;
	private SparseArray<Group> tempGroups;
	private GroupListAdapter adapter;
	private Consumer searchObserver;
	private Disposable searchDisposable;
	private ProgressDialog progressDialog;

	private GroupPresenter presenter;

	private TextView loadingFooter;
	private Context hostContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		hostActivity = getActivity();
		hostContext = getActivity();
		rootView = inflater.inflate(LayoutRes.fragment_address_book, container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View rootView) {
		listView = (android.widget.ListView) rootView.findViewById(ViewIds.address_book_listview);
		searchEditText = (EditText)rootView.findViewById(ViewIds.search_enterprise_address_book);
		searchEditText.setHint(getString(StringRes.search_public_group_hint));

		searchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter triggers an immediate search when the trimmed text has at least two
				// characters. Returning false lets the key event continue to the edit text.
				if(event.getAction()==KeyEvent.ACTION_DOWN &&
						keyCode==KeyEvent.KEYCODE_ENTER){
					String value = searchEditText.getText().toString().trim();
					Log.w("PublicGroupFragment","search key:"+value);
					if(!TextUtils.isEmpty(value) && value.length()>=2){
						presenter.queryPublicGroup(value,false);
					}
				}
				return false;
			}
		});
		searchObserver = new Consumer<CharSequence>() {
			@Override
			public void accept(CharSequence charSequence){
				String key;
				if(charSequence!=null)
					key = charSequence.toString().trim();
				else
					key = null;
				// After the debounce, two or more characters search by that key and empty text
				// queries with null. A single character such as "a" sends no query at all.
				if(!TextUtils.isEmpty(key) && key.length()>=2){
					presenter.queryPublicGroup(key,false);
				}else if(TextUtils.isEmpty(key)) {
					presenter.queryPublicGroup(null,false);
				}
			}
		};

		// textChanges also emits the current text on subscribe. The debounce holds it for 200 ms
		// and observeOn delivers it on the main thread, by which time presenter has been assigned
		// at the end of this method.
		searchDisposable = RxTextView.textChanges(searchEditText)
				.debounce(200, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(searchObserver);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Once the footer is added it counts as the last position, so the next page is
					// requested when scrolling stops with the footer in view.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						//加载数据
						presenter.loadNextPage();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		presenter = new PublicGroupPresenter(this);

	}

	private void onGroupItemClick(AdapterView parent, View view, int position, long id) {
		Log.i("PublicGroupFragment","click this view");
		// The adapter stores the group under a tag key derived from GROUP_TAG's hash code, so the
		// same key must be used here.
		Object item = view.getTag(GroupListAdapter.GROUP_TAG.hashCode());
		if(item instanceof Group){
			Group targetGroup  = ((Group)item);
			tempGroups=new SparseArray<Group>(1);
			// A one-entry array keyed by the hash of the group's simple name is handed to
			// GroupManager before either screen is opened.
			tempGroups.put(targetGroup.getSimpleName().hashCode(), targetGroup);
			GroupManager.getInstance().setmTempGroups(tempGroups);
			String username =AccountManager.getInstance().getUsername();
			// Membership is checked by the group's name, while the preview screen receives its
			// simple name under "aim_group".
			if(GroupManager.getInstance().isMemberInGroupByName(username,targetGroup.getName())){
				AkeyChatUtils.startChatActivity(getActivity(),targetGroup.getName(),null, "group",null);
			}
			else{
			Intent detailIntent=new Intent();
			detailIntent.setClass(hostActivity, GroupPreviewActivity.class);
			detailIntent.putExtra("aim_group", targetGroup.getSimpleName());
			startActivity(detailIntent);
			}
		}
	}

	@Override
	public void showQueringDialog() {
		if(hostActivity==null)
			Log.w("PublicGroupFragment","host activity is null");
		else {
			// The dialog is created once; cancelling it tells the presenter to cancel the running
			// query.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(hostActivity);
				progressDialog.setOnCancelListener(dialogInterface -> onQueryCancel(dialogInterface));
				progressDialog.setTitle(getString(StringRes.querying_pls_wait));
			}
			if(getActivity()!=null)
				ScreenUtils.cancelAutoSize(getActivity());
			progressDialog.show();
		}
	}

	private void onQueryCancel(DialogInterface dialogInterface) {
		Log.i("PublicGroupFragment","cancel querying public group.");
		presenter.cancelQuery();
	}

	@Override
	public void dismissQueringDialog() {
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	@Override
	public void initAdapter(List<Group> user) {
		// The adapter is built from the first list only; later calls reuse it and ignore the list
		// argument.
		if(adapter==null){
			adapter = new GroupListAdapter(hostActivity,user);
		}
		if(listView.getAdapter()==null){
			listView.setAdapter(adapter);
		}


		// The item click listener is replaced on every call.
		listView.setOnItemClickListener((parent, view, position, id) -> {onGroupItemClick(parent,view,position,id);});
	}

	@Override
	public void notifyDataSetChanged() {
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		listView.setVisibility(View.VISIBLE);
		// The footer is inflated and added only once, as a non-selectable row, the first time data
		// is shown.
		if(listView.getFooterViewsCount()==0){
			if(loadingFooter ==null)
				loadingFooter = (TextView) LayoutInflater.from(hostActivity).inflate(LayoutRes.bottom_loading_txt,listView,false);
			listView.addFooterView(loadingFooter,null,false);

		}
	}

	@Override
	public void setLoadStatus(int loadStatus, String keyWords) {
		// Status 1 shows loading and 2 shows the group count. Status 3 shows a no-result message
		// that includes the keyword when there is one, and 4 shows the completed text on a white
		// background. Other values change nothing.
		if(loadStatus==1){
			if(loadingFooter !=null)
				loadingFooter.setText(getString(StringRes.loading));
		}else if(loadStatus==2){
			if(loadingFooter !=null) {
				// adapter.getCount() counts the groups loaded so far; the footer is not part of
				// it.
				loadingFooter.setText(String.format(getString(StringRes.total_x_groups), adapter.getCount()));
			}
		}else if(loadStatus==3){
			if(loadingFooter !=null) {
				if(TextUtils.isEmpty(keyWords))
					loadingFooter.setText(getString(StringRes.nothing_group1));
				else
					loadingFooter.setText(String.format(getString(StringRes.nothing_group2),keyWords));
			}
		}else if(loadStatus==4){
			loadingFooter.setText(StringRes.load_complete);
			loadingFooter.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), ColorRes.white));
		}
	}
	@Override
	public void setTotalUser(long totalUser) {
		AddressBookActivity activity = (AddressBookActivity)getActivity();
		if(activity!=null) {
			activity.setmTotalGroups(totalUser);
			// The activity title is refreshed only when its current index is 1.
			if (activity.getmCurrentIndex() == 1) {
				activity.setTitleByCurentFragment(1);
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The search subscription is disposed before the presenter is destroyed, so no pending
		// debounced text reaches it afterwards.
		if(searchDisposable!=null)
			searchDisposable.dispose();
		presenter.destroy();
		if(searchObserver!=null)
			searchObserver=null;
	}
}
