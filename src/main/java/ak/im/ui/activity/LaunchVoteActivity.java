/*
 * Lets a user compose a vote for a group and publish it: a subject, a list of options, a vote
 * type, a visibility level and optional file attachments. init finds the group from the
 * "aim_group" extra and closes the screen if it is not found. Otherwise it wires the listeners and
 * creates the attachment presenter. The type and visibility picker screens, and the file picker,
 * report back through onActivityResult under request codes 55, 32 and RESULT_CHOOSE_FILE.
 * submitVote checks permissions, the subject, the options and the upload state, then creates the
 * vote off the main thread and links uploaded files to it through attachVoteFiles. On success it
 * opens VoteInfoActivity.
 */
package ak.im.ui.activity;

import ak.event.SpeakException;
import ak.im.module.AKStrException;
import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.module.TransmissionBean;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.ui.view.VoteOptionView;
import ak.im.ui.view.VoteTypeDescriber;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import app.rx.RxSchedulers;

import app.view.RecyclerViewHost;

import com.jakewharton.rxbinding2.widget.RxTextView;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.ViewIds;
import app.ids.ActionRes;
import app.ids.LayoutRes;
import ids.StringRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.contract.IAttachUploadPresenter;

import app.presenter.AttachUploadPresenter;

import app.rx.RxObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Implements RecyclerViewHost so the attachment list can be handed out through recyclerView and
 * given an adapter and layout through inflateRecyclerView.
 */
public class LaunchVoteActivity extends SwipeBackActivity implements RecyclerViewHost {
    private static final String TAG = "LaunchVoteActivity";
    private TextView titleBackView, launchVoteView, voteTypeView;
    private EditText subjectEdit;
    private TextView attachmentPickView;
    private RecyclerView uploadAttachList;
    private TextView shareToView;
    /**
     * Vote type code, starting at 1. It is sent to createMucVote and also compared with the option
     * count in submitVote, where fewer options than this value block publishing.
     */
    private int voteType = 1;
    /**
     * Visibility code: 1 oneself, 2 owner and administrators, 3 everyone. Any other value is shown
     * and sent as oneself, by both updateShareToText and submitVote.
     */
    private int shareToType = 1;
    private VoteOptionView optionsView;
    private View mainHeadView;
    /**
     * Kept current by the subject text-change subscription and read by both back paths. It starts
     * true, so an untouched screen exits without the abandon dialog.
     */
    private boolean subjectEmpty = true;
    private Group group;
    private IAttachUploadPresenter attachManager;
    /**
     * Repaints the title bar when an ACTION_REFRESH_TITLE_COLOR broadcast arrives. It is
     * registered only between onStart and onStop.
     */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleColor();
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        titleBackView = findViewById(ViewIds.tv_title_back);
        launchVoteView = findViewById(ViewIds.tv_launch_vote);
        voteTypeView = findViewById(ViewIds.tv_vote_type);
        subjectEdit = findViewById(ViewIds.et_vote_subject);
        attachmentPickView = findViewById(ViewIds.tv_attachment_pick);
        shareToView = findViewById(ViewIds.tv_share_to);
        shareToView.setSelected(true);
        shareToView.setOnClickListener(view -> onShareToClick(view));
        attachmentPickView.setOnClickListener(view -> onAttachClick(view));
        subjectEdit.setOnTouchListener((view, motionEvent) -> onSubjectTouch(view, motionEvent));
        // Recomputes subjectEmpty on each text change. Whitespace-only text counts as empty, so "
        // " sets it to true, the same as an empty or null value.
        RxTextView.textChanges(subjectEdit).throttleFirst(0, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<CharSequence>() {
                    @Override
                    public void onNext(CharSequence value) {
                        if (value == null) {
                            subjectEmpty = true;
                        } else {
                            if (!TextUtils.isEmpty(value.toString().trim())) {
                                subjectEmpty = false;
                            } else {
                                subjectEmpty = true;
                            }
                        }
                    }
                });
        mainHeadView = findViewById(ViewIds.main_head);
        optionsView = findViewById(ViewIds.vote_options_view);
        uploadAttachList = findViewById(ViewIds.rv_upload_attach);
        titleBackView.setOnClickListener(view -> onBackClick(view));
        launchVoteView.setOnClickListener(view -> onLaunchClick(view));
        findViewById(ViewIds.vote_type_set).setOnClickListener(view -> onVoteTypeClick(view));

        // The extra is mapped to a simple name and then to a Group. If that fails, the method
        // returns before the vote type and attachManager are set up, so later code must tolerate a
        // null attachManager.
        String gKey = getIntent().getStringExtra("aim_group");
        String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(gKey);
        group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
        if (group == null) {
            //group不存在
            Log.w(TAG, "group is null finish activity");
            finish();
            return;
        }

        // Shows the default type 1, described using the full child count of the options view.
        updateVoteType(1, optionsView.getChildCount());
        ////////// 初始化文件选择 /////////////////
        attachManager = new AttachUploadPresenter(this,getIBaseActivity(),group.getSimpleName(), 1);
    }

    private void showPublishDialog() {
        getIBaseActivity().showPGDialog(null, getString(StringRes.vote_publishing));
    }

    private void dismissProgressDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    private String getSubjectText() {
        return subjectEdit.getText().toString().trim();
    }

    /**
     * Opens the visibility picker with the current code; the choice returns under request code 32.
     */
    private void onShareToClick(View v) {
        Intent shareToIntent = new Intent(LaunchVoteActivity.this, VoteReviewShareToActivity.class);
        shareToIntent.putExtra("share_to_k", shareToType);
        startActivityForResult(shareToIntent, 32);
    }

    /**
     * The presenter decides whether another attachment may be added; if not, the click does
     * nothing.
     */
    private void onAttachClick(View v) {
        boolean allow = attachManager.isAllowAddAttach();
        if (!allow) {
            return;
        }
        attachManager.startPickFile(null);
    }

    /**
     * Once the subject runs past five lines, the parent is told not to intercept touches during
     * down and move, so drags scroll the text field instead of the page. The block is released on
     * up. Returning false lets the EditText still handle the event itself.
     */
    private boolean onSubjectTouch(View view, MotionEvent motionEvent) {
        if (subjectEdit.getLineCount() > 5) {
            switch (motionEvent.getAction()) {
                //手指按下的时候
                case MotionEvent.ACTION_DOWN: {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                }
                //手指移动过程中
                case MotionEvent.ACTION_MOVE: {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                }
                //手指松开的时候
                case MotionEvent.ACTION_UP: {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }
            }
        }

        return false;
    }

    private void onBackClick(View v) {
        //如果内容区为空，直接退出，否则做二次询问提示
        if (subjectEmpty) {
            finish();
        } else {
            showAbandonDialog();
        }
    }

    private void onLaunchClick(View v) {
        //上传投票相关的信息到服务器
        submitVote();
    }

    private void onVoteTypeClick(View v) {
        Intent typeSetIntent = new Intent(this, VoteTypeSetActivity.class);
        // Passes the child count minus one as the maximum; four child views give 3. The chosen
        // type returns under request code 55.
        int optionsSize = optionsView.getChildCount() - 1;
        typeSetIntent.putExtra("max_vote_op", optionsSize);
        typeSetIntent.putExtra("vote_type", voteType);
        startActivityForResult(typeSetIntent, 55);
    }

    private void updateVoteType(int voteType, int optionsCount) {
        this.voteType = voteType;
        // The shown text depends on both the type and the option count passed in.
        String voteTypeDes = VoteTypeDescriber.getDescriptionByVoteType(voteType, optionsCount);
        voteTypeView.setText(voteTypeDes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result is ignored, so a cancelled picker leaves every setting unchanged.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 32: {//设置投票经内容可见
                if (data != null) {
                    shareToType = data.getIntExtra("share_to_k", 1);
                    updateShareToText(shareToType);
                }
                break;
            }
            case 55: {
                if (data != null) {
                    // A result without the extra yields -1, which is stored and described as is.
                    updateVoteType(data.getIntExtra("vote_type", -1),optionsView.getChildCount());
                }
                break;
            }
            case AkeyChatUtils.RESULT_CHOOSE_FILE: {//发送本地文件
                if (data != null) {
                    // File sending permission is checked when the picked file returns, not when
                    // the picker opens. A denied file is dropped with a toast.
                    if (!AccountManager.getInstance().isSupportFileSend()) {
                        Log.w(TAG, "forbidden send file");
                        getIBaseActivity().showToast(StringRes.forbidden_send_file);
                        return;
                    }
                    final Uri uri = data.getData();
                    Log.i(TAG, "send file from local: " + data.toString());
                    attachManager.addOneUploadFileTask(uri);
                }
                break;
            }
            default: {

                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Follows the same rule as onBackClick, so the system back key also asks before discarding
        // a typed subject.
        if (subjectEmpty) {
            super.onBackPressed();
        } else {
            showAbandonDialog();
        }
    }

    private void updateShareToText(int shareToType) {
        if (shareToType == 1) {
            shareToView.setText(StringRes.only_myself);
        } else if (shareToType == 2) {
            shareToView.setText(StringRes.group_owner_manager);
        } else if (shareToType == 3) {
            shareToView.setText(StringRes.all_public);
        } else {
            shareToView.setText(StringRes.only_myself);
        }
    }

    private void submitVote() {
        // First gate: someone who is not owner or manager may not create a vote when the group
        // disallows member votes.
        if (!group.isOwnerOrManager(AccountManager.getInstance().getUsername()) && !group.getAllowMembersVote()) {
            getIBaseActivity().showHintDialog(getString(StringRes.vote_not_allow_tips));
            return;
        }
        // Second gate: a non-manager in a group where only the owner may speak, or a muted member,
        // is stopped. If both apply, the muted message wins.
        if ((!group.isOwnerOrManager(AccountManager.getInstance().getUsername())&&group.isOnlyOwnerVoice())||group.isMemberBanSpeak(AccountManager.getInstance().getUsername())) {
            if(group.isMemberBanSpeak(AccountManager.getInstance().getUsername()))
                getIBaseActivity().showHintDialog(getString(StringRes.you_had_ban));
            else
                getIBaseActivity().showHintDialog(getString(StringRes.group_banned_select_mode));
            return;
        }
        //首先检查各个输入项合法性
        String subject = getSubjectText();
        if (TextUtils.isEmpty(subject)) {
            getIBaseActivity().showToast(getString(StringRes.vote_sub_empty_hint));
            return;
        }
        // The trimmed subject must be 2 to 1000 characters. For example, "a" has length 1 and gets
        // the size hint formatted with 1.
        if (subject.length() < 2 || subject.length() > 1000) {
            getIBaseActivity().showToast(String.format(getString(StringRes.vote_sub_size_limit_hint), subject.length()));
            return;
        }
        //检测敏感词
        if(AccountManager.getInstance().checkSensitive(subject)){
            getIBaseActivity().showToast(getString(StringRes.lng_sensitive_topic_fobid_send_info));
            return;
        }
        //检查选项
        List<String> curOptions = optionsView.getCurrentOptions();
        // Keys of uniSet record the options already seen, and idx is the 1-based option position
        // used in the messages. Checks run in order, empty, then exact duplicate, then over 100
        // characters, and the first failure stops publishing.
        Map<String, String> uniSet = new HashMap<>();
        int idx = 1;
        for (String op : curOptions) {
            if (TextUtils.isEmpty(op)) {
                getIBaseActivity().showToast(String.format(getString(StringRes.vote_option_empty_hint), idx));
                return;
            }
            if (uniSet.containsKey(op)) {
                getIBaseActivity().showToast(getString(StringRes.vote_option_repeat_hint));
                return;
            }
            if (op.length() > 100) {
                getIBaseActivity().showToast(String.format(getString(StringRes.vote_len_overflow_hint), idx, op.length()));
                return;
            }
            uniSet.put(op, op);
            ++idx;
        }
        //////////// 校验是否有附件文件成功 ////////////
        if(attachManager.isUploading()){
            getIBaseActivity().showToast(getString(StringRes.attachment_is_uploading_pls_wait));
            return;
        }
        List<TransmissionBean> failedAttachs = attachManager.getUploadFailedAttachs();
        if(failedAttachs!=null&&failedAttachs.size()>0){
            getIBaseActivity().showToast(String.format(getString(StringRes.attachment_upload_failed_x), failedAttachs.get(0).name));
            return;
        }
        //////////// 选项数量少于投票类型时提示已变更 /////////////////
        if (curOptions.size() < voteType) {
            getIBaseActivity().showToast(getString(StringRes.vote_op_changed));
            return;
        }

        //通过校验后，发起投票
        //获取 shareToType，设置VisiblePersonnel
        Akeychat.VisiblePersonnel visiblePersonnel;
        // Translates the visibility code into the protobuf enum sent with the request.
        if (3 == shareToType) {
            visiblePersonnel = Akeychat.VisiblePersonnel.ALL;
        } else if (2 == shareToType) {
            visiblePersonnel = Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR;
        } else {
            visiblePersonnel = Akeychat.VisiblePersonnel.ONESELF;
        }
        // The progress dialog is dismissed again in each onNext and onError branch.
        showPublishDialog();
        // createMucVote and the attachVoteFiles step both run on the io scheduler, and results are
        // delivered on the main thread. An exception thrown while linking attachments therefore
        // reaches onError.
        GroupManager.getInstance().createMucVote(group.getSimpleName(), subject, curOptions, voteType, attachManager.getUploadedAttachs(), visiblePersonnel)
                .map(vcr -> attachVoteFiles(vcr))
                .subscribeOn(RxSchedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Akeychat.MucVoteCreateResponse>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        dismissProgressDialog();
                        Log.i(TAG, "create muc vote excp");
                        // IQException and AKStrException get their own handling; a SpeakException
                        // becomes a speaking-limit tip, and anything else a generic failure toast.
                        if (e instanceof IQException) {
                            AkeyChatUtils.handleIQException((IQException) e);
                        } else if (e instanceof AKStrException) {
                            getIBaseActivity().showToast(((AKStrException) e).des);
                        } else if(e instanceof SpeakException){
                            int time = ((SpeakException) e).getTime();
                            String tip;
                            // With frequency 0, the wait time from the exception fills the tip and
                            // its first two characters are dropped. Otherwise the text "10" is
                            // used for frequency 1 and "5" for any other value.
                            if (group.getSpeakFrenquency()==0){
                                tip = getString(StringRes.tips_group_speak_limite, time+"").substring(2);
                            }else {
                                tip = getString(StringRes.tips_group_speak_limite, group.getSpeakFrenquency()==1?"10":"5");
                            }
                            getIBaseActivity().showToast(tip);
                        }else {
                            getIBaseActivity().showToast(getString(StringRes.vote_publish_failed));
                        }
                    }

                    @Override
                    public void onNext(Akeychat.MucVoteCreateResponse response) {
                        // Return code 10000000 is reported as the user being muted, and the screen
                        // stays open. attachVoteFiles skips linking for the same code.
                        if(response.getResult().getReturnCode()==10000000){
                            getIBaseActivity().showToast(getString(StringRes.you_had_ban));
                            dismissProgressDialog();
                            return;
                        }
                        getIBaseActivity().showToast(getString(StringRes.vote_publish_success));
                        dismissProgressDialog();
                        Log.i(TAG, "create muc vote success,id:" + response.getMucVoteId());
                        // This screen closes before the vote details screen opens. That screen
                        // receives the new vote id, the group simple name and a copy of the
                        // submitted options.
                        finish();
                        //跳转
                        Intent voteInfo = new Intent(LaunchVoteActivity.this, VoteInfoActivity.class);
                        voteInfo.putExtra("vote_id", response.getMucVoteId());
                        voteInfo.putExtra("aim_group", group.getSimpleName());
                        voteInfo.putStringArrayListExtra("vote_options", new ArrayList<>(curOptions));
                        startActivity(voteInfo);
                    }
                });

    }


    /////////////////////////////////////////////////////// 处理附件文件 ////////////////////////////////////////////
    /**
     * create vote之后调用，将已上传的附件关联到投票
     */
    private Akeychat.MucVoteCreateResponse attachVoteFiles(Akeychat.MucVoteCreateResponse vcr) throws Exception {
        //1. 将附件和vote关联
        if (vcr.getResult().getReturnCode()==10000000) {
            // The code that means muted is passed through without linking any files.
            return vcr;
        }
        //已经上传成功的附件添加path到vote
        List<TransmissionBean> attachPathList = attachManager.getUploadedTransmissionBean();
        // A null or empty uploaded list leaves the response untouched.
        if(attachPathList == null) return vcr;
        if(attachPathList.size() == 0) {
            return vcr;
        }
        // Files are keyed by the vote id written as a decimal string.
        MessageManager.addVoteOrReviewAttachPathList(Long.toString(vcr.getMucVoteId()), attachPathList);
        return vcr;
    }

    private void showAbandonDialog() {
        AKeyDialog abandonDialog = new AKeyDialog(this);
        // Cancel only closes the dialog; confirm closes it and then finishes the activity,
        // discarding the draft.
        abandonDialog.setViewWidth(330).setTip(StringRes.whether_to_abandon_the_vote)
                .setNegativeButton(StringRes.cancel, (view1) -> dismissDialog(abandonDialog, view1))
                .setPositiveButton(StringRes.confirm, view1 -> dismissAndFinish(abandonDialog, view1)).show();
    }

    private static void dismissDialog(AKeyDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    private void dismissAndFinish(AKeyDialog alertDialog, View view) {
        alertDialog.dismiss();
        finish();
    }

    @Override
    public RecyclerView recyclerView() {
        return uploadAttachList;
    }

    @Override
    public void inflateRecyclerView(RecyclerView.Adapter adapter) {
        // Each call installs a fresh vertical LinearLayoutManager before setting the adapter.
        uploadAttachList.setLayoutManager(new LinearLayoutManager(this));
        uploadAttachList.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The window feature request has to come before setContentView.
            requestWindowFeature(1);
            super.onCreate(savedInstanceState);
            setContentView(LayoutRes.activity_lauch_vote);
            init();

        } catch (Exception e) {
            // Any exception during setup is only printed, and the activity stays open in whatever
            // state init reached.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Null-checked because init can return before the presenter is created.
        if (attachManager != null) attachManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume applies colour changes broadcast while the receiver was
        // unregistered after onStop.
        updateTitleColor();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionRes.ACTION_REFRESH_TITLE_COLOR);
        registerReceiver(themeReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        // Balances the registration in onStart.
        unregisterReceiver(themeReceiver);
        super.onStop();
    }

    private void updateTitleColor() {
        // Does nothing while the group is null. Security groups get the sec colours and drawables,
        // all other groups the unsec ones.
        if (group != null&&group.isSecurity()) {
            mainHeadView.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            titleBackView.setBackgroundResource(DrawableRes.sec_title_selector);
            launchVoteView.setBackgroundResource(DrawableRes.sec_title_selector);
        } else if(group!=null){
            mainHeadView.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            titleBackView.setBackgroundResource(DrawableRes.unsec_title_selector);
            launchVoteView.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }
}
