/*
 * Sends one message at a time to a list of chosen targets at once. The target list comes from the
 * launching intent, the target names are shown, and text, images, videos, files, cards, audio and
 * no-shot images are handed to a BroadcastPresenter. Media returned through onActivityResult first
 * passes a review check in checkFilesReviewable and then a DLP step in sendFilesWithDlpCheck, and
 * only after both does the stored FileSender call the presenter. EventBus events and a
 * security-mode broadcast update the visible tools, the burn buttons and the header colours while
 * the screen is open. sendTimes counts the send-success callbacks still expected, so the screen
 * closes on the last one.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.Role;
import ak.im.module.TokenException;
import ak.im.modules.dlp.DLPManger;
import ak.im.modules.dlp.DlpDialog;
import ak.im.modules.dlp.DlpDialogFactory;
import ak.im.modules.dlp.FileSender;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.AutoNewLineLayout;
import ak.im.ui.view.ChatUtilGridView;
import ak.im.ui.view.FaceRelativeLayout;
import im.utils.AkeyChatUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.EventBusUtils;
import ak.presenter.impl.IRecordAudioViewPresenterImpl;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import io.reactivex.Observable;

import app.event.AllowStateEvent;
import app.event.BatchSignEvent;
import app.event.RoleChangedEvent;
import app.event.SupportStateEvent;
import app.event.UrlWithPair;

import io.reactivex.schedulers.Schedulers;

import app.view.ChatStateListener;
import app.view.NoShotListener;
import app.view.RecordAudioHolder;
import app.view.RecordAudioView;

import app.ids.ActionRes;
import app.ids.AppContextHolder;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import approval.RecordPopupPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.contract.BroadcastPresenter;
import app.contract.CallHelper;

import app.presenter.BroadcastPresenterImpl;

import app.rx.RxObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * 群发页面
 */
public class NewBroadcastActivity extends SwipeBackActivity implements NoShotListener,
		RecordAudioHolder, ChatStateListener {
	private static final String TAG = "NewBroadcastActivity";
	private TextView titleBackText;
	private View mainHeadView;
	protected FaceRelativeLayout inputLayout;
	/**
	 * Created at the end of init from the same intent target list. Every send path in this screen
	 * ends in one of its broadcast or handle methods.
	 */
	protected BroadcastPresenter broadcastPresenter;
	/**
	 * Receives the pause, resume and touch events that drive voice recording.
	 */
	protected CallHelper recordAudioPresenter;
	private ChatUtilGridView addOperationGrid;
	private TextView broadcastHintView;
	private TextView targetsContentView;
	/**
	 * Holds the dialog most recently built by checkFilesReviewable. Most positive-button listeners
	 * read this field when clicked rather than capturing the dialog.
	 */
	private AKeyDialog reviewDialog;
	private ImageView destroyButton;
	private ImageView noShotButton;
	/**
	 * Hidden in init when file sending is unsupported, and later shown or hidden by
	 * AllowStateEvent.
	 */
	View toolFileView;
	/**
	 * The deferred send step handed to the DLP check. Review listeners read it at click time.
	 */
	FileSender sendAction;
	/**
	 * Kept apart from sendAction, so a media pick that holds both images and videos does not
	 * overwrite the image step when the video step is stored.
	 */
	FileSender sendImageAction;
	/**
	 * Created lazily by getRecordAudioView.
	 */
	RecordAudioView recordAudioView;
	// 安全模式变化时刷新标题栏和输入栏
	private BroadcastReceiver sendReceiver = new BroadcastReceiver(){

		// Registered only between onStart and onStop. Security changes that happen while stopped
		// are applied by the updateSecurityUi call in onResume.
		@Override
		public void onReceive(Context context, Intent intent) {
			updateSecurityUi();
		}
	};


	/**
	 * 预加载群组的频率控制信息
	 */
	private void checkGroupFrequency(List<String> targets){
		// Only targets that GroupManager knows as groups and that have a session are collected.
		// The query uses their session ids, not the raw target strings.
		ArrayList<String> groups = new ArrayList<>();
		for (String target:targets){
			if (GroupManager.getInstance().isGroupExist(target)){
				AKSessionBean session = SessionManager.getInstance().getAKSession(target);
				if (session != null) groups.add(session.getSessionId());
			}
		}
		// Skips the background call entirely when no target is a group. Otherwise
		// queryGroupFrequency runs on the io scheduler.
		if (groups.size() > 0)
		Observable.just(groups)
				.map((s) -> {
					AccountManager.getInstance().queryGroupFrequency(s);
					return null;
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<Object>() {

					@Override
					public void onError(Throwable e) {
						// A failed query is only logged and does not stop the screen from working.
						Log.d(TAG, "check groups frequency failed," + e.getMessage());
						e.printStackTrace();
					}

					@Override
					public void onNext(Object o) {

					}
				});
	}


	@SuppressLint({"NonConstantResourceId", "CheckResult"})
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(UrlWithPair pair){
        // Wraps the single url from the event in a list and sends it as an original image through
        // the DLP check, with no review dialog.
        ArrayList<String> images = new ArrayList<>();
        images.add(pair.getUrl());
        sendImageAction = ()-> sendImagesOriginal(images);
        View.OnClickListener dialog = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				sendFilesWithDlpCheck(images,false, sendImageAction);
				reviewDialog.dismiss();
			}
		};
		sendFilesWithDlpCheck(images,false, sendImageAction);

	}

	protected EditText contentEdit = null;

	protected Button sendButton = null;



	/**
	 * Starts at 1, so a text or audio broadcast closes the screen after one success callback.
	 * Media and no-shot results reset it to the number of items sent.
	 */
	private int sendTimes = 1;
	/**
	 * Set in init when any target view is an ImageView. It is the only way the review dialog in
	 * checkFilesReviewable can appear.
	 */
	private boolean hasImageTarget = false;

    /**
     * Camera output path. RESULT_TAKE_PHOTO in onActivityResult reads it back.
     */
    protected File tempCaptureFile = null;
	@SuppressLint("NonConstantResourceId")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is printed and the activity stays open. EventBus registration
		// here is matched by the unregister call in onDestroy.
		try {
			// Must run before setContentView, because Android rejects window features once content
			// has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(LayoutRes.activity_new_broadcast_layout);
			EventBusUtils.register(this);
			init();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The sensitive-word check runs on the raw text and stops the send if it matches. Only text
	 * that passes is run through checkTextBeforeSend, and that result is broadcast.
	 */
	private void onSendTextClick(View view){
		String content = contentEdit.getText().toString();
		if (AccountManager.getInstance().checkSensitive(content)){
			getIBaseActivity().showToast(getString(StringRes.lng_sensitive_text_fobid_send_info));
			return;
		}
		content = AkeyChatUtils.checkTextBeforeSend(content);
		broadcastPresenter.broadcastText(content);
	}
	private void onBackClick(View view){
		finish();
	}



	/**
	 * When permission is denied, false is stored under the permission name in MMKV and a toast is
	 * shown. The voice panel is not opened.
	 */
	private void onRecordPermissionResult(Boolean result) throws Exception {
		if (result) {
			toggleVoiceInput();
		} else {
			AccountManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO,false);
			getIBaseActivity().showToast(getString(StringRes.permission_denied_in_media_record2));
		}
	}

	private void onVoiceClick(View view) {
		// If permission is already granted, the voice panel toggles at once. Otherwise
		// handlePermissionDenied decides whether the runtime request is made at all.
		if (AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)) {
			toggleVoiceInput();
		} else {
			if (AkeyChatUtils.handlePermissionDenied(getIBaseActivity(),getString(StringRes.boxtalk_request_audio, AKApplication.getAppName()),Manifest.permission.RECORD_AUDIO,true)) {
				getIBaseActivity().requestPermission(Manifest.permission.RECORD_AUDIO).subscribe(result -> {
					onRecordPermissionResult(result);
				});
			}
		}


	}

	private void onImageClick(View view){
		AkeyChatUtils.startSelectImageActivity(getIBaseActivity(),null);
	}

	private void onPhotoClick(View view){
        takePicture();
	}

	private void onVideoClick(View view){
		AkeyChatUtils.startVideoRecord(getIBaseActivity());
	}

	/**
	 * Turns off swipe-back while the record button is held. onTouchEvent turns it back on at
	 * ACTION_UP. Returning false lets the touch continue to other handlers.
	 */
	private boolean onRecordTouch(View view, MotionEvent event){
		setSwipeBackEnable(false);
		return false;
	}

	private void onFileClick(View view){
		AkeyChatUtils.handleFileSendAction(getIBaseActivity(),null);
	}
	/**
	 * Differs from sendImageList only in the last handleImage argument, which is true here.
	 */
	private void sendImagesOriginal(ArrayList<String> files){
		broadcastPresenter.handleImage(files,null,true);
	}
	private void sendImageList(ArrayList<String> files){
		broadcastPresenter.handleImage(files,null,false);
	}

	/**
	 * Picked videos pass -1 as the last broadcastVideo argument, while micro videos pass 0.
	 */
	private void sendVideoList(ArrayList<String> files,ArrayList<String> videoThumbs){
		broadcastPresenter.broadcastVideo(files,videoThumbs,-1);
	}

	private void sendMicroVideo(ArrayList<String>files,ArrayList<String> videoThumbs){
		broadcastPresenter.broadcastVideo(files,videoThumbs,0);
	}


	private static void dismissDialog(AKeyDialog dialog,View view){
		dialog.dismiss();
	}

	private void sendFile(String filePath) {
		broadcastPresenter.broadcastFile(filePath);
	}
	/**
	 * The send-directly path calls DLPManger.setNullDLPInfo on the files, then sends them and
	 * closes the dialog.
	 */
	private static void sendDirectlyWithDlp(List<String> filePathList, FileSender action,DlpDialog dialog, View view){
		Log.i(TAG,"set DLPInfo in default");
		DLPManger.setNullDLPInfo(filePathList);
		action.sendFile();
		dialog.dismiss();
	}

	/**
	 * Returns Unit because the confirm listener is a Kotlin function type.
	 */
	private static Unit confirmSendWithDlp(FileSender action,DlpDialog dialog){
		action.sendFile();
		dialog.dismiss();
		return Unit.INSTANCE;
	}

	/**
	 * Sends at once when DLP is unsupported, even if the list is null. With DLP on, a null list is
	 * logged and nothing is sent. Otherwise both dialog buttons end by running the action and
	 * dismissing the dialog.
	 */
	private void sendFilesWithDlpCheck(@Nullable List<String> filePathList, boolean setNullDLPInfo, FileSender action){
		if (!isDlpSupported()){
			action.sendFile();
			return;
		}
		if (filePathList == null) {
			Log.e(TAG,"filePathList is null ");
			return;
		}
		DlpDialog dialog = DlpDialogFactory.newInstance(this,
				targetsContentView.getText().toString(),
				filePathList,
				false,
				null);
		dialog.setSendDirectlyListener(v->sendDirectlyWithDlp(filePathList,action,dialog,v));
		dialog.setConfirmSendListener(()->confirmSendWithDlp(action,dialog));
	}


	/**
	 * Burn mode is one of three strings. Clicking here takes burn_after_read to never_burn. It
	 * takes never_burn or antiShot to burn_after_read and clears the no-shot icon. Any other value
	 * leaves everything unchanged.
	 */
	private void onBurnClick(ImageView burnIcon, ImageView noShotIcon, View view){
		String current = broadcastPresenter.getCurrentBurnMode();
		if ("burn_after_read".equals(current)){
			broadcastPresenter.handleBurnSwitch("never_burn");
			getIBaseActivity().showToast(getString(StringRes.mode_of_chat_normal));
			burnIcon.setImageResource(DrawableRes.never_burn_mode);
		} else if ("never_burn".equals(current)
			||"antiShot".equals(current)){
			broadcastPresenter.handleBurnSwitch("burn_after_read");
			getIBaseActivity().showToast(getString(StringRes.mode_of_burn_message));
			burnIcon.setImageResource(DrawableRes.need_burn_mode);
			noShotIcon.setImageResource(DrawableRes.ic_noshot_unselect);
		}

	}
	/**
	 * From antiShot it returns to never_burn. From burn_after_read or never_burn it switches to
	 * antiShot and resets the burn icon to never_burn_mode, so at most one mode icon looks
	 * selected.
	 */
	private void onNoShotClick(ImageView noShotIcon,ImageView burnIcon, View view){
		String current = broadcastPresenter.getCurrentBurnMode();
		if ("antiShot".equals(current)) {
			broadcastPresenter.handleBurnSwitch("never_burn");
			getIBaseActivity().showToast(getString(StringRes.mode_of_chat_normal));
			noShotIcon.setImageResource(DrawableRes.ic_noshot_unselect);
		} else if ("burn_after_read".equals(current)
			||"never_burn".equals(current)){
			getIBaseActivity().showToast(getString(StringRes.mode_of_no_shot));
			broadcastPresenter.handleBurnSwitch("antiShot");
			burnIcon.setImageResource(DrawableRes.never_burn_mode);
			noShotIcon.setImageResource(DrawableRes.need_burn_noshot);
		}
	}

	/**
	 * Each listener gets both icons because switching one mode also repaints the other icon.
	 */
	protected void bindBurnButtons(ImageView burnIcon,ImageView noShotIcon){
		burnIcon.setOnClickListener((v)->{
			onBurnClick(burnIcon,noShotIcon,v);
		});
		noShotIcon.setOnClickListener((v)->{
			onNoShotClick(noShotIcon,burnIcon,v);
		});
	}

	/**
	 * The granted branch repeats the capture start from takePicture. When denied, false is stored
	 * in MMKV under the camera permission name.
	 */
	private void onCameraPermissionResult(Boolean result) throws Exception {
		if (result){
			AKApplication.takingPhoto = true;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			tempCaptureFile = new File(FileUtil.genTempFilePath(".jpg"));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, AkeyChatUtils.getUriByFileProvider(this, tempCaptureFile));
			startActivityForResult(intent,AkeyChatUtils.RESULT_TAKE_PHOTO);
		} else {
			AccountManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA,false);
		}
	}

	/**
	 * Called from onResume and from the security-mode receiver. Security mode passes 0 as the
	 * first refreshInputBar argument, and any other mode passes 256.
	 */
	private void updateSecurityUi(){
		int statusBarPadding = 0;
		if (AKeyManager.isSecurity()){
			mainHeadView.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
			titleBackText.setBackgroundResource(DrawableRes.sec_title_selector);
			statusBarPadding = 0;
		} else{
			mainHeadView.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
			titleBackText.setBackgroundResource(DrawableRes.unsec_title_selector);
			statusBarPadding = 256;
		}
		inputLayout.refreshInputBar(statusBarPadding,false,false);
	}

	private boolean isDlpSupported(){
		return AccountManager.getInstance().isSupportDLP();
	}

	/**
	 * Closes the keyboard, the face panel and the add-more panel before toggling, so the voice
	 * panel never opens over another input panel.
	 */
	private void toggleVoiceInput() {
		getIBaseActivity().closeInput();
		inputLayout.hideFaceView();
		inputLayout.hideAddMoreView();

		if (inputLayout.isVoiceViewVisible()) {
			inputLayout.hideVoiceView();
		} else{
			inputLayout.displayVoiceView();
		}
	}
	/**
	 * handlePermissionDenied is evaluated before the permission check on every call. Its result is
	 * used only when the camera permission is missing. takingPhoto is cleared in onActivityResult
	 * when the capture result is not OK.
	 */
	@SuppressLint("CheckResult")
	public void takePicture(){
		boolean request = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(),getString(StringRes.boxtalk_request_camera, AKApplication.getAppName()),Manifest.permission.CAMERA,true);
		if (AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA)){
			AKApplication.takingPhoto = true;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			tempCaptureFile = new File(FileUtil.genTempFilePath(".jpg"));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, AkeyChatUtils.getUriByFileProvider(this, tempCaptureFile));
			startActivityForResult(intent,AkeyChatUtils.RESULT_TAKE_PHOTO);
		}
		else{
			if (request){
				getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA).subscribe(result -> {
					onCameraPermissionResult(result);
				});
			}
		}
	}

	/**
	 * Requires a non-empty list, since get(0) is the fallback. It returns false only after showing
	 * a dialog, and in that case sending can happen only through the positive button.
	 */
	private boolean checkFilesReviewable(List<String> filePathList, View.OnClickListener send){
		String needCheck = null;
		for (String filePath:filePathList){
			if(FileUtil.judgeCanReviewByFileName(filePath,false)) continue;
			needCheck = filePath;
			break;
		}
		// For ["a.jpg", "b.xyz"] where only b fails judgeCanReviewByFileName, needCheck is b. When
		// every path passes, the first path is used, which passes, so the method returns true.
		if (TextUtils.isEmpty(needCheck)) needCheck = filePathList.get(0);
		if(hasImageTarget && !FileUtil.judgeCanReviewByFileName(needCheck,false)){
			File needCheckFile = new File (needCheck);
			if (needCheckFile.exists()){
				reviewDialog = new AKeyDialog(this);
				AKeyDialog shownDialog = reviewDialog;
				String fileName = needCheckFile.getName();
				if(fileName!=null) {
					// Names longer than 15 characters are cut to 12 characters, then "..", then
					// the suffix. For example, "quarterly_report_final.docx" becomes
					// "quarterly_re...docx".
					if (fileName.length() > 15){
						String fileSuffix = "";

						if (fileName.contains(".")){
							fileSuffix = fileName.substring(fileName.lastIndexOf('.'));
						}
						fileName = fileName.substring(0, 12) + ".." + fileSuffix;
					}
					reviewDialog.setTitle(getString(StringRes.only_read_send_five));
					reviewDialog.setMessage(fileName + getString(StringRes.only_read_send_four));
					reviewDialog.setNegativeButton("不发送", new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							shownDialog.dismiss();
						}
					});
					reviewDialog.setPositiveButton("发送",send);
					reviewDialog.show();
					return false;
				}
			}
		}
		return true;
	}

	@SuppressLint({"CheckResult", "ClickableViewAccessibility", "NonConstantResourceId"})
	private void init(){
		// The intent must carry this list, because it is dereferenced below and is also passed to
		// checkGroupFrequency. The presenter reads the same extra again.
		ArrayList<String> list = getIntent().getStringArrayListExtra("aim_user_list");
		titleBackText = (TextView) findViewById(ViewIds.tv_title_back);
		findViewById(ViewIds.iv_only_read).setVisibility(View.GONE);
		broadcastHintView = (TextView) findViewById(ViewIds.tv_broadcast_hint);
		list.size();
		targetsContentView = (TextView) findViewById(ViewIds.tv_broadcast_targets_content);
		sendButton = findViewById(ViewIds.chat_normal_sendbtn);
		sendButton.setOnClickListener(this::onSendTextClick);
		AutoNewLineLayout autoLayout = findViewById(ViewIds.autoView);
		String name= AkeyChatUtils.getBroadcastTargetName(list);
		ArrayList<View> targetViews =AkeyChatUtils.getBroadcastTargetNameList(list,this);
		// Each target view is added to the wrapping layout. The first ImageView found sets
		// hasImageTarget.
		for(int i=0;i<targetViews.size();i++) {
			View view = targetViews.get(i);
			if(view instanceof ImageView&&!hasImageTarget){
				hasImageTarget=true;
			}
			autoLayout.addView(view);
		}
		targetsContentView.setText(name);
		mainHeadView = findViewById(ViewIds.main_head);
		titleBackText.setOnClickListener(this::onBackClick);
		inputLayout = findViewById(ViewIds.chat_input_layout);
		addOperationGrid = (ChatUtilGridView) findViewById(ViewIds.ll_add_operation);
		addOperationGrid.prepare(getIBaseActivity(),null,null, AccountManager.getInstance().isSupportFileSend());
		addOperationGrid.setChatAllowRedPacket(false);
		ArrayList<Integer> remove = new ArrayList<>();
		remove.add(ChatUtilGridView.OP_SEND_CARD);
		addOperationGrid.addSomeOP(remove);
		contentEdit = findViewById(ViewIds.chat_content);
		// Once the current text length has reached contentSizeLimit, any non-empty insertion is
		// replaced with an empty string and a toast is shown. Deletions have an empty source, so
		// they still pass.
		contentEdit.setFilters(new InputFilter[]{new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){
				if (!TextUtils.isEmpty(source) && (contentEdit.getText().toString().length() >= AccountManager.getInstance().contentSizeLimit())) {
					getIBaseActivity().showToast(getString(StringRes.code_login_11, AccountManager.getInstance().contentSizeLimit()));
					source = "";
				}
				return source;
			}
		}});
		inputLayout.setActivityContext(this);
		inputLayout.handleSecondLineToolIcon("ak_broadcast");
		findViewById(ViewIds.chat_voice_btn).setOnClickListener(this::onVoiceClick);
		findViewById(ViewIds.image_sml_btn).setOnClickListener(this::onImageClick);
		findViewById(ViewIds.photo_sml_btn).setOnClickListener(this::onPhotoClick);
		findViewById(ViewIds.video_sml_btn).setOnClickListener(this::onVideoClick);
		toolFileView = findViewById(ViewIds.iv_tool_file);
		if (!AccountManager.getInstance().isSupportFileSend()) {
			toolFileView.setVisibility(View.GONE);
		}
		// The record button's touch listener only disables swipe-back. Recording itself is handled
		// in onTouchEvent.
		getRecordAudioView().recordImage().setOnTouchListener(this::onRecordTouch);
		toolFileView.setOnClickListener(this::onFileClick);
		destroyButton = findViewById(ViewIds.destroy_btn);
		noShotButton = findViewById(ViewIds.iv_noshot);
		// The initial visibility comes from the account flag. SupportStateEvent can change it
		// later.
		if (AccountManager.getInstance().isSupportBurnFeature()){
			destroyButton.setVisibility(View.VISIBLE);
			noShotButton.setVisibility(View.VISIBLE);
		} else{
			destroyButton.setVisibility(View.GONE);
			noShotButton.setVisibility(View.GONE);
		}
		bindBurnButtons(destroyButton,noShotButton);
		// The presenter must exist before any click or event reaches it, since the send, burn and
		// batch-sign paths all call it.
		broadcastPresenter = new BroadcastPresenterImpl(this,getIBaseActivity(),getIntent().getStringArrayListExtra("aim_user_list"));
		recordAudioPresenter = new IRecordAudioViewPresenterImpl(this);
		checkGroupFrequency(list);
	}

	public String getDestroy(){
		return broadcastPresenter.getCurrentBurnMode();
	}


	@NotNull
	@Override
	public RecordAudioView getRecordAudioView() {
		if(recordAudioView==null){
			recordAudioView=new RecordPopupPresenter(getIBaseActivity());
		}
		return recordAudioView;
	}

	@Override
	public void intentToNoShotPreview(ChatMessage msg) {
		Intent intent = new Intent(context, NoShotPreviewActivity.class);
		MessageManager.addOneMsgIntoTmp(msg);
		intent.putExtra("message.im.key", msg.getUniqueId());
		startActivityForResult(intent,45);
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(!AKeyManager.isSecurity()){
			getIBaseActivity().showToast(StringRes.no_sec_mode_forbidden_send_msg);
			finish();
			return;
		} else if(resultCode== Activity.RESULT_OK){
			inputLayout.hideFaceView();
			inputLayout.hideVoiceView();
			inputLayout.hideAddMoreView();

			switch (requestCode) {
				case AkeyChatUtils.RESULT_TAKE_PHOTO: {
					// The captured photo is not broadcast here. When checkMediaFile returns false,
					// it is opened in the image chooser instead.
					if (!getIBaseActivity().checkMediaFile(tempCaptureFile)) {
						AkeyChatUtils.startImageChooseActivity(tempCaptureFile, getIBaseActivity(), null);

					}
					break;
				}
				case AkeyChatUtils.RESULT_CHOOSE_FILE:
					if(data == null){
						break;
					}
					if(!AccountManager.getInstance().isSupportFileSend()){
						Log.w(TAG,"forbidden send file");
						getIBaseActivity().showToast(StringRes.forbidden_send_file);
						break;
					}
					Uri uri = data.getData();
					Log.i(TAG,"send file from local: " + data.toString());
					// Android 10 及以上先把所选文件复制到应用目录
					File outfile = null;
					// On API levels above 28, the chosen file is copied into the app's external
					// files directory before sending.
					if(android.os.Build.VERSION.SDK_INT> 28) {
						try{
                            DocumentFile d = DocumentFile.fromSingleUri(this,uri);
							File baseDir = getExternalFilesDir(null);
							// Only the last name component is kept, and the canonical-path check
							// requires the copy to stay inside baseDir. Any failure is caught, and
							// the path is resolved from the uri instead.
							File target = new File(baseDir, new File(d.getName()).getName());
							if (!target.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
								throw new IllegalArgumentException("invalid file name: " + d.getName());
							}
							outfile = target;
							Log.i(TAG, d.getName() + "***" + d.getType() + "send file from local:***" + outfile.getAbsolutePath());
							FileUtil.copyFile(getContentResolver().openInputStream(uri), outfile.getAbsolutePath());
							Log.i(TAG,outfile.exists() + "send file from local: " + data.toString());
						}catch (Exception ex){
							ex.printStackTrace();
						}

					}
					// Uses the copy only when it was made and exists. Otherwise FileUtil.getPath
					// resolves the original uri.
					String filePath = outfile != null && outfile.exists() ? outfile.getAbsolutePath() : FileUtil.getPath(AppContextHolder.get(),uri);
					Log.i(TAG,"send file from local: " + filePath);
					if(!FileUtil.checkPathValid(filePath)){
						getIBaseActivity().showToast(getString(StringRes.media_file_does_not));
						break;
					}
					if (AccountManager.getInstance().checkSensitive(filePath)){
						getIBaseActivity().showToast(getString(StringRes.lng_sensitive_file_fobid_send_info));
						break;
					}
					// In an only-read session, files that cannot be reviewed get an informational
					// dialog and are not sent.
					if (!TextUtils.isEmpty(filePath)&&AccountManager.getInstance().isOnlyReadSession()&&!FileUtil.judgeCanReviewByFileName(filePath,false)) {
						AKeyDialog dialog = new AKeyDialog(this);
						dialog.setTitle(getString(StringRes.transForm_dialog_hint_title));
						dialog.setMessage(getString(StringRes.send_dialog_hint_content1));
						dialog.setPositiveButton(getString(StringRes.ok), (v)->dismissDialog(dialog,v));
						dialog.show();
						break;
					}
					List<String> list = new ArrayList<>();
					list.add(filePath);
					// The lambda captures filePath, while the review listener reads the sendAction
					// field when clicked.
					sendAction = ()-> sendFile(filePath);
					boolean check = checkFilesReviewable(list,new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							sendFilesWithDlpCheck(list,false,sendAction);
							reviewDialog.dismiss();
						}
					});
					if(check) sendFilesWithDlpCheck(list,false,sendAction);
					break;
				//微视频
				case AkeyChatUtils.RESULT_CHOOSE_MICRO_VIDEO:

					String url = data.getStringExtra("video_path_key");
					String thumbUrl = data.getStringExtra("video_thumb_key");
					Log.i(TAG,"capture micro video from local: " + url + ", thumb: " + thumbUrl);
					List<String> videoList = new ArrayList<>();
					videoList.add(url);
					ArrayList<String> microFileList = new ArrayList<>();
					ArrayList<String> microEffectList = new ArrayList<>();
					microFileList.add(url);
					microEffectList.add(thumbUrl);
					sendAction = ()-> sendMicroVideo(microFileList, microEffectList);
					boolean microVideoCheck = checkFilesReviewable(videoList,new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							sendFilesWithDlpCheck(videoList,false,sendAction);;
							reviewDialog.dismiss();
						}
					});
					if (microVideoCheck) sendFilesWithDlpCheck(videoList,false,sendAction);
					break;
				case AkeyChatUtils.RESULT_CHOOSE_MEDIA:// 图片、视频
					// The system picker hands back one uri in place of the path list.
					ArrayList<String> picked = data.getStringArrayListExtra("imageUrl");
					// If the path list is missing but a uri is present, the uri becomes a
					// one-element list of its resolved path. A present list is used as is. If both
					// are missing, the result is null.
					ArrayList<String> imageList = picked != null || data.getData() == null ? picked
							: new ArrayList<>(Collections.singletonList(FileUtil.getPath(this, data.getData())));
					ArrayList<String> pickedVideos = data.getStringArrayListExtra("videoUrl");
					// For example, 3 images and 2 videos set this to 5, so the screen closes on
					// the fifth success callback.
					sendTimes = (imageList == null?0:imageList.size())+
							(pickedVideos == null?0:pickedVideos.size());
					if(imageList!=null&&imageList.size()>0){
						sendImageAction = ()-> sendImageList(imageList);
						// The listener is created before checkFilesReviewable builds the dialog,
						// so the dialog is stored here afterwards. The image listener then keeps
						// its own dialog even after the video check replaces reviewDialog.
						AKeyDialog[] imageDialog = new AKeyDialog[1];
						boolean isImageCheck = checkFilesReviewable(imageList,new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								sendFilesWithDlpCheck(imageList,false,sendImageAction);
								imageDialog[0].dismiss();
							}
						});
						imageDialog[0] = reviewDialog;
						if (isImageCheck) sendFilesWithDlpCheck(imageList,false,sendImageAction);
					}
					if(pickedVideos!=null&&pickedVideos.size()>0){
						// The thumbnail list may be null. It is passed to broadcastVideo as is.
						ArrayList<String> videoThumbList = data.getStringArrayListExtra("videoThumbUrl");
						sendAction = ()-> sendVideoList(pickedVideos, videoThumbList);
						boolean isChecked = checkFilesReviewable(pickedVideos,new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								sendFilesWithDlpCheck(pickedVideos,false,sendAction);
								reviewDialog.dismiss();
							}
						});
						if(isChecked) sendFilesWithDlpCheck(pickedVideos,false,sendAction);
					}
					break;
				case 26:
					// Forwards the two extras from the returned intent straight to broadcastCard.
					broadcastPresenter.broadcastCard(data.getStringExtra("ucg-n"),data.getStringExtra("select_a_chat"));
					break;
				case 45:
					// Sends the original uri together with the no-shot effect and text length from
					// the returned message. sendTimes becomes 1.
					ChatMessage msg = data.getParcelableExtra("no_shot_type_key");
					ArrayList<String> noShotImages = new ArrayList<>(1);
					noShotImages.add(msg.getAttachment().getOriginUri());
					sendTimes = noShotImages.size();
					broadcastPresenter.broadcastImage(noShotImages,msg.getAttachment().getNoshotEffect(),msg.getAttachment().getOriginTextLen(),false);
			}
		} else if (requestCode==AkeyChatUtils.RESULT_TAKE_PHOTO||requestCode==AkeyChatUtils.RESULT_CHOOSE_FILE){
			AKApplication.takingPhoto = false;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AllowStateEvent event){
		// Ignored until init has found the file tool view.
		if (toolFileView != null)
			if (event.getAllow()) toolFileView.setVisibility(View.VISIBLE);
			else toolFileView.setVisibility(View.GONE);
	}

	@SuppressLint("ResourceType")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(BatchSignEvent event) {
        Log.d("debug", "batch sign is " + event.getSign());
        if (event.getE() instanceof TokenException) {
            TokenException e = (TokenException) event.getE();
            try {
					if(e.mResult.getReturnCode()==200000) {
						getIBaseActivity().showToast(e.mResult.getDescription());
					}else {
						Log.i(TAG, "TokenException des is " + e.mResult.getDescription());
					}
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        broadcastPresenter.remindFirstMsgFinished(event.getSign());
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(RoleChangedEvent event){
		// Closes the screen when the current role forbids group sending. If no role is found, the
		// screen stays open.
		Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
		if (role != null && !role.isAllow_group_send()){
			finish();
		}
	}

	@SuppressLint("ResourceType")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SupportStateEvent event){
		// Ignored until init has found both buttons.
		if (destroyButton != null && noShotButton != null){
			if (event.getSupport()){
				destroyButton.setVisibility(View.VISIBLE);
				noShotButton.setVisibility(View.VISIBLE);
			} else {
				destroyButton.setVisibility(View.GONE);
				noShotButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister call in onStop, so the receiver is registered exactly once
		// while the screen is visible.
		IntentFilter statusFilter = new IntentFilter();
		statusFilter.addAction(ActionRes.SECURITY_MODE_CHANGED);
		this.registerReceiver(sendReceiver, statusFilter);
	}

	@Override
	protected void onStop() {
		this.unregisterReceiver(sendReceiver);
		super.onStop();
	}

    @Override
	public void onPause() {
		super.onPause();
		// Lets the recorder react to the activity leaving the foreground.
		recordAudioPresenter.handleActivityOnPause();
	}

	@Override
	public void onResume(){
		super.onResume();
		recordAudioPresenter.handleActivityOnResume();
		updateSecurityUi();
	}

	@Override
	public void onDestroy() {
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        // Recording touches are handled only while the voice panel is visible. ACTION_DOWN starts
        // a recording only when recordFlag() is 1. A move that handleTouchEvent rejects returns
        // false without calling super.
        if (inputLayout.isVoiceViewVisible()) {
            AkeyChatUtils.muteAudioFocus(this, true);
            if (event.getAction() == MotionEvent.ACTION_DOWN && recordAudioPresenter.recordFlag() == 1) {
                recordAudioPresenter.handleRecordDownEvent(event);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                recordAudioPresenter.handleRecordUpEvent(event);
                setSwipeBackEnable(true);
			}else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!recordAudioPresenter.handleTouchEvent(event)) {
                    return false;
                }
            }
        }
        return super.onTouchEvent(event);
    }

	@Override
	public synchronized void refreshUIAfterSendSuccess() {
		Log.d(TAG,"sendTimes is " + sendTimes);
		if(sendTimes == 1) finish();
		if(sendTimes > 1) sendTimes--;
	}

	@NotNull
	@Override
	public ChatStateListener getAudioSend() {
		// Returns this activity, so finished recordings reach sendAudioMessage.
		return this;
	}

	@Override
	public void sendAudioMessage(@NotNull String rafPath, int voice_length) {
		// Forwards the recorded file path and length to the presenter as an audio broadcast.
		broadcastPresenter.broadcastAudio(rafPath,voice_length);
	}
}
