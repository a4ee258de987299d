/*
 * Receives download progress messages on a Handler and routes each one to the consumer that
 * matches how the handler was built. A message is acted on only when its DownloadInfo's unique id
 * equals this handler's tag. It then updates a row of AttachManageActivity directly, or calls a
 * DownloadListener, or else posts a DownloadEvent on the event bus and asks each registered
 * AttachListView's adapter to refresh the item. registerView and unregisterView maintain that view
 * list, and showFailedDialog shows an error text on the activity's UI thread.
 */
package ak.im.module;

import ak.im.callback.DownloadListener;

import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.AttachFileManageAdapter;
import ak.im.ui.view.MessageListAdapter;
import im.utils.EventBusUtils;
import im.utils.Log;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.event.DownloadEvent;

import app.view.AttachListView;

import app.ids.ColorRes;
import app.StringRes;

import java.util.ArrayList;

public class DownloadFileHandler extends Handler {
	private static final String TAG = "DownloadFileHandler";
	/**
	 * Unique id of the one download this handler reacts to; messages for other ids are ignored.
	 */
	String tag;

	private Activity mActivity;
	private DownloadListener listener = null;
	private ArrayList<AttachListView> mViews;

	public DownloadFileHandler(String tag, Activity activity) {
		this.tag = tag;
		mActivity = activity;
	}

	public DownloadFileHandler(String tag, Activity activity,
							   DownloadListener l) {
		this.tag = tag;
		mActivity = activity;
		listener = l;
	}

	/**
	 * No activity is kept here, so messages take the listener-less path: event bus plus view
	 * refresh.
	 */
	public DownloadFileHandler(String tag, AttachListView attachListView) {
		this.tag = tag;
		mViews = new ArrayList<>(3);
		mViews.add(attachListView);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		DownloadInfo downloadInfo = (DownloadInfo) msg.obj;
		Log.debug(TAG,"lwxdownload activity " + (mActivity==null?"null":mActivity.getLocalClassName()));
		if (downloadInfo != null) {
			if (tag.equals(downloadInfo.getUniID())) {
				// The activity branch wins even when a listener was supplied, so the listener and
				// the registered views are used only for other activities or none.
				if (mActivity instanceof AttachManageActivity) {
					AttachManageActivity attachManageActivity = (AttachManageActivity) mActivity;
					// Rows are looked up by the position stored in DownloadInfo, and a null holder
					// skips the update.
					AttachFileManageAdapter.ViewHolder view = attachManageActivity
							.getViewHolderByPos(downloadInfo.getPos());
					if (view != null) {
						// 2: progress, 3: downloaded, 5: failed
						if (2 == msg.what) {
							view.getProgressBar().setVisibility(View.VISIBLE);
							view.getProgressShow().setVisibility(View.VISIBLE);
							// Casting the current value to float first keeps the fraction: 512 of
							// 2048 gives 0.25 * 100, so 25 after truncation to int.
							int p = (int) ((float) downloadInfo
									.getCurrentProgerss()
									/ downloadInfo.getTotal() * 100);
							view.getProgressBar().setProgress(p);
							view.getProgressShow().setText(p + "%");
							view.getFileDownloadState().setText(mActivity.getString(StringRes.downloading));
							view.getFileDownloadState().setTextColor(
									mActivity.getResources().getColor(
											ColorRes.main_green));
						} else if (3 == msg.what) {
							view.getProgressBar()
									.setVisibility(View.GONE);
							view.getProgressShow().setVisibility(View.GONE);
							view.getFileDownloadState().setText(mActivity.getString(StringRes.file_downloaded));
							view.getFileDownloadState().setTextColor(
									mActivity.getResources().getColor(
											ColorRes.main_green));
						} else if (5 == msg.what) {
							view.getProgressBar()
									.setVisibility(View.GONE);
							view.getProgressShow().setVisibility(View.GONE);
							view.getFileDownloadState().setText(mActivity.getString(StringRes.file_undownload));
							view.getFileDownloadState().setTextColor(
									mActivity.getResources().getColor(
											ColorRes.red));

						}
					}
				} else {
					if (null != listener) {
						if (2 == msg.what) {
							listener.onRecvProgress(
									downloadInfo.getCurrentProgerss(),
									downloadInfo.getTotal(),
									downloadInfo.getUniID());
						} else if (3 == msg.what) {
							listener.onRecvResult(true, downloadInfo.getUniID(),
									"");
						} else if (5 == msg.what) {
							listener.onRecvResult(false,
									downloadInfo.getUniID(), "");
						}
					} else {
						// Only code 2 carries progress numbers. Codes 3, 4 and 5 are posted with
						// zero progress and total, and any other code posts no event, though
						// registered views are still refreshed.
						if (2 == msg.what) {
							EventBusUtils.sendEvent(new DownloadEvent(
									msg.what, downloadInfo
									.getCurrentProgerss(), downloadInfo
									.getTotal(), downloadInfo.getUniID()));
						} else if (3 == msg.what
								|| 5 == msg.what
								|| 4 == msg.what){
							EventBusUtils.sendEvent(new DownloadEvent(
									msg.what, 0L, 0L, downloadInfo
									.getUniID()));

						}
						// Views are refreshed only on this branch, after the event is posted.
						if (mViews == null) return;
						for (AttachListView attachListView : mViews) {
							MessageListAdapter handler = attachListView.getAdapter();
							if (handler != null) handler.updateItemWhenDownloadingFile(downloadInfo);
							else Log.w(TAG,"download handler is null");
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the list lazily so handlers built with an activity can also notify views; a view
	 * added twice is notified twice.
	 */
	public void registerView(AttachListView attachListView){
		if (mViews == null)
			mViews = new ArrayList<>(3);
		mViews.add(attachListView);
	}

	public void showFailedDialog(final String des){
		// The finishing check happens before posting, and the runnable rechecks only for null.
		if (mActivity != null&&!mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mActivity != null) {
						// IBaseActivity screens use their own alert, whose button just dismisses
						// it; other activities get a one-button AKeyDialog.
						if (mActivity instanceof IBaseActivity) {
							((IBaseActivity) mActivity).showAlertDialog(des, view -> ((IBaseActivity) mActivity).dismissAlertDialog());
						} else {
							AKeyDialog txtDialog = new AKeyDialog(mActivity);
							txtDialog.setTip(des);
							txtDialog.setPositiveButton(mActivity.getString(StringRes.submit), view -> txtDialog.dismiss());
							txtDialog.show();
						}
					}
				}
			});
		}
	}

	public void unregisterView(AttachListView attachListView) {
		if (mViews == null)
			return;
		mViews.remove(attachListView);
	}
}
