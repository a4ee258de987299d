/*
 * Shows the chat settings screen and wires each row to its action. Clearing all messages asks for
 * confirmation, then runs on a background AsyncTask and reports the outcome in a toast. The
 * pin-to-top switch writes through AccountManager, and the sync row is throttled. Each onResume
 * starts an Rx query for cloud capacity on the io scheduler and renders the result on the main
 * thread, and onPause disposes that subscription. init must run after setContentView because it
 * looks up views, and updateTitleBackground uses titleBackView, which init assigns.
 */
package ak.im.ui.activity.settings;

import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.ui.view.CapacityFormatter;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.jakewharton.rxbinding2.view.RxView;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.ViewIds;
import app.ids.LayoutRes;
import res.StringRes;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.rx.RxObserver;

public class ChatSettingActivity extends SwipeBackActivity {

	private AKSwitchBtn stickSwitch;

	private View syncAccountView;
	private View deleteAllMessageView;
    private TextView titleBackView;
    private ProgressDialog progressDialog;
	private RxObserver syncSubscriber;
	/**
	 * Rebuilt on every queryMiyunCapacity call; only its callbacks are used, through method
	 * references in the Rx chain.
	 */
	private RxObserver<Map.Entry<Long,Long>> capacitySubscriber;
	/**
	 * Kept so onPause can cancel an in-flight capacity query; it is null between onPause and the
	 * next onResume.
	 */
	private Disposable capacityDisposable;
	private TextView singleCapText;
	private TextView miyunCapText;

	/**
	 * Created on first use in showVisibleTip and reused afterwards, so the tip text and button are
	 * set only once.
	 */
	private AKeyDialog visibleTipDialog = null;

	private void init() {
        titleBackView = findViewById(ViewIds.tv_title_back);
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deleteAllMessageView = findViewById(ViewIds.delete_all_message);
        deleteAllMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AKeyDialog dialog = new AKeyDialog(ChatSettingActivity.this);
                dialog.setTip(getResources().getString(StringRes.delete_all_message));
                dialog.setPositiveButton(getResources().getString(StringRes.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // onPreExecute creates and shows progressDialog on the main thread,
                        // doInBackground clears messages off it, and onPostExecute dismisses the
                        // dialog and shows a toast, in that order.
                        new AsyncTask<Void,Void,Boolean>(){

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                Thread.currentThread().setName("clear-msg");
                                int result = MessageManager.getInstance().clearAllMsg();
                                Log.i("ChatSettingActivity", "delete all message,result:" + result);
                                // Maps the integer result to three states: -1 gives false, 0 or
                                // above gives true, and any other negative, e.g. -2, gives null.
                                if(result == -1) {
                                    return false;
                                }else if( result >= 0){
                                    return true;
                                }else {
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                progressDialog.dismiss();
                                // Both null and false end in the same failure toast; only true
                                // reports success.
                                if(result == null) {
                                    getIBaseActivity().showToast(getString(StringRes.delete_all_message_failed));
                                }else if( result){
                                    getIBaseActivity().showToast(getString(StringRes.delete_all_message_success));
                                }else {
                                    getIBaseActivity().showToast(getString(StringRes.delete_all_message_failed));
                                }
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressDialog = new ProgressDialog(ChatSettingActivity.this);
                                progressDialog.show();
                            }
                        }.execute();
                    }
                });
                dialog.setNegativeButton(getResources().getString(StringRes.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
		stickSwitch = findViewById(ViewIds.switch_session_stick);
		// The saved state is applied before the listener is attached, so showing the current value
		// does not write the setting back.
		stickSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().isFixedTopChat());
		stickSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> setFixedTop(buttonView,isChecked));

		syncAccountView = findViewById(ViewIds.sync_account_data);
		syncSubscriber = new RxObserver() {
			@Override
			public void onNext(Object o) {
				showSyncReminder();
			}
		};
		// throttleFirst passes the first click and drops any within the next 500 ms, so taps at 0,
		// 200 and 600 ms open the reminder twice, at 0 and 600.
		RxView.clicks(syncAccountView).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe(syncSubscriber);
        singleCapText = (TextView) findViewById(ViewIds.single_cap_tv);
        singleCapText.setSelected(true); //实现滚动效果
		miyunCapText =(TextView) findViewById(ViewIds.miyun_cap_tv);

		findViewById(ViewIds.single_cap_layout).setOnClickListener(this::openCloudDriver);
		((TextView)findViewById(ViewIds.visible_day)).setText(formatLongTime());
		View visibleLayout = findViewById(ViewIds.single_visible_layout);
		// The row is hidden when the formatted time contains the group_speak_no text; it still
		// gets a click listener, which has no effect while it is gone.
		if(formatLongTime().contains(getString(StringRes.group_speak_no))){
			visibleLayout.setVisibility(View.GONE);
		}
		visibleLayout.setOnClickListener(this::showVisibleTip);
	}

	private String formatLongTime(){
		// Queried again on every call, and init calls this twice, once for the label and once for
		// the visibility check.
		return AccountManager.getInstance().getChatLongTime(false, false, null);
	}

	/**
	 * The in-memory flag is set first, then persisted as the string "true" or "false" under the
	 * simple_fixed_top_chat key.
	 */
	private static void setFixedTop(CompoundButton buttonView, boolean isChecked) {
	    AccountManager.getInstance().setFixedTopChat(isChecked);
		AccountManager.getInstance().updateSimpleData("simple_fixed_top_chat", Boolean.toString(isChecked));
    }

	private void openCloudDriver(View v){
		User me = UserManager.getInstance().getUserMe();
		// Without the current user's JID there is nothing to open, so the click is only logged.
		if(me == null || me.getJID() == null){
			Log.w("ChatSettingActivity","me or jid is null:"+me);
			return;
		}
		AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(), "single_ak_cloud_manage",
				me.getJID(),0L,false);
	}

	private void showVisibleTip(View v){
		if (visibleTipDialog == null) {
			visibleTipDialog = new AKeyDialog(this);
			visibleTipDialog.setPositiveButton(getString(StringRes.know), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					visibleTipDialog.dismiss();
				}
			});
			visibleTipDialog.setTip(getString(StringRes.chat_set_5));
		}
		visibleTipDialog.show();
	}

	/**
	 * Runs on the io thread because of subscribeOn, and emits exactly one entry before completing.
	 * Any exception thrown here, including a null current user, reaches onError, which does
	 * nothing, so the label keeps its previous text.
	 */
	private static void queryCapacity(ObservableEmitter<Map.Entry<Long,Long> > emitter) throws Exception {
        final Map.Entry<Long, Long> entry = SyncManager.getSingleton().queryAkeyCloudCapacity(UserManager.getInstance().getUserMe().getName());
        emitter.onNext(entry);
        emitter.onComplete();
    }

	private void showCapacity(Map.Entry<Long,Long> entry){
		Log.i("ChatSettingActivity","curr capacity:"+entry+" max cap:"+entry.getValue());
        // Only when both values are negative is the quota shown as unlimited. A mixed pair, e.g.
        // key -1 and value 100, still takes the formatted "current/max" branch.
        if((entry.getKey() < 0) && (entry.getValue() < 0)){
            singleCapText.setText(getString(StringRes.no_limit));
        }else {
            String currCap = CapacityFormatter.getShowCapacity(entry.getKey());
            String maxCap = CapacityFormatter.getShowCapacity(entry.getValue());
            singleCapText.setText(String.format("%1$s/%2$s",currCap,maxCap));
        }
    }

	private void updateTitleBackground(){
        View titleView = findViewById(ViewIds.main_head);
        // Re-evaluated on every onResume, so a change to the security mode made on another screen
        // is reflected when the user returns.
        if(AKeyManager.isSecurity()){
            titleView.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            titleBackView.setBackgroundResource(DrawableRes.sec_title_selector);
        }else {
            titleView.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            titleBackView.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

	private void showSyncReminder(){
		AkeyChatUtils.handleExitProgress(this,getIBaseActivity(),getString(StringRes.sync_account_data_reminder),true);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, which is why this comes ahead
        // of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.chat_settings);

        init();

    }

    @Override
    protected void onDestroy() {
		super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disposing here stops a late capacity result from updating views while the screen is
        // paused; nulling the field marks that no query is running.
        if (capacityDisposable != null) {
            capacityDisposable.dispose();
            capacityDisposable = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
		// A fresh query on each resume keeps the capacity figure current after the user returns
		// from the cloud drive screen.
		queryMiyunCapacity();
        updateTitleBackground();
    }

	public void queryMiyunCapacity(){
		capacitySubscriber = new RxObserver<Map.Entry<Long, Long>>() {
			@Override
			public void onNext(Map.Entry<Long, Long> longLongEntry) {
				showCapacity(longLongEntry);
			}

			@Override
			public void onComplete() {

			}

			@Override
			public void onError(Throwable e) {

			}
		};

		// queryCapacity is static, so the chain captures no activity reference until its result is
		// delivered through capacitySubscriber on the main thread.
		capacityDisposable = Observable.create(ChatSettingActivity::queryCapacity)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(capacitySubscriber::onNext, capacitySubscriber::onError, capacitySubscriber::onComplete);
    }
}
