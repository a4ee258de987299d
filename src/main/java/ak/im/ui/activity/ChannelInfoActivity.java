/*
 * Shows one channel's profile (avatar, nick, ID, organisation and description) and lets the user
 * follow, enter, pin, recommend, unfollow or clear the history of it. The channel name arrives in
 * an intent extra, and init hands it to a ChannelInfoPresenterImpl, which calls back through the
 * ChannelInfoView methods here, chiefly inflateChannelView. The follow button keeps the last
 * inflated AKChannel as its tag, and onFollowClicked reads it from there. A theme broadcast
 * receiver and an EventBus subscription are registered in init and removed in onDestroy. Channel
 * events go to the presenter, and the screen closes once channels are no longer supported.
 */
package ak.im.ui.activity;

import ak.im.module.AKChannel;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GlideImageManager;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import ak.view.AKSwitchBtn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.event.AKChannelEvent;
import app.event.ChannelSupportChangedEvent;

import app.view.ChannelInfoView;

import res.Actions;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import presenter.ChannelInfoPresenter;

import app.presenter.ChannelInfoPresenterImpl;

public class ChannelInfoActivity extends SwipeBackActivity implements ChannelInfoView {
	ImageView avatarView;
	TextView nameText,idText,introText,orgText;
	TextView checkHistoryText;
	Button followButton;
	ImageView moreButton;
	AKSwitchBtn stickSwitch;
	View stickLayout;

	TextView backText;
	private ChannelInfoPresenter presenter;
	private String logTag = "ChannelInfoActivity";

	/**
	 * Recolours the title bar each time the refresh-theme action is broadcast; init registers it
	 * with a filter for that action only.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTitleTheme();
		}
	};

	private void cancelDialog(View view) {
		getIBaseActivity().dismissFullWindowDialog();
	}

	/**
	 * The popup closes first. A private or default channel is refused with a toast, while a null
	 * channel (not yet loaded) still reaches the presenter. For example, isPublic=true with
	 * isDefault=false unfollows, but isPublic=true with isDefault=true shows prohibit_unfollow.
	 */
	private void onUnfollowClicked(View view) {
		getIBaseActivity().dismissFullWindowDialog();
		AKChannel channel = presenter.getChannelInfo();
		if (channel != null && (!channel.isPublic || channel.isDefault)) {
			getIBaseActivity().showToast(StringRes.prohibit_unfollow);
			return;
		}

		presenter.unfollowChannel();
	}

	private void onClearHistoryClicked(View view) {
		getIBaseActivity().dismissFullWindowDialog();

		presenter.clearHistory();
	}


	/**
	 * Chooses the secure or non-secure title colours from AKeyManager.isSecurity(). It needs
	 * backText and moreButton already bound, so it must not run before init has found them.
	 */
	private void updateTitleTheme() {
		if (AKeyManager.isSecurity()) {
			findViewById(ViewIds.main_head).setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
			backText.setBackgroundResource(DrawableRes.sec_title_selector);
			moreButton.setBackgroundResource((DrawableRes.sec_title_selector));
		} else {
			findViewById(ViewIds.main_head).setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
			backText.setBackgroundResource(DrawableRes.unsec_title_selector);
			moreButton.setBackgroundResource(DrawableRes.unsec_title_selector);
		}
	}

	/**
	 * Every view and listener is bound before the presenter is created and asked to inflate, so
	 * any ChannelInfoView callback it makes finds these fields set.
	 */
	private void init() {
		backText = findViewById(ViewIds.tv_title_back);
		orgText = findViewById(ViewIds.tv_channel_org_content);
		introText = findViewById(ViewIds.tv_channel_introduce_content);
		idText = findViewById(ViewIds.tv_channel_id);
		nameText = findViewById(ViewIds.tv_channel_name);
		checkHistoryText = findViewById(ViewIds.tv_check_history);
		checkHistoryText.setOnClickListener(this::onCheckHistoryClicked);
		moreButton = findViewById(ViewIds.iv_other_op);
		stickLayout = findViewById(ViewIds.rl_stick);
		stickSwitch = findViewById(ViewIds.tb_stick_channel);
		stickSwitch.setOnCheckedChangeListener(this::onStickChanged);
		avatarView = findViewById(ViewIds.circleImageView);
		avatarView.setOnClickListener(this::onAvatarClicked);
		followButton = findViewById(ViewIds.btn_x);
		followButton.setOnClickListener(this::onFollowClicked);
		moreButton.setOnClickListener(this::onMoreClicked);
		findViewById(ViewIds.iv_channel_qr_code).setOnClickListener(this::onQrCodeClicked);
		backText.setOnClickListener(this::onBackClicked);
		findViewById(ViewIds.ll_channel_org).setOnClickListener(this::onOrgClicked);
		// The caller passes the channel name under this extra key; onOrgClicked forwards the same
		// key unchanged to ChannelOrgIntroActivity.
		String channel = getIntent().getStringExtra("12CFF710F2357181");
		// The presenter receives this activity as its view, the channel name, and the base
		// activity helper used for dialogs and toasts.
		presenter = new ChannelInfoPresenterImpl(this,channel,getIBaseActivity());
		presenter.inflateChannelInfo();
		moreButton.setImageResource(DrawableRes.ic_other_op);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Actions.ACTION_REFRESH_THEME);
		registerReceiver(refreshReceiver, filter);
		// Applies the current theme once at start; the receiver only covers later changes.
		updateTitleTheme();
		EventBusUtils.register(this);
	}

	/**
	 * The sheet is rebuilt on every open, so button visibility and enablement reflect the follow
	 * state and channel flags at that moment.
	 */
	private void popupWindow() {
		View view = getLayoutInflater().inflate(LayoutRes.popup_channel_info, null);
		Button recommendButton = (Button) view.findViewById(ViewIds.btn_recommend);
		Button clearButton = (Button) view.findViewById(ViewIds.btn_clear);
		Button unfollowButton = (Button) view.findViewById(ViewIds.btn_unfollow);
		unfollowButton.setOnClickListener(this::onUnfollowClicked);
		clearButton.setOnClickListener(this::onClearHistoryClicked);
		view.setOnClickListener(this::onPopupDismissed);
		recommendButton.setOnClickListener(this::onRecommendClicked);
		Button cancelButton = (Button) view.findViewById(ViewIds.btn_cancel);
		cancelButton.setOnClickListener(this::cancelDialog);
		// Clear and unfollow apply only to a followed channel, so both are hidden otherwise.
		if (!ChannelManager.getSingleton().isFollowChannel(presenter.getChannelName())) {
			view.findViewById(ViewIds.btn_clear).setVisibility(View.GONE);
			view.findViewById(ViewIds.btn_unfollow).setVisibility(View.GONE);
		} else {
			view.findViewById(ViewIds.btn_unfollow).setVisibility(View.VISIBLE);
			view.findViewById(ViewIds.btn_clear).setVisibility(View.VISIBLE);
		}
		// A channel that is not yet loaded (null) is treated like a public one here, so recommend
		// stays enabled.
		AKChannel channel = presenter.getChannelInfo();
		if (channel == null || channel.isPublic) {
			view.findViewById(ViewIds.btn_recommend).setEnabled(true);
			view.findViewById((ViewIds.btn_unfollow)).setEnabled(true);
		} else {
			view.findViewById((ViewIds.btn_recommend)).setEnabled(false);
			view.findViewById((ViewIds.btn_unfollow)).setEnabled(false);
		}
		// This check overrides the unfollow state set just above: a default channel can never be
		// unfollowed, and any other channel only when it is public or not loaded. For example,
		// isPublic=true with isDefault=true leaves recommend enabled but unfollow disabled.
		if (channel != null && channel.isDefault) {
			view.findViewById((ViewIds.btn_unfollow)).setEnabled(false);
		} else {
			view.findViewById((ViewIds.btn_unfollow)).setEnabled(channel == null || channel.isPublic);
		}
		getIBaseActivity().showFullWindowDialog(view);
	}

	private void onCheckHistoryClicked(View view) {
		AkeyChatUtils.startArticleListActivity(ChannelInfoActivity.this,
				presenter.getChannelName());
	}

	private void onStickChanged(CompoundButton button, boolean checked) {
		presenter.stickChannelSwitch(stickSwitch.isChecked());
	}

	private void onAvatarClicked(View view) {
		presenter.checkChannelAvatar();
	}

	@Override
	public void checkChannelAvatar(String url) {
		AkeyChatUtils.startImageActivityOpenHttp(ChannelInfoActivity.this,url);
	}

	/**
	 * The tag is the channel stored by inflateChannelView; until that has run the tag is null and
	 * the tap does nothing. A followed channel opens its chat and closes this screen, and an
	 * unfollowed one is followed through the presenter.
	 */
	private void onFollowClicked(View view) {
		AKChannel channel = (AKChannel) view.getTag();
		if (channel == null) {
			return;
		}
		if (!ChannelManager.getSingleton().isFollowChannel(channel.name)) {
			presenter.followChannel();
		} else {
			AkeyChatUtils.startChannelChatActivity(ChannelInfoActivity.this,
					channel.name, null,null);
			ChannelInfoActivity.this.finish();
		}
	}


	/**
	 * Only request code 20 with RESULT_OK is handled; the result data and the presenter's card
	 * message are passed to handleSelectUsers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 20) {
			AkeyChatUtils.handleSelectUsers(getIBaseActivity(), data, presenter.getCardMessage());
		}
	}

	private void onMoreClicked(View view) {
		popupWindow();
	}

	/**
	 * Taps on a private channel, or one not yet loaded, are ignored; only a loaded public channel
	 * opens its QR code.
	 */
	private void onQrCodeClicked(View view) {
		AKChannel channel = presenter.getChannelInfo();
		if (channel != null && channel.isPublic) {
			AkeyChatUtils.startQRCodeActivity(ChannelInfoActivity.this, "channelinfo", presenter.getChannelName(),null);
		}
	}


	private void onBackClicked(View view) {
		ChannelInfoActivity.this.finish();
	}


	/**
	 * Forwards the same channel-name extra so the organisation screen looks up the same channel.
	 */
	private void onOrgClicked(View view) {
		Intent it = new Intent(ChannelInfoActivity.this,ChannelOrgIntroActivity.class);
		it.putExtra("12CFF710F2357181",getIntent().getStringExtra("12CFF710F2357181"));
		startActivity(it);
	}

	private void onPopupDismissed(View view) {
		getIBaseActivity().dismissFullWindowDialog();
	}

	/**
	 * The popup closes first, then recommending a private channel is refused with a toast. A null
	 * channel still reaches the presenter, which matches the popup enabling recommend in that
	 * case.
	 */
	private void onRecommendClicked(View view) {
		getIBaseActivity().dismissFullWindowDialog();
		AKChannel channel = presenter.getChannelInfo();
		if (channel != null && !channel.isPublic) {
			getIBaseActivity().showToast(StringRes.prohibit_forward);
		} else {

			presenter.recommendToFriend();
		}

	}


	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_channel_info);
		init();
    }

	/**
	 * Undoes both registrations made in init.
	 */
	@Override protected void onDestroy(){
		unregisterReceiver(refreshReceiver);
		EventBusUtils.unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AKChannelEvent event){
		presenter.handleAKChannelEvent(event);
	}

	/**
	 * Left empty, so presenter calls to this method and to refreshReceivePushSwitch change nothing
	 * on screen.
	 */
	@Override
	public void refreshStickChannelSwitch(boolean on) {

	}

	@Override
	public void refreshReceivePushSwitch(boolean on) {

	}

	@Override
	public void showPGDialog(String title, String message) {
		getIBaseActivity().showPGDialog(title,message);
	}

	@Override
	public void showPGDialog(String title, String message, boolean cancelable) {
		getIBaseActivity().showPGDialog(title,message,cancelable);
	}

	@Override
	public void dismissPGDialog() {
		getIBaseActivity().dismissPGDialog();
	}

	@Override
	public void finishActivity() {
		ChannelInfoActivity.this.finish();
	}

	@Override
	public Context getContext() {
		return getIBaseActivity().getContext();
	}

	@Override
	public void enterChannelChat(String channel) {
		AkeyChatUtils.startChannelChatActivity(this,channel,null, null);
	}

	@Override
	public void showToast(int res) {
		getIBaseActivity().showToast(res);
	}

	@Override
	public void showToast(String message) {
		getIBaseActivity().showToast(message);
	}

	@Override
	public void inflateChannelView(AKChannel channel) {
		if (channel == null) {
			Log.w(logTag,"channel info is null");
			return;
		}
		GlideImageManager.getInstance().displayChannel(channel.avatarKey,avatarView);
		nameText.setText(channel.nick);
		String cid = channel.channelID;
		if (cid == null) {
			cid = "";
		}
		if (!TextUtils.isEmpty(channel.nick)) {
			backText.setText(channel.nick);
		}
		idText.setText(getString(StringRes.channel_id)  + ": " + cid);
		orgText.setText(channel.org);
		introText.setText(channel.description);
		checkHistoryText.setVisibility(View.VISIBLE);
		moreButton.setVisibility(View.VISIBLE);
		// A followed channel gets the enter label and the pin row, checked when stickTime is
		// positive. An unfollowed one gets the follow label and no pin row.
		if (ChannelManager.getSingleton().isFollowChannel(channel.name)) {
			followButton.setText(StringRes.enter_channel);
			stickLayout.setVisibility(View.VISIBLE);
			stickSwitch.setCheckedImmediatelyNoEvent(channel.stickTime > 0);
		} else {
			followButton.setText(StringRes.follow_channel);
			stickLayout.setVisibility(View.GONE);
		}
		// onFollowClicked reads the channel back from this tag.
		followButton.setTag(channel);
	}

	/**
	 * Delivered on the main thread, so finish can be called directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ChannelSupportChangedEvent event){
		if(!AppConfigManager.isSupportChannel()){
			Log.w(logTag,"not support channel any more so finish activity");
			ChannelInfoActivity.this.finish();
		}
	}

}
