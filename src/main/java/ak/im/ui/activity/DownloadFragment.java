/*
 * Lists web file downloads in one of two modes, chosen by setType before the view is built: 0
 * shows in-progress downloads, and 1 shows finished ones with long-press delete. onCreateView
 * builds the layout in code, loads records from DownloadFileManager on an io thread, and registers
 * this fragment as the manager's download view. After that the manager pushes new items, progress
 * and completion through the DownloadViewCallback methods. The recycler view and the empty text
 * view are swapped by visibility whenever the list becomes empty or non-empty. onDestroy
 * unregisters the view and asks the manager to clear unread status.
 */
package ak.im.ui.activity;

import ak.im.module.WebFileDownloadModel;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.ui.view.FileDownloadAdapter;
import ak.im.ui.view.RecyclerViewItemDecoration;
import im.utils.AkeyChatUtils;
import im.utils.ConvertUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import app.event.DownloadEvents;
import app.ids.DimenRes;
import app.ids.DrawableRes;
import app.ids.StringRes;
import app.view.DownloadViewCallback;
import app.rx.RxObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends BaseFragment implements DownloadViewCallback{

	private Activity hostActivity;

	private int downloadType;	//0、downloading  1、downloaded
	FileDownloadAdapter adapter;
	private RecyclerView recyclerView=null;
	private TextView emptyView;

	private IBaseActivity getIBaseActivity(){
		// Throws ClassCastException unless the host activity implements IBaseActivityHolder.
		return ((IBaseActivityHolder)hostActivity).getIBaseActivity();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void updateUnreadStatus() {
		// Runs on an io thread; on the main thread it logs the count the manager returned and
		// posts DownloadEvents' default clear event.
		DownloadFileManager.getInstance().clearUnreadStatusInWebDownloadRecord()
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<Integer>() {
					@Override
					public void onNext(Integer integer) {
						Log.i("DownloadFragment","update items count:"+integer);
						EventBusUtils.sendEvent(DownloadEvents.getDefaultClearEvent());
					}

				});
	}


	private void deleteRecord(WebFileDownloadModel data) {
		DownloadFileManager.getInstance().deleteADownloadRecord(data)
				.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<Boolean>() {
					@Override
					public void onNext(Boolean b) {
						// A null or false result leaves the list untouched.
						if(!Boolean.TRUE.equals(b))
							return;
						adapter.removeOneItem(data);
						// Removing the last row switches to the empty view.
						if(adapter.getItemCount()==0){
							emptyView.setVisibility(View.VISIBLE);
							recyclerView.setVisibility(View.GONE);
						}
					}
				});
	}

	private void onItemClick(View view){
		Object tag = view.getTag();
		if(tag instanceof WebFileDownloadModel){
			WebFileDownloadModel model = (WebFileDownloadModel)tag;
			// Only records with status 1, the value refreshDownloadState treats as complete, are
			// opened; taps on other rows are ignored.
			if(model.downloadStatus== 1){
				AkeyChatUtils.openFile(hostActivity,model.localPath);
			}
		}
	}

	private void onDeleteConfirmed(Object tag, View view){
		getIBaseActivity().dismissAlertDialog();
		deleteRecord((WebFileDownloadModel) tag);
	}

	private boolean onItemLongClick(View view){
		Object tag = view.getTag();
		if(tag instanceof WebFileDownloadModel){
			// The confirm callback dismisses the dialog first and then deletes the record tagged
			// on the pressed row.
			getIBaseActivity().showAlertDialog(getString(StringRes.delete_selected_file),
					v -> onDeleteConfirmed(tag,v));
		}
		// Returns true even when the tag is not a download record.
		return true;
	}

	private void loadRecords(Observable<List<WebFileDownloadModel>> observable){
		observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<List<WebFileDownloadModel>>() {
					@Override
					public void onNext(List<WebFileDownloadModel> webFileDownloadModels) {
						// An empty list shows the empty view and leaves the adapter's contents as
						// they were.
						if(webFileDownloadModels.size()>0){
							recyclerView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
							adapter.refreshList(webFileDownloadModels);
						}else{
							emptyView.setVisibility(View.VISIBLE);
							recyclerView.setVisibility(View.GONE);
						}

					}
				});

	}

	@Override
	public void addDownloadBean(WebFileDownloadModel bean) {
		// Callbacks can arrive before onCreateView has created the adapter; until then they are
		// dropped.
		if(adapter==null)
			return;
		adapter.addOneItem(bean);
	}

	/**
	 * Only the downloaded mode is cleared; in the downloading mode this call changes nothing.
	 */
	public void clearDownloadRecord(){
		if(downloadType==1){ //已下载状态
			if(adapter!=null) {
				adapter.refreshList(null);
			}
			recyclerView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		hostActivity = getActivity();
		LinearLayout layout = new LinearLayout(hostActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);

		recyclerView = new RecyclerView(hostActivity);
		recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.addView(recyclerView);
		emptyView = new TextView(hostActivity);
		Observable<List<WebFileDownloadModel>> observable;
		// downloadType must be set through setType before this point; left at its default of 0, it
		// selects the downloading list.
		if(downloadType==0) {	//downloading
			observable = DownloadFileManager.getInstance().loadDownloading();
			emptyView.setText(StringRes.nothing_downloading_content);
		}
		else {
			observable = DownloadFileManager.getInstance().loadDownload();
			emptyView.setText(StringRes.nothing_downloaded_content);
			// The downloaded mode clears unread status as soon as its view is built.
			updateUnreadStatus();
		}
		Drawable drawable = this.hostActivity.getResources().getDrawable(DrawableRes.ic_empty_download_content,null);
		// setCompoundDrawables draws nothing for a drawable without bounds, so its minimum size is
		// set first.
		drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
		emptyView.setCompoundDrawables(null,drawable,null,null);
		LinearLayout.LayoutParams emptyLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		emptyLayoutParams.gravity = Gravity.CENTER;
		emptyLayoutParams.topMargin = getResources().getDimensionPixelSize(DimenRes.empty_download_drawable_top_margin);
		emptyView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(DimenRes.empty_download_drawable_txt_padding));
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextColor(Color.parseColor("#999999"));
		emptyView.setLayoutParams(emptyLayoutParams);
		layout.addView(emptyView);
		loadRecords(observable);

		// From here the manager can call addDownloadBean, refreshDownloadState and
		// refreshDownloadProgress until onDestroy unregisters this view.
		DownloadFileManager.getInstance().registerDownloadView(this);

		Activity thisActivity = hostActivity;
		adapter = new FileDownloadAdapter(thisActivity,new ArrayList<>());
		adapter.setClick(this::onItemClick);
		if(downloadType==1)	//已下载有删除功能
			adapter.setLongClick(this::onItemLongClick);
		recyclerView.setLayoutManager(new LinearLayoutManager(thisActivity));
		RecyclerViewItemDecoration.Factory factory = RecyclerViewItemDecoration.Factory.defaultBuilder(thisActivity);
		// The divider starts 63dp from the left edge, converted to pixels for the current screen.
		factory.setMarginLeft(ConvertUtils.dip2px(63.0F));
		RecyclerViewItemDecoration itemDecoration  = new RecyclerViewItemDecoration(thisActivity,factory.build());
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.setAdapter(adapter);


		return layout;
	}


	public void setType(int type) {
		this.downloadType = type;
	}

	@Override
	public void refreshDownloadState(final WebFileDownloadModel bean) {
		// Only completion (status 1) is handled here; progress arrives through
		// refreshDownloadProgress instead.
		if(bean.downloadStatus!= 1)
			return;
		if(adapter==null)
			return;
		// On completion the downloading mode removes the row, showing the empty view if none
		// remain. The downloaded mode inserts it first in the list.
		if(downloadType==0) {	//下载页面
			adapter.removeOneItem(bean);
			if(adapter.getItemCount()==0) {
				recyclerView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		else {
			adapter.addOneItemInFront(bean);
			if(adapter.getItemCount()>0){
				recyclerView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadFileManager.getInstance().unregisterDownloadView(this);
		// Unread status is cleared again on destroy, in either mode.
		updateUnreadStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void refreshDownloadProgress(String uniqueId, int progress, long totalBytes, long startPos) {

		if(adapter==null)
			return;
		// uniqueId selects the row; the adapter applies the progress and byte counts to it.
		adapter.updateProgress(uniqueId, progress, totalBytes, startPos);
	}
}
