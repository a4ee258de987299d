/*
 * Builds the panel for the signed-in user's own profile: onCreateView inflates the layout, binds
 * every view field, attaches click handlers that open other screens, and then fills the panel.
 * refreshMyInfoView is the main refresh. It loads the current user from UserManager, or from local
 * storage as a fallback, and stores it in currentUser. It then sets the nickname, gender header,
 * avatar, DLP icon, the role-dependent rows and the manager and device entries. The public refresh
 * methods touch view fields bound in onCreateView, so they depend on it having run; isExist
 * reports that state.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.NewManageOnlineDeviceActivity;
import ak.im.module.AKSessionBean;
import ak.im.module.EnterpriseInfo;
import ak.im.module.OnlineSession;
import ak.im.module.Role;
import ak.im.module.UpdateBean;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.AvatarManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UpdateManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.settings.SettingsActivity;
import ak.im.ui.view.OnlineSessionAdapter;
import im.utils.AkeyChatUtils;
import im.utils.ConvertUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import im.utils.WeChatShareHelper;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.asim.protobuf.Akeychat;

import event.MyInfoMissingEvent;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.StringRes;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;

import flavor.FlavorUtils;

public class ConversationFragment extends BaseFragment {
	private LinearLayout headLayout;
	private LinearLayout userDeviceLayout;
	private ImageView avatarImg;
	private ImageView sexIcon;
	private TextView nickText;
	private TextView asimIdText;
	private IBaseActivity baseActivity;
	private LinearLayout shareAkchatLayout;
	private TextView shareAkchatText;
	private TextView buyBoxtalkText;
	private View broadcastMessageView;
	private View caView;
	private TextView unusedTextView;
	private View vipSatelliteView;
	private View checkPositionView;
	private ListView onlineDeviceList;
	private OnlineSessionAdapter onlineDeviceAdapter;
	/**
	 * Backing list given to the online-session adapter when it is created.
	 */
	private List<OnlineSession> onlineSessions=new ArrayList<>();
	/**
	 * Set by refreshMyInfoView and read by the click handlers and role checks; it stays null until
	 * a user is found.
	 */
	private User currentUser;
	private View startManagerView;
	private TextView reqBoxText;
	private TextView reqPaopaoText;
	private TextView enterpriseNameText;
	private LinearLayout enterpriseLayout;
	private View contactFeedbackLayout;
	private View feedbackPaopaoText;
	private View bgView;
	/**
	 * Becomes true only after onCreateView has bound and filled every view, and false again in
	 * onDestroy; exposed through isExist.
	 */
	private boolean alive=false;
	private ImageView dlpIcon;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement ActivityLifecycleCallbacks, or this cast throws a
		// ClassCastException.
		baseActivity= ((ActivityLifecycleCallbacks)getActivity()).getIBaseActivity();

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View ret=inflater.inflate(LayoutRes.new_slide_menu,container,false);
		View.OnClickListener clickCustomer = this::openSettings;
		ret.findViewById(ViewIds.ll_start_settings).setOnClickListener(clickCustomer);
		TextView asimVersion=(TextView)ret.findViewById(ViewIds.tv_mine_asim_version);
		// Observing with the view lifecycle owner ties the observer to this view's lifecycle.
		UpdateManager.updater.getInstance().getUpdateBeanLiveData().observe(getViewLifecycleOwner(),
				updateBean -> showUpdateVersion(asimVersion, updateBean));
		dlpIcon=(ImageView)ret.findViewById(ViewIds.iv_user_dlp);
		enterpriseLayout=(LinearLayout)ret.findViewById(ViewIds.my_enterprise_layout);
		enterpriseNameText=(TextView)ret.findViewById(ViewIds.my_enterprise_name_txt);
		TextView buyEnterpriseText=(TextView)ret.findViewById(ViewIds.tv_buy_enterprise);
		TextView feedbackText=(TextView)ret.findViewById(ViewIds.tv_feedback);

		// refreshMyInfoView, called later in this method, sets this layout to GONE again.
		enterpriseLayout.setVisibility(View.VISIBLE);
		ImageView editProfile=(ImageView)ret.findViewById(ViewIds.iv_modify);
		editProfile.setOnClickListener(this::onEditProfileClick);
		headLayout=(LinearLayout)ret.findViewById(ViewIds.ll_head);
		headLayout.setOnClickListener(this::openProfile);
		userDeviceLayout=(LinearLayout)ret.findViewById(ViewIds.user_device_layout);
		userDeviceLayout.setOnClickListener(this::openManageOnlineDevice);
		avatarImg=(ImageView)ret.findViewById(ViewIds.user_avatar_img);
		sexIcon=(ImageView)ret.findViewById(ViewIds.sex_icon);
		ImageView qrcode=(ImageView)ret.findViewById(ViewIds.qr_code);
		nickText=(TextView)ret.findViewById(ViewIds.tv_my_nick);
		shareAkchatText=(TextView)ret.findViewById(ViewIds.tv_share_akchat);
		shareAkchatText.setText(getString(StringRes.share_invite_code));
		asimIdText=(TextView)ret.findViewById(ViewIds.tv_asimid);
		LinearLayout asimIdLayout=(LinearLayout)ret.findViewById(ViewIds.user_asimid_layout);
		shareAkchatLayout=(LinearLayout)ret.findViewById(ViewIds.ll_share_akchat);
		vipSatelliteView=ret.findViewById(ViewIds.tvVipSatellite);
		checkPositionView=ret.findViewById(ViewIds.tvCheckMyPosition);
		bgView=ret.findViewById(ViewIds.rl_bg);
		caView=ret.findViewById(ViewIds.tv_ca);
		buyBoxtalkText=(TextView)ret.findViewById(ViewIds.buy_boxtalk);
		buyBoxtalkText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box master opens the invite-code screen; anyone else is sent to the purchase
				// page in a browser. With an enterprise id of E1 the URL is the M5M base followed
				// by /app/mallBoxPurchase?boxid=E1&from=1. A null user or server lands in the
				// catch block and is only logged.
				try {
					if(currentUser.getName().equals(AccountManager.getInstance().getBoxMasterName())){
						Intent intent=new Intent(getActivity(),BoxInviteCodeActivity.class);
						startActivity(intent);
					}else{
						String url = AccountManager.getInstance().getM5MBase() + "/app/mallBoxPurchase?boxid=" + AccountManager.getInstance().getServer().getEnterpriseId() + "&from=1";
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(url);
						intent.setData(content_url);
						startActivity(intent);
					}

				}catch (Exception e){
					e.printStackTrace();
					Log.i("MineFragment","buyBox error is "+e.getMessage());
				}

			}
		});
		broadcastMessageView=ret.findViewById(ViewIds.tv_broadcast_message);
		broadcastMessageView.setOnClickListener(this::openBroadcastMessage);
		// The certificate entry starts hidden but keeps its click handler, so showing the view
		// makes it work.
		hideCaView();
		caView.setOnClickListener(this::openCertManage);
		onlineDeviceList=(ListView)ret.findViewById(ViewIds.lv_online_device);
		onlineDeviceList.setVisibility(View.GONE);
		// refreshMyInfoView below calls updateDeviceView, which sets this row's visibility again
		// from the master-device check.
		if(FlavorUtils.isFlavor("boxtalk")){
			userDeviceLayout.setVisibility(View.GONE);
		}
		onlineDeviceAdapter=new OnlineSessionAdapter(context, onlineSessions);
		asimIdText.setLongClickable(false);
		// akIdClickListener is a field initializer, so it is already set by the time onCreateView
		// runs.
		asimIdText.setOnClickListener(akIdClickListener);
		qrcode.setOnClickListener(this::onQrCodeClick);
		startManagerView=ret.findViewById(ViewIds.start_manager_boxtalk);
		startManagerView.setOnClickListener(this::openBoxTalkManage);
		reqBoxText=(TextView)ret.findViewById(ViewIds.req_box);
		reqPaopaoText=(TextView)ret.findViewById(ViewIds.req_paopao_txt);
		contactFeedbackLayout=ret.findViewById(ViewIds.contact_feedback_layout);
		feedbackPaopaoText = ret.findViewById(ViewIds.feedback_paopao_txt);
		contactFeedbackLayout.setOnClickListener(ConversationFragment::onFeedbackClick);
		// Runs only after every view field above is bound, because these calls write to those
		// fields; alive is set only after they finish.
		showReqFromOtherBox();
		refreshMyInfoView();
		alive=true;
		updateShareInvitationCode();
		// canShowShare returns true, so this branch leaves the layout visible.
		if(!canShowShare()){
			shareAkchatLayout.setVisibility(View.GONE);
		}
		View shareAsim=ret.findViewById(ViewIds.ll_share_asim);
		shareAsim.setVisibility(View.GONE);
		shareAsim.setOnClickListener(this::onShareAsimClick);
		TextView serverIdView=(TextView)ret.findViewById(ViewIds.server_id_view);
		// With no server configured the server-id line is hidden instead of showing a missing id.
		if(AccountManager.getInstance().getServer()==null){
			serverIdView.setVisibility(View.GONE);
		}else {
			serverIdView.setText(getString(StringRes.login_server_id)+" "+AccountManager.getInstance().getServer().getEnterpriseId());
		}
		return ret;
	}
	public boolean isExist() {
		return alive;
	}

	private boolean canShowShare() {
		return true;
	}

	private void onShareAsimClick(View v) {
		WeChatShareHelper shareHelper = new WeChatShareHelper(getActivity(), context);
		shareHelper.startShare(true, "");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		alive = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshFeedbackUi();
	}
	/**
	 * Dereferences currentUser, so it needs refreshMyInfoView to have found a user first. It
	 * re-reads the role and updates the broadcast entry, device row and share-code text.
	 */
	public void onRoleChangedEvent() {
		Role role = RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
		updateGroupSendView(role);
		updateDeviceView();
		updateShareInvitationCode();
	}

	private void onEnterpriseQrClick(EnterpriseInfo info,View v) {
		String ip = info.discoverServerIP;
		// The boxtalk flavor shows the discovery id instead of the server IP in the "server" QR
		// screen.
		if (FlavorUtils.isFlavor("boxtalk"))
			ip = AccountManager.getInstance().getDiscoveryId();
		AkeyChatUtils.startQRCodeActivity(getActivity(), "server", ip, null);
	}

	private void onAkeyIdClick(View v) {
		String akeyIdStr = null;
		User user = UserManager.getInstance().getUserMe();
		if (user != null)
			akeyIdStr = user.getAkeyId();
		else
			Log.e("MineFragment", "click my AK id but me is null");
		// Only a known user without an id is sent to ModifyAsimIdActivity, with request code 52;
		// if the id is already set, the click does nothing.
		if (user != null && (akeyIdStr == null || akeyIdStr.length() <= 0)) {
			Intent intent = new Intent(context, ModifyAsimIdActivity.class);
			intent.putExtra("user_jid", user.getJID());
			startActivityForResult(intent, 52);
		}

	}
	private void showAkeyId() {
		if (currentUser!=null) {
			String akeyIdStr= "";
			akeyIdStr = currentUser.getAkeyId();
			// A null or empty id shows the "not set" text; in the other branch the length check
			// always holds because isEmpty was false.
			if (TextUtils.isEmpty(akeyIdStr)) {
				asimIdText.setText(getString(StringRes.asimid_not_set));
			} else if (akeyIdStr.length() > 0) {
				asimIdText.setText(akeyIdStr);
			}
		}
	}
	private void openManageOnlineDevice(View v){
        Intent intent=new Intent(context, NewManageOnlineDeviceActivity.class);
        startActivity(intent);
	}
	private void openBroadcastMessage(View v) {
		Intent intent = new Intent(getContext(),BroadcastMessageActivity.class);
		startActivity(intent);
	}
	private void openProfile(View v){
		Intent intent=new Intent();
		intent.setClass(context,ProfileActivity.class);
		startActivity(intent);
	}
	private void openSettings(View v){
		Intent intent=new Intent();
		intent.setClass(context,SettingsActivity.class);
		startActivity(intent);
	}
	private void openBoxTalkManage(View v){
		Intent intent = new Intent(getActivity(),BoxTalkManageActivity.class);
		getActivity().startActivity(intent);
	}
	private void openCertManage(View v){
		Intent intent = new Intent(getContext(),CertManageActivity.class);
		startActivity(intent);
	}
	private void openInviteCode(View v) {
		Intent intent = new Intent();
		intent.setClass(context,InviteCodeActivity.class);
		startActivity(intent);
	}

	private void showUpdateVersion(TextView asimVersion, UpdateBean updateBean) {
		// A non-zero upgrade value shows the new-version label, formatted with the big version of
		// the target.
		if (updateBean!=null&&updateBean.getUpgrade()!=0){
			asimVersion.setVisibility(View.VISIBLE);
			asimVersion.setText(String.format(getString(StringRes.settings_asim_new_version), UpdateManager.updater.getInstance().getBigVersion(updateBean.getTargetVersion())));
			Drawable drawable = getResources().getDrawable(DrawableRes.shape_update_dot);
			// setCompoundDrawables draws with the drawable's current bounds, so they are set to
			// its minimum size first or the dot would not appear.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			asimVersion.setCompoundDrawablePadding(ConvertUtils.dip2px(8.0F));
			asimVersion.setCompoundDrawables(drawable, null, null, null);
		}else {
			asimVersion.setVisibility(View.GONE);
		}
	}
	/**
	 * Static, so it starts feedback from the application's top activity instead of this fragment.
	 * It uses the feedback user's name directly, without a null check.
	 */
	private static void onFeedbackClick(View v) {
		User feedbackPerson = UserManager.getInstance().loadFeedBackUser();
		AkeyChatUtils.startFeedBackActivity(AKApplication.getTopActivity(), feedbackPerson.getName(), "",null);
	}

	private void onEditProfileClick(View v) {
		Intent intent =new Intent();
		intent.setClass(context,ProfileActivity.class);
		startActivity(intent);
	}

	private void onQrCodeClick(View v) {
		// The QR card needs an id to encode, so the click is ignored until the user has one.
		if (currentUser != null && currentUser.getAkeyId() != null) {
			AkeyChatUtils.startQRCodeActivity(getActivity(), "userinfo", currentUser.getName(), currentUser.getAkeyId());
		}
	}
	/**
	 * Called from onResume so the feedback entry and its unread bubble match the current session
	 * state each time the panel returns. The bubble appears when the feedback session stored under
	 * the feedback user's JID has more than zero unread messages.
	 */
	public void refreshFeedbackUi() {
		Log.debug("MineFragment","supportFeedback "+AccountManager.getInstance().supportNormalFeedback());
		if(AccountManager.getInstance().supportNormalFeedback()) {
			contactFeedbackLayout.setVisibility(View.VISIBLE);
			User feedbackPerson = UserManager.getInstance().loadFeedBackUser();
			String key = feedbackPerson.getJID();
			AKSessionBean session = SessionManager.getInstance().getFeedbackSessionMap().get(key);
			if (session != null && session.getUnread() > 0) {
				feedbackPaopaoText.setVisibility(View.VISIBLE);
			}else
				feedbackPaopaoText.setVisibility(View.GONE);
		}else
			contactFeedbackLayout.setVisibility(View.GONE);
	}
	public void refreshMyInfoView(){
		// Both entries are hidden on every refresh; nothing shown here makes them visible again.
		vipSatelliteView.setVisibility(View.GONE);
		checkPositionView.setVisibility(View.GONE);
		currentUser = UserManager.getInstance().getUserMe();
		// Falls back to the stored user for the account's username. If that is also missing, it
		// posts MyInfoMissingEvent and returns, leaving currentUser null and the rest of the panel
		// untouched.
		if (currentUser ==null){
			Log.w("MineFragment","getUserMe is null so need not update my info.");
			//加了一个防错
			currentUser = UserManager.getInstance().getLocalUserMe(AccountManager.getInstance().getUsername());
			if (currentUser==null){
				Log.w("MineFragment"," dbUser is null so need not update my info.");
				EventBusUtils.sendEvent(new MyInfoMissingEvent());
				return;
			}
		}
		Log.i("MineFragment","check my binding id:"+currentUser.getBindingID());
		showAkeyId();
        // A null nickname hides the text; any other value, including an empty one, is shown in
        // white.
        if (currentUser.getNickName() == null){
        	nickText.setVisibility(View.GONE);
        }else{
        	String nickStr=currentUser.getNickName();
			if(nickText!=null)
				nickText.setText(nickStr);
			else
				Log.w("MineFragment", "my nick name txt is null ,so pls check your code");
			nickText.setTextColor(getResources().getColor(ColorRes.white));
		}
		//开始设置性别
		if(currentUser.getGender()!=null){
			int gender_icon= DrawableRes.ic_male_white;
			sexIcon.setVisibility(View.VISIBLE);
			if(currentUser.getGender().equals(Akeychat.Sex.Female.toString())) {
				gender_icon=DrawableRes.ic_female_white;
				setHeaderBackground(DrawableRes.bg_menu_female);
			} else if (currentUser.getGender().equals(Akeychat.Sex.Male.toString())) {
				setHeaderBackground(DrawableRes.bg_menu_male);
			} else {
				setHeaderBackground(DrawableRes.bg_menu_male);
				sexIcon.setVisibility(View.GONE);

			}
			sexIcon.setImageResource(gender_icon);
		}
		EnterpriseInfo enterpriseInfo = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
		// The name and its QR click are set only when the name is non-empty; the lambda captures
		// this refresh's enterprise info.
		if (enterpriseInfo != null && !StringUtils.isEmptyString(enterpriseInfo.enterpriseName)) {
			enterpriseNameText.setText(enterpriseInfo.enterpriseName);
			enterpriseNameText.setOnClickListener((v) -> onEnterpriseQrClick(enterpriseInfo,v));
		}
		Role role = RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
		updateShareInvitationCode();
		updateGroupSendView(role);
		enterpriseLayout.setVisibility(View.GONE);
		AvatarManager.getInstance().displayUserAvatar(currentUser, avatarImg);
		updateDlpIcon(isDlpSupported());
		Log.d("dev",currentUser.getName()+"master is "+AccountManager.getInstance().getBoxMasterName());
		// Only the box master sees the manager entry; every refresh sets its visibility from this
		// comparison.
		if(!currentUser.getName().equals(AccountManager.getInstance().getBoxMasterName())){
			startManagerView.setVisibility(View.GONE);
		}else{
			startManagerView.setVisibility(View.VISIBLE);
		}
		updateDeviceView();
	}

	private void updateDeviceView() {
		// On a device that is not the master, the device row is hidden and any open device
		// activity is finished through AKApplication.
		if (!AccountManager.getInstance().isMasterDevice()) {
			userDeviceLayout.setVisibility(View.GONE);
			AKApplication.finishDeviceActivity();
		}else {
			userDeviceLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * If a role is found, the share text is enabled or greyed out according to its invitation-code
	 * flag; if none is found, it is enabled. The listener is attached in every case, but a
	 * disabled TextView does not deliver clicks.
	 */
	private void updateShareInvitationCode(){
		if (canShowShare()){
			Role role = currentUser == null ? null : RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
			if (role!=null){
				if (role.isShare_invitation_code()){
					shareAkchatText.setEnabled(true);
					shareAkchatText.setTextColor(getResources().getColor(ColorRes.slide_menu_light_txt_color));
				}else {
					shareAkchatText.setEnabled(false);
					shareAkchatText.setTextColor(getResources().getColor(ColorRes.grey));
				}
			}else {
				shareAkchatText.setTextColor(getResources().getColor(ColorRes.slide_menu_light_txt_color));
				shareAkchatText.setEnabled(true);
			}
			shareAkchatText.setOnClickListener((v)->openInviteCode(v));
		}

	}
	private void updateGroupSendView(Role role){
		// A null role leaves the broadcast entry's visibility as it was.
		if (role!=null){
			if (role.isAllow_group_send()){
				broadcastMessageView.setVisibility(View.VISIBLE);
			}else {
				broadcastMessageView.setVisibility(View.GONE);
			}
		}
	}

	private void hideCaView(){
		caView.setVisibility(View.GONE);
	}
	private void setHeaderBackground(int resouce){
		bgView.setBackgroundResource(resouce);
	}

	public void showReqFromOtherBox(){
		// Uses static counters on AccountManager. For a count of 3 the bubble shows "3", and the
		// label shows the notice's server id only when a notice is stored.
		if(AccountManager.lastConnectReqCount>0){
			reqBoxText.setVisibility(View.VISIBLE);
			reqPaopaoText.setVisibility(View.VISIBLE);
			if(AccountManager.otherBoxNotice!=null)
				reqBoxText.setText(AccountManager.otherBoxNotice.getNotice().getServerId());
			Log.i("MineFragment","last_connect_req_count "+AccountManager.lastConnectReqCount);
			reqPaopaoText.setText(AccountManager.lastConnectReqCount+"");
		}else{
			reqBoxText.setVisibility(View.GONE);
			reqPaopaoText.setVisibility(View.GONE);
		}
	}
	private void updateDlpIcon(boolean showDlpIcon) {
		// dlpIcon is bound in onCreateView, so the check skips the update if that has not run.
		if (dlpIcon != null)
			DLPManger.setUserDLPIcon(dlpIcon, showDlpIcon);
	}
	private boolean isDlpSupported() {
		return AccountManager.getInstance().isSupportDLP();
	}
	/**
	 * Created with the fragment instance, so it exists before onCreateView attaches it to the id
	 * text.
	 */
	View.OnClickListener akIdClickListener = v -> onAkeyIdClick(v);



}
