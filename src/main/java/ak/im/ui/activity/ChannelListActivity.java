/*
 * Fills a RecyclerView with the channel list from ChannelManager, with a letter side bar for
 * jumping. When the intent's purpose extra is "bot", it shows followed bots instead, with no side
 * bar. Channels load off the main thread through an Rx chain that builds or refreshes a single
 * ChannelListAdapter and switches the empty view. The loading dialog appears only on the first
 * load. Channel events, and any resume after a stop, reload the list without it. The theme
 * receiver lives between onStart and onStop, and the screen closes once channels are no longer
 * supported.
 */
package ak.im.ui.activity;

import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.ui.view.BotListAdapter;
import ak.im.ui.view.ChannelListAdapter;
import ak.im.ui.view.SideBar;

import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.PinYinUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.event.AKChannelEvent;
import app.event.ChannelSupportChangedEvent;

import io.reactivex.schedulers.Schedulers;

import app.ids.ColorRes;
import res.Actions;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.rx.RxObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Channels sorted by nickname, with a letter side bar for jumping and a search entry; with purpose
 * "bot" (AkeyChatUtils.startBotListActivity) the bots one follows.
 */
public class ChannelListActivity extends SwipeBackActivity {
	TextView backText;
	ImageView searchButton;
	RelativeLayout headLayout;
	RecyclerView listView;
	View emptyView;
	private TextView letterText;
	ChannelListAdapter adapter;
	private SideBar sideBar;
	/**
	 * Set in onStop and never cleared, so every onResume after the first stop reloads the list.
	 */
	boolean needRefresh;

	private void dismissLoading(){
		getIBaseActivity().dismissPGDialog();
	}

	private void init() {
		backText = findViewById(ViewIds.tv_title_back);
		backText.setOnClickListener(this::onBackClicked);
		listView = findViewById(ViewIds.rv);
		headLayout = findViewById(ViewIds.main_head);
		searchButton =findViewById(ViewIds.iv_title_search);
		emptyView = findViewById(ViewIds.mTVEmpty);
		sideBar = findViewById(ViewIds.sidebar_view);
		letterText = findViewById(ViewIds.alphabetic_txt);
		sideBar.setTextView(letterText);
		sideBar.setOnTouchingLetterChangedListener(this::scrollToLetter);
		searchButton.setOnClickListener(this::onSearchClicked);
		loadChannels(true);
		EventBusUtils.register(this);
	}



	private void onBackClicked(View view) {
		ChannelListActivity.this.finish();
	}

	/**
	 * The side bar passes a letter string whose first char the adapter maps to the first row of
	 * that section. A result of -1 means no row has that letter, and nothing scrolls.
	 */
	private void scrollToLetter(String s) {
		int position = adapter.getPositionForSection(s.charAt(0));
		if (position != -1) {
			listView.scrollToPosition(position);
		}
	}

	private void onSearchClicked(View view) {
		// The key passed tells the search screen whether it came from the bot list or the channel
		// list.
		AkeyChatUtils.startSearchActivity(ChannelListActivity.this, isBotList() ? "l_b_search" : "l_c_search", true);
	}


	
	/**
	 * Bot mode fills the list at once and shows no loading dialog. Otherwise the query runs on the
	 * io scheduler and results are delivered on the main thread, where views may be touched.
	 */
	private void loadChannels(boolean needLoadingDialog) {
		if (isBotList()) {
			loadBots();
			return;
		}
		if(needLoadingDialog) showLoading();
		ChannelManager.getSingleton().getSortedChannelListByNickname()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<ArrayList<AKChannel>>() {
					@Override
					public void onNext(ArrayList<AKChannel> akChannels) {
						// A null or empty result hides both the list and the side bar and shows
						// the empty view.
						if (akChannels == null || akChannels.size() == 0) {
							listView.setVisibility(View.GONE);
							sideBar.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						} else {
							listView.setVisibility(View.VISIBLE);
							sideBar.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
							// The adapter, its click listener and the layout manager are set up
							// only on the first load; later loads just hand new data to the
							// existing adapter.
							if (adapter == null) {
								adapter = new ChannelListAdapter(ChannelListActivity.this, akChannels);
								adapter.setClickListener(this::onChannelClicked);
								listView.setAdapter(adapter);
								listView.setLayoutManager(new LinearLayoutManager(ChannelListActivity.this));
							} else {
								adapter.refreshData( akChannels);
							}
						}
					}

					// Each row's tag holds its AKChannel, and that channel's name opens the chat.
					private void onChannelClicked(View view) {
						AKChannel channel = (AKChannel) view.getTag();
						AkeyChatUtils.startChannelChatActivity(ChannelListActivity.this, channel.name,null,null);
					}

					// The dialog is closed on error as well as on completion, so a failed load
					// does not leave it showing.
					@Override
					public void onError(Throwable e) {
						dismissLoading();
						e.printStackTrace();
					}

					@Override
					public void onComplete() {
						Log.i("ChannelListActivity","load complete");
						dismissLoading();
					}
				});
	}

	private boolean isBotList() {
		return "bot".equals(getIntent().getStringExtra("purpose"));
	}

	/** The bots one follows under their own title; a bot opens its chat. */
	private void loadBots() {
		backText.setText(StringRes.lb_bots);
		sideBar.setVisibility(View.GONE);
		// The manager's followed bots are copied into a new list before each one gets its sort
		// letter.
		ArrayList<AKBot> bots = new ArrayList<>(BotManager.getSingleton().getFollowedBots());
		for (AKBot bot : bots) {
			// BotListAdapter reads each bot's sort letter, made as User's from the nickname
			bot.setSortLetters(User.sortLetterOf(PinYinUtil.getPingYin(bot.nick)));
		}
		// Only the empty view is switched here; a new adapter and layout manager are set on every
		// call.
		emptyView.setVisibility(bots.isEmpty() ? View.VISIBLE : View.GONE);
		BotListAdapter botAdapter = new BotListAdapter(this, bots);
		botAdapter.setClickListener(v -> AkeyChatUtils.startBotChatActivity(this, ((AKBot) v.getTag()).name, null, null));
		listView.setAdapter(botAdapter);
		listView.setLayoutManager(new LinearLayoutManager(this));
	}

	private void updateTitleTheme() {
		if (AKeyManager.isSecurity()){
			headLayout.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
			backText.setBackgroundResource(DrawableRes.sec_title_selector);
			searchButton.setBackgroundResource(DrawableRes.sec_title_selector);
		}else {
			headLayout.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
			backText.setBackgroundResource(DrawableRes.unsec_title_selector);
			searchButton.setBackgroundResource(DrawableRes.unsec_title_selector);
		}
	};
	
	
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTitleTheme();
		}
	};
	
	/**
	 * The dialog has no title, only the loading text.
	 */
	private void showLoading(){
		getIBaseActivity().showPGDialog(null
				,getString(StringRes.loading));
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(LayoutRes.activity_channel_list_layout);
			init();
		}catch (Exception e){
			e.printStackTrace();
		}
    }

    @Override
    public void onDestroy(){
		super.onDestroy();
		EventBusUtils.unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AKChannelEvent event){
		loadChannels(false);
	}

	@Override
	public void onPause(){
		super.onPause();
	}

    /**
     * The title theme is reapplied on each resume because the receiver is unregistered while the
     * activity is stopped, and a theme change made then would otherwise be missed.
     */
    @Override
    public void onResume(){
		super.onResume();
		if (needRefresh){
			loadChannels(false);
		}
		updateTitleTheme();
	}

	/**
	 * The receiver is registered here and unregistered in onStop, so broadcasts only arrive while
	 * the activity is started.
	 */
	@Override 
	protected void onStart(){
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Actions.ACTION_REFRESH_THEME);
		registerReceiver(refreshReceiver, filter);
	}
	
	@Override
	protected void onStop(){
		unregisterReceiver(refreshReceiver);
		super.onStop();
		
		// Marks the list stale so the next onResume reloads it.
		needRefresh = true;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ChannelSupportChangedEvent event){
		if(!AppConfigManager.isSupportChannel()){
			Log.w("ChannelListActivity","not support channel any more so finish activity");
			ChannelListActivity.this.finish();
		}
	}

}
