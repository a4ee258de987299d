/*
 * Shows one group review task, with its scoring items, feedback, attachments and who has or hasn't
 * reviewed, and lets the user submit or edit their own review. initView reads the intent and
 * resolves the group, then calls loadReviewInfo. That method queries the server on an io thread,
 * runs loadReviewers there, and returns to the main thread for bindReviewInfo. bindReviewInfo
 * hands off to bindIndexItems, bindMyReviewResult, setMemberListVisible and setReviewListVisible.
 * Every action (submit, modify, close, delete, export, forward) goes through an RxJava call, and
 * the ones that change server state reload with loadReviewInfo(false). The fields reviewId, group,
 * reviewInfo, indexAdapter, isOriginator and hasGraded are shared by all of these, and initView
 * must run before any of them is used.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IQException;
import ak.im.module.ReviewIndexItem;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.AvatarManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.MaxHeightListView;
import ak.im.ui.view.MemberAvatarAdapter;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.Log;

import adapter.ReviewIndexAdapter;

import contract.AttachmentView;

import app.event.ReviewIdEvent;

import app.presenter.AttachmentAdapter;

import app.ids.ActionRes;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import app.view.RecyclerViewHost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat.MucReviewCloseResponse;
import com.asim.protobuf.Akeychat.MucReviewDeleteResponse;
import com.asim.protobuf.Akeychat.MucReviewInfo;
import com.asim.protobuf.Akeychat.MucReviewInfoQueryResponse;
import com.asim.protobuf.Akeychat.MucReviewItem;
import com.asim.protobuf.Akeychat.MucReviewResponse;
import com.asim.protobuf.Akeychat.MucReviewResult;
import com.asim.protobuf.Akeychat.OpBaseResult;
import com.asim.protobuf.Akeychat.TaskStatus;
import com.asim.protobuf.Akeychat.UserMucReviewResult;
import com.asim.protobuf.Akeychat.VisiblePersonnel;

import io.reactivex.schedulers.Schedulers;

import listener.SoftKeyboardListener;

import helper.DisplayNameHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.rx.RxObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * As a RecyclerViewHost, the activity gives out reviewAttachView and accepts an adapter for it.
 * The AttachmentAdapter built in initView is given this activity.
 */
public class ReviewInfoActivity extends SwipeBackActivity implements RecyclerViewHost {
    private static final String TAG = "ReviewInfoActivity";
    private TextView titleBackView;
    private TextView subjectView;
    private TextView visibleRangeView;
    private ImageView moreOpView;
    private TextView groupReviewView;
    private TextView indexTitleView;
    private TextView feedbackRangeHintView;//反馈信息的可见范围提示
    private EditText feedbackEditText;
    private Button reviewButton;

    private RecyclerView reviewedMemberView;
    private RecyclerView unreviewedMemberView;
    private View unreviewedLayout;
    private View reviewedLayout;
    private NestedScrollView reviewInfoLayout;
    private MaxHeightListView reviewListView;
    private AttachmentView attachAdapter;
    private RecyclerView indexRecyclerView;
    /**
     * Read from the "review_id" extra, with -1 as the default. Every server call and the
     * ReviewIdEvent match use it.
     */
    private long reviewId = -1;
    private ReviewIndexAdapter indexAdapter;
    /**
     * Resolved in initView from the "aim_group" extra. When it is null the activity finishes
     * before any load, so later methods use it without a null check.
     */
    private Group group;
    /**
     * Set in bindReviewInfo by comparing the current username with the originator. popupWindow
     * reads it to decide whether to reveal the delete and close buttons.
     */
    private boolean isOriginator;

    private View feedbackTitleView;
    private View emptyAreaView;
    private View mainHeadView;
    private RecyclerView reviewAttachView;
    private View reviewerDetailHintView;
    private View attachTitleView;
    /**
     * The latest snapshot from the server, set by bindReviewInfo. It stays null until the first
     * successful load, which is why the click handlers check it.
     */
    private MucReviewInfo reviewInfo;
    private String comeFrom;
    /**
     * Registered in onStart and unregistered in onStop for REFRESH_TITLE_ACTION, so the title
     * colours are reapplied only while the activity is started.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleStyle();
        }
    };
    boolean fromNewIntent = false;//通过onNewIntent重新进入时为true

    /**
     * Becomes true in bindIndexItems when the user already has a result and the task has scoring
     * items. It is passed, inverted, to indexAdapter.setAllowGrade to lock grading.
     */
    boolean hasGraded = false;//标识当前用户是否已经打过分



    /**
     * Deletes the task on an io thread and handles the result on the main thread. On success the
     * page finishes because the review no longer exists. On error the progress dialog is dismissed
     * and an IQException goes to the shared handler.
     */
    private void deleteReview() {
        showProgress(getString(StringRes.vote_deleting));
        GroupManager.getInstance().deleteMucReview(group.getSimpleName(), reviewId).subscribeOn(Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new RxObserver<MucReviewDeleteResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
            }

            @Override
            public void onNext(MucReviewDeleteResponse deleteResponse) {
                getIBaseActivity().dismissPGDialog();
                finish();
            }
        });
    }

    /**
     * Checks every scoring item against its allowed range, then requires scores or feedback and
     * caps feedback at 300 characters. A confirmation dialog appears only when scores are being
     * sent. Any failed check shows a toast and returns without sending anything.
     */
    private void submitReview() {
        String feedback;
        List<MucReviewItem> itemList = null;
        boolean checkLegal = true;//是否需要校验的标记，true：需要
        if (indexAdapter != null) {//检测打分项是否有非法的输入．
            for (ReviewIndexItem item : indexAdapter.getMList()) {
                String strMaxScore = item.getMaxScore();
                // A max score has the form "low-high", and both ends must be the same kind: both
                // single letters or both numbers.
                String[] maxVals = strMaxScore.split("-");
                // matches() tests the whole string, so this is true only for a one-character value
                // that fits the class.
                boolean max1NeverNumber = maxVals[0].matches("[a-z,A-Z]");
                boolean max2NeverNumber = maxVals[1].matches("[a-z,A-Z]");
                long max1 = -1;
                long max2 = -1;
                // When exactly one end is a letter, checkLegal becomes false and the else branch
                // rejects the item as badly configured.
                if (max1NeverNumber || max2NeverNumber) {
                    checkLegal = max1NeverNumber && max2NeverNumber;
                    if (checkLegal) {//均不是数字，走下面的判断
                        String score = item.getCurScore();
                        if (TextUtils.isEmpty(score)) {
                            getIBaseActivity().showToast(StringRes.grade_warn2);
                            return;
                        }
                        // The two letters are ordered to build a character class. For example,
                        // "e-a" splits to ["e","a"]; "e".compareTo("a") > 0, so the class is
                        // "[a-e]". A score of "c" then passes and "x" fails.
                        if (maxVals[0].compareTo(maxVals[1]) > 0) {//字母顺序排在前面的为起始值max1,排在靠后的为max2;
                            strMaxScore = "[" + maxVals[1] + "-" + maxVals[0] + "]";
                        } else {
                            strMaxScore = "[" + maxVals[0] + "-" + maxVals[1] + "]";
                        }
                        // The score must be exactly one character inside the class, so "cc" is
                        // rejected.
                        checkLegal = score.matches(strMaxScore);
                        if (!checkLegal) {
                            getIBaseActivity().showToast(getString(StringRes.review_index_score_limit_hint3));
                            return;
                        }
                    } else {//一个是字母一个不是，提示配置不对
                        getIBaseActivity().showToast(StringRes.review_index_score_limit_hint3);
                        return;
                    }
                } else {//两值都是数字，走下面的判断
                    if (TextUtils.isEmpty(item.getCurScore())) {
                        getIBaseActivity().showToast(StringRes.grade_warn2);
                        return;
                    }
                    // Numeric bounds are inclusive. For example, "1-10" accepts 1 through 10 and
                    // rejects "0" or "11".
                    max1 = Long.parseLong(maxVals[0]);
                    max2 = Long.parseLong(maxVals[1]);
                    try {
                        // A score that is not a whole number throws NumberFormatException here,
                        // and the catch shows the same range hint.
                        long curValue = Long.parseLong(item.getCurScore());
                        checkLegal = curValue >=max1 && curValue <= max2;
                        if (!checkLegal) {
                            getIBaseActivity().showToast(getString(StringRes.review_index_score_limit_hint3));
                            return;
                        }
                    }catch (NumberFormatException e){
                        getIBaseActivity().showToast(getString(StringRes.review_index_score_limit_hint3));
                        e.printStackTrace();
                        return;
                    }
                }
            }
            // This is reached only after every item passes. If indexAdapter is null, itemList
            // stays null and only feedback can be sent.
            itemList = indexAdapter.getProtoReviewItemList();
        }

        feedback = feedbackEditText.getText().toString().trim();
        boolean needConfirmed = true;
        // With no scores, feedback is required, and submitting it alone skips the confirmation
        // dialog.
        if (itemList == null || itemList.size() == 0) {//当未打分的情况，检查反馈内容
            if (TextUtils.isEmpty(feedback)) {
                getIBaseActivity().showToast(getString(StringRes.feedback_empty_hint));
                return;
            } else {
                needConfirmed = false;
            }
        }
        // The limit counts the trimmed text, and the toast reports the actual length.
        if (feedback.length() > 300) {
            getIBaseActivity().showToast(String.format(getString(StringRes.feedback_limit), feedback.length()));
            return;
        }

        if (needConfirmed) {
            // The lambda needs effectively final copies of the values it captures.
            String finalFeedback = feedback;
            List<MucReviewItem> finalItemList = itemList;
            getIBaseActivity().showAlertDialog(getString(StringRes.do_review_hint), v -> confirmSubmit(finalFeedback, finalItemList, v));
        } else {
            doSubmitReview(feedback, itemList);
        }
    }

    /**
     * Closes the popup first, then refuses the export when the account may not send files.
     */
    private void exportCsv() {
        getIBaseActivity().dismissFullWindowDialog();
        if (!AccountManager.getInstance().isSupportFileSend()) {
            Log.w(TAG, "forbidden send file");
            getIBaseActivity().showToast(StringRes.forbidden_send_file);
            return;
        }
        AkeyChatUtils.exportCSV(group, reviewInfo, getIBaseActivity());
    }


    /**
     * Reads the "come_from", "review_id" and "aim_group" extras, finds the views, sets up
     * listeners and starts the first load. It runs again from onNewIntent, so it also resets
     * visibility for a new review.
     */
    private void initView(Intent intent) {
        this.comeFrom = intent.getStringExtra("come_from");
        reviewId = intent.getLongExtra("review_id", -1);
        titleBackView = findViewById(ViewIds.tv_title_back);
        moreOpView = findViewById(ViewIds.iv_other_op);
        subjectView = findViewById(ViewIds.tv_review_subject);
        visibleRangeView = findViewById(ViewIds.tv_visual_range);
        feedbackEditText = findViewById(ViewIds.ev_review_feedback);
        reviewButton = findViewById(ViewIds.btn_review);
        reviewInfoLayout = findViewById(ViewIds.review_info_layout);
        // The visibility hint stays hidden until the TextWatcher sees typed text.
        feedbackRangeHintView = findViewById(ViewIds.tv_feedback_visible_range_hint); feedbackRangeHintView.setVisibility(View.GONE);

        reviewedMemberView = findViewById(ViewIds.gv_reviewed_member);
        unreviewedMemberView = findViewById(ViewIds.gv_un_reviewed_member);
        reviewedLayout = findViewById(ViewIds.ll_review_view);
        unreviewedLayout = findViewById(ViewIds.ll_unreview_view);
        reviewListView = findViewById(ViewIds.reviews);
        attachTitleView = findViewById(ViewIds.attach_title);
        reviewAttachView = findViewById(ViewIds.review_attach_view);
        feedbackTitleView = findViewById(ViewIds.feedback_title);
        reviewerDetailHintView = findViewById(ViewIds.tv_reviewer_detail_hint);

        reviewButton.setOnClickListener(this::onReviewClick);
        moreOpView.setOnClickListener(this::onMoreClick);

        mainHeadView = findViewById(ViewIds.main_head);
        emptyAreaView = findViewById(ViewIds.empty_area);
        titleBackView.setOnClickListener(this::onBackClick);
        // The "aim_group" extra is turned into a simple name, and the group is looked up by that
        // name.
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(intent.getStringExtra("aim_group")));

        // Returning here keeps every later line, and every server call, from running without a
        // group.
        if (group == null) {
            Log.w(TAG, "group is null finish activity.");
            finish();
            return;
        }
        // Only the empty placeholder shows until bindReviewInfo fills the content. The action
        // button and the more menu stay hidden until the visibility rules allow them.
        emptyAreaView.setVisibility(View.VISIBLE);
        reviewInfoLayout.setVisibility(View.GONE);
        reviewButton.setVisibility(View.GONE);
        moreOpView.setVisibility(View.GONE);

        // The feedback cursor is shown only while the soft keyboard is open.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardClose() {
                feedbackEditText.setCursorVisible(false);
            }

            @Override
            public void softKeyboardOpen() {
                feedbackEditText.setCursorVisible(true);
            }
        });
        // The attachment adapter must exist before a load completes, because bindReviewInfo calls
        // inflateData on it.
        attachAdapter = new AttachmentAdapter(this, this.getIBaseActivity(), 1);
        indexTitleView = findViewById(ViewIds.tv_review_index_title);
        groupReviewView = findViewById(ViewIds.tv_1);
        groupReviewView.setOnClickListener(this::onGroupReviewClick);
        indexRecyclerView = findViewById(ViewIds.rv_index);
        // The first load shows a query dialog, and only this load turns a failure into the empty
        // state.
        loadReviewInfo(true);

        // The hint shows only while the user has no saved result and the box has text. Otherwise
        // it is hidden.
        feedbackEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!reviewInfo.getResult().hasMyReviewResult() && s.length() > 0) {//只有当用户未打分时才有这个提示．
                    displayFeedbackVisibleRangeHint();
                }else {
                    hideFeedbackVisibleRangeHint();
                }
            }
        });
    }

    /**
     * When the user already has a result, the box is prefilled with the saved feedback, the cursor
     * goes to the end, editing is disabled if the task is closed, and the button switches to
     * modifying. Otherwise the button submits a new review. Either way this replaces the click
     * listener set in initView.
     */
    private void bindMyReviewResult(MucReviewResult result) {
        UserMucReviewResult myReviewResult = result.getMyReviewResult();
        feedbackEditText.setVisibility(View.VISIBLE);
        if (result.hasMyReviewResult()) {
            if (myReviewResult.hasFeedback()) {
                feedbackEditText.setText(myReviewResult.getFeedback());
                feedbackEditText.setSelection(myReviewResult.getFeedback().length());
            } else {
                feedbackEditText.setText("");
            }
            if (TaskStatus.Closed == reviewInfo.getStatus()) {
                feedbackEditText.setEnabled(false);
            }
            reviewButton.setText(getString(StringRes.modify_feedback));
            // The saved result is captured for modifyFeedback, although modifyFeedback reads the
            // current one from reviewInfo again.
            reviewButton.setOnClickListener(v -> onModifyClick(myReviewResult, v));
        } else {
            reviewButton.setOnClickListener(v -> onSubmitClick(v));
        }
    }

    private void setAttachVisible(boolean isVisible) {
        if (isVisible) {
            attachTitleView.setVisibility(View.VISIBLE);
            reviewAttachView.setVisibility(View.VISIBLE);
        } else {
            attachTitleView.setVisibility(View.GONE);
            reviewAttachView.setVisibility(View.GONE);
        }
    }

    /**
     * Reviewer avatars are bound only when the list is made visible. Hiding it leaves any earlier
     * adapters in place.
     */
    private void setMemberListVisible(boolean isVisible, MucReviewInfo reviewInfo) {
        if (isVisible) {
            reviewerDetailHintView.setVisibility(View.VISIBLE);
            reviewedMemberView.setVisibility(View.VISIBLE);
            unreviewedMemberView.setVisibility(View.VISIBLE);
            bindReviewerMembers(reviewInfo);
        } else {
            reviewerDetailHintView.setVisibility(View.GONE);
            reviewedMemberView.setVisibility(View.GONE);
            unreviewedMemberView.setVisibility(View.GONE);
        }
    }

    /**
     * When the server sends no per-user results, only the user's own result is listed. For
     * example, an empty list plus an existing own result gives one row. With neither, the list is
     * empty.
     */
    private void setReviewListVisible(boolean isVisible, MucReviewResult result) {
        if (isVisible) {
            List<UserMucReviewResult> reviewList = result.getUserReviewResultListList();
            if (reviewList == null || reviewList.size() < 1) {
                reviewList = new ArrayList<>();
                if (result.hasMyReviewResult()) {
                    reviewList.add(result.getMyReviewResult());
                }
            }
            bindFeedbackList(reviewList);
            reviewListView.setVisibility(View.VISIBLE);
            feedbackTitleView.setVisibility(View.VISIBLE);
        } else {
            reviewListView.setVisibility(View.GONE);
            feedbackTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the confirmation dialog, then sends the values captured in submitReview.
     */
    private void confirmSubmit(String finalFeedback, List finalItemList, View v) {
        getIBaseActivity().dismissAlertDialog();
        doSubmitReview(finalFeedback, finalItemList);
    }

    private void onReviewClick(View v) {
        submitReview();
    }

    private void onMoreClick(View v) {
        popupWindow();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onGroupReviewClick(View v) {
        AkeyChatUtils.startGroupReviewActivity(getIBaseActivity(), group.getSimpleName());
    }

    private void onModifyClick(UserMucReviewResult finalMyReviewResult, View v) {
        modifyFeedback(finalMyReviewResult);
    }

    private void onSubmitClick(View v) {
        submitReview();
    }


    private void onExportClick(View v) {
        exportCsv();
    }

    private void onCancelDialogClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    private void onDeleteClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        if (reviewInfo != null) deleteReview();
    }

    private void onCloseVoteClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        if (reviewInfo != null) closeReview();
    }

    private void onTransmitClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        if (reviewInfo != null) {
            if (!AccountManager.getInstance().isSupportFileSend()) {
                Log.w(TAG, "forbidden send file");
                getIBaseActivity().showToast(StringRes.forbidden_send_file);
                return;
            }
            AkeyChatUtils.transmitReviewFeedback(group, reviewInfo, this);
        }
    }

    /**
     * Runs inside map() on the io thread. For each reviewer who is not a group member it fetches
     * user info, so later display-name lookups can find them. The response is returned unchanged.
     */
    private MucReviewInfoQueryResponse loadReviewers(MucReviewInfoQueryResponse resp) throws Exception {
        List<UserMucReviewResult> reviewList = resp.getMucReviewInfo().getResult().getUserReviewResultListList();
        if (reviewList.size() > 0) {
            for (UserMucReviewResult reviewResult : reviewList) {
                if (!group.isMemberInGroup(reviewResult.getReviewer())) {
                    UserManager.getInstance().getUserInfoByName(reviewResult.getReviewer(), true, false);
                }
            }
        }
        return resp;
    }

    /**
     * Sends only edited feedback, with null as the item list. Its checks run in order: unchanged,
     * empty, then over 300 characters.
     */
    private void modifyFeedback(UserMucReviewResult finalMyReviewResult) {
        String feedback = feedbackEditText.getText().toString().trim();
        MucReviewResult mucResult = reviewInfo.getResult();
        UserMucReviewResult reviewResult = null;
        if (mucResult != null) {
            reviewResult = mucResult.getMyReviewResult();
        }
        String oldFeedback = reviewResult != null ? reviewResult.getFeedback() : null;
        // The unchanged check comes first. So clearing the box when the saved feedback was already
        // empty shows "not changed", not the empty-feedback hint.
        if (feedback.equals(oldFeedback)) {
            getIBaseActivity().showToast(StringRes.feedback_not_changed);
            return;
        }
        if (TextUtils.isEmpty(feedback)) {
            getIBaseActivity().showToast(getString(StringRes.feedback_empty_hint));
            return;
        }
        if (feedback.length() > 300) {
            getIBaseActivity().showToast(String.format(getString(StringRes.feedback_limit), feedback.length()));
            return;
        }
        showProgress(getString(StringRes.modifying_feedback));
        GroupManager.getInstance().doReview(group.getSimpleName(), reviewId, feedback, null).subscribeOn(Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new RxObserver<MucReviewResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e != null) e.printStackTrace();
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
                Log.w(TAG, "vote excp");
            }

            @Override
            public void onNext(MucReviewResponse resp) {
                getIBaseActivity().dismissPGDialog();
                getIBaseActivity().showToast(StringRes.modify_success);
                getIBaseActivity().closeInput();
                feedbackEditText.clearFocus();
                // Reloads without a dialog so the shown result matches the server.
                loadReviewInfo(false);
            }
        });
    }

    /**
     * Only an initial load (showDialog true) shows the query dialog and turns an error into the
     * empty state. A failed silent reload only logs and leaves the current view as it is.
     */
    private void loadReviewInfo(boolean showDialog) {
        if (showDialog) showQueryDialog();
        // subscribeOn(io) applies to the whole upstream, so both the query and loadReviewers run
        // off the main thread.
        GroupManager.getInstance().queryMucReviewInfo(group.getSimpleName(), reviewId).map(resp -> loadReviewers(resp)).subscribeOn(Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new RxObserver<MucReviewInfoQueryResponse>() {
            @Override
            public void onError(Throwable e) {
                if (showDialog) {
                    dismissQueryDialog();
                    if (e instanceof IQException) {
                        AkeyChatUtils.handleIQException((IQException) e);
                    }
                    if (e != null) e.printStackTrace();
                    emptyAreaView.setVisibility(View.VISIBLE);
                    reviewInfoLayout.setVisibility(View.GONE);
                    findViewById(ViewIds.ll_bottom_layout).setVisibility(View.GONE);
                }
                Log.w(TAG, "query vote info error");
            }

            @Override
            public void onNext(MucReviewInfoQueryResponse resp) {
                reviewInfoLayout.setVisibility(View.VISIBLE);
                dismissQueryDialog();
                // The fresh info goes to GroupManager before the UI is bound.
                GroupManager.getInstance().generateReview(resp.getMucReviewInfo());
                // Editing is re-enabled on every load because bindMyReviewResult disables it only
                // when the task is closed. An earlier disable must not stay after a reload.
                feedbackEditText.setEnabled(true);
                feedbackEditText.setFocusable(true);
                feedbackEditText.setFocusableInTouchMode(true);
                bindReviewInfo(resp.getMucReviewInfo());
            }
        });
    }

    /**
     * 绑定打分项．
     * @param mucReviewInfo
     */
    private void bindIndexItems(MucReviewInfo mucReviewInfo) {
        // Merges the task's scoring items with the user's saved scores by item id. An item with no
        // saved score gets "" as its current score.
        List<MucReviewItem> itemList = mucReviewInfo.getMucReviewItemListList();//拿到任务所有的打分项目
        List<MucReviewItem> resultList = null;
        if (mucReviewInfo.getResult().hasMyReviewResult()) {
            resultList = mucReviewInfo.getResult().getMyReviewResult().getMucReviewItemListList();//当前用户的打分项
            hasGraded = !itemList.isEmpty();//当前用户已经打过分了．
        }
        if (itemList == null || itemList.size() == 0) {
            indexTitleView.setVisibility(View.GONE);
            indexRecyclerView.setVisibility(View.GONE);
        } else {
            indexTitleView.setVisibility(View.VISIBLE);
            indexRecyclerView.setVisibility(View.VISIBLE);
            List<ReviewIndexItem> mList = new ArrayList<>(itemList.size());
            int i = 0;
            for (MucReviewItem item : itemList) {
                String curScore = "";
                if (resultList != null && resultList.size() > 0) {
                    for (MucReviewItem reviewItem : resultList) {
                        // For example, items with ids 1 and 2 and a saved result containing only
                        // id 2 with score "8" give rows with scores "" and "8".
                        if (reviewItem.getItemId() == item.getItemId()) {
                            curScore = reviewItem.getCurrentScore();
                            i++;
                            break;
                        }
                    }
                }
                mList.add(new ReviewIndexItem(item.getItemId(), item.getName(), item.getMaxScore(), curScore));
            }
            // The first bind creates the adapter and layout manager. Later reloads call
            // refreshData so the same adapter is reused.
            if (indexAdapter == null) {
                //不限制空间的情况下，设置This makes it possible for the RecyclerView to measure itself so that it fits any contents.如果内部没有设置固定的高度，则此参数要设置为true.
                indexAdapter = new ReviewIndexAdapter(this, mList);
                indexAdapter.setMakeItemLRPaddingZero(true);
                indexRecyclerView.setAdapter(indexAdapter);

                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                // Auto-measure lets the list size itself to its content inside the
                // NestedScrollView, and turning off nested scrolling leaves scrolling to the outer
                // view.
                layoutManager.setAutoMeasureEnabled(true);
                indexRecyclerView.setLayoutManager(layoutManager);
                indexRecyclerView.setHasFixedSize(true);
                indexRecyclerView.setNestedScrollingEnabled(false);
            } else {
                indexAdapter.refreshData(mList);
            }
            // Once the user has graded, the adapter is told not to allow grading.
            indexAdapter.setAllowGrade(!hasGraded);
            indexAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the snapshot, then fills in the originator, subject, visibility label, attachments
     * and scoring items. It then picks the full or restricted layout and finally applies the
     * running or stopped status. The originator's name comes from the group member entry, then the
     * cached user info, and is blank if neither exists.
     */
    private void bindReviewInfo(MucReviewInfo reviewInfo) {
        this.reviewInfo = reviewInfo;
        String reviewOriginator = reviewInfo.getOriginator();
        GroupUser groupUser = group.getMemberByName(reviewOriginator);
        TextView launcherNameView = findViewById(ViewIds.tv_review_launcher);
        if (groupUser != null) {
            launcherNameView.setText(DisplayNameHelper.getGroupUserDisplayNameWithOrg(groupUser, group));
        } else {
            User user = UserManager.getInstance().getUserInfoByName(reviewOriginator, false, false);
            if (user != null) {
                launcherNameView.setText(DisplayNameHelper.getUserDisplayNameWithOrg(user));
            } else {
                launcherNameView.setText(null);
            }
        }

        ImageView launcherAvatarView = findViewById(ViewIds.iv_review_launcher);
        AvatarManager.getInstance().displayUserAvatar(reviewOriginator, launcherAvatarView);

        TaskStatus taskStatus = reviewInfo.getStatus();
        ImageView statusView = findViewById(ViewIds.tv_review_running_status);


        subjectView.setText(reviewInfo.getSubject());
        VisiblePersonnel visiblePositions = reviewInfo.getVisiblePersonnel();
        if (visiblePositions == VisiblePersonnel.ALL) {
            visibleRangeView.setText(StringRes.review_visible_all);
        } else if (visiblePositions == VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
            visibleRangeView.setText(StringRes.review_visible_manager);
        } else {
            visibleRangeView.setText(StringRes.review_visible_only_myself);
        }

        if (reviewInfo.getAttachmentListCount() > 0) {
            setAttachVisible(true);
            // Local attachment paths are looked up by the review id as a string.
            JSONArray ids = MessageManager.getAttachPathList(Long.toString(reviewInfo.getMucReviewId()));
            attachAdapter.inflateData(reviewInfo.getAttachmentListList(), ids);
        } else {
            setAttachVisible(false);
        }

        MucReviewResult result = reviewInfo.getResult();
        String currentUser = AccountManager.getInstance().getUsername();
        boolean isOwnerOrManager = group.isOwnerOrManager(currentUser);
        isOriginator = currentUser.equals(reviewOriginator);

        bindIndexItems(reviewInfo);

        // The full layout shows for the originator, for an owner or manager when visibility is
        // MUCOWNER_AND_ADMINISTRATOR, and for anyone when it is ALL. Everyone else sees their own
        // feedback box but no member or feedback lists, and gets the group review entry instead.
        if (isOriginator || (VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR == visiblePositions && isOwnerOrManager) || VisiblePersonnel.ALL == visiblePositions) {
            moreOpView.setVisibility(View.VISIBLE);
            setMemberListVisible(true, reviewInfo);
            bindMyReviewResult(result);
            setReviewListVisible(true, result);
        } else {
            visibleRangeView.setVisibility(View.GONE);
            groupReviewView.setVisibility(View.VISIBLE);
            setMemberListVisible(false, reviewInfo);
            if (result != null) {
                bindMyReviewResult(result);
                setReviewListVisible(false, result);
            } else {
                feedbackEditText.setVisibility(View.GONE);
                setAttachVisible(false);
                setReviewListVisible(false, result);
                setMemberListVisible(false, reviewInfo);
            }
        }

        // A running task shows the submit or modify button. Otherwise the button is hidden, and
        // the feedback box is also hidden if the user never reviewed.
        if (TaskStatus.Running == taskStatus) {
            //设置图标为正在进行
            statusView.setImageResource(DrawableRes.ic_task_running);
            //显示评论按钮

            reviewButton.setVisibility(View.VISIBLE);

        } else {
            //设置图标为已经停止
            statusView.setImageResource(DrawableRes.ic_task_stop);
            //隐藏评论按钮
            if (!result.hasMyReviewResult()) {
                feedbackEditText.setVisibility(View.GONE);
            }
            reviewButton.setVisibility(View.GONE);
        }
        // Content is bound, so the empty placeholder is removed.
        emptyAreaView.setVisibility(View.GONE);
    }

    /**
     * Builds the reviewed and unreviewed avatar rows, each ending with a summary cell that carries
     * a count. Both rows are hidden when there is no info or result, or when visibility rules hide
     * avatars.
     */
    private void bindReviewerMembers(MucReviewInfo reviewInfo) {
        if (reviewInfo == null) {
            reviewedLayout.setVisibility(View.GONE);
            unreviewedLayout.setVisibility(View.GONE);
            return;
        }

        MucReviewResult result = reviewInfo.getResult();
        if (result == null) {
            reviewedLayout.setVisibility(View.GONE);
            unreviewedLayout.setVisibility(View.GONE);
            return;
        }

        VisiblePersonnel visiblePositions = reviewInfo.getVisiblePersonnel();
        String currentUser = AccountManager.getInstance().getUsername();
        // Reads this.reviewInfo, which bindReviewInfo set to the same object before calling here
        // through setMemberListVisible.
        boolean isLauncher = currentUser.equals(this.reviewInfo.getOriginator());
        List<UserMucReviewResult> reviewResultList = result.getUserReviewResultListList();
        // Avatars are hidden for a non-originator when visibility is ONESELF, and for a
        // non-originator who is not an owner or manager when it is MUCOWNER_AND_ADMINISTRATOR;
        // every other case shows them.
        if (!((!isLauncher && VisiblePersonnel.ONESELF == visiblePositions) || (!isLauncher && !group.isOwnerOrManager(currentUser) && VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR == visiblePositions))) {
            visibleRangeView.setVisibility(View.VISIBLE);
            if (visiblePositions == VisiblePersonnel.ALL) {
                visibleRangeView.setText(StringRes.review_visible_all);
            } else if (visiblePositions == VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
                visibleRangeView.setText(StringRes.review_visible_manager);
            } else {
                visibleRangeView.setText(StringRes.review_visible_only_myself);
            }
            GroupManager.getInstance().generateReview(reviewInfo);
            ArrayList<GroupUser> reviewerList = new ArrayList<>();
            ArrayList<String> reviewerName = new ArrayList<>();
            if (reviewResultList != null) {
                for (UserMucReviewResult reviewResult : reviewResultList) {
                    String reviewer = reviewResult.getReviewer();
                    GroupUser user = group.getMemberByName(reviewer);
                    // Each reviewer, with its member entry or null when not in the group, goes to
                    // GroupManager to fill reviewerList.
                    GroupManager.getInstance().handleGroupUserForVoteAndReview(reviewerList, user, reviewResult.getReviewer(), 5);
                    reviewerName.add(reviewResult.getReviewer());
                }
            }
            // The unreviewed avatars come from the group, given the names of those who have
            // reviewed.
            ArrayList<GroupUser> unReviewerList = group.getSomeGroupUser(reviewerName, 5);
            if (reviewerList.size() >= 1) {
                // A GroupUser with an empty User serves as the summary cell, and its nickname
                // carries the count. For example, 3 results give had_review_x_x formatted with 3.
                GroupUser moreGroupUser = new GroupUser(new User());
                moreGroupUser.setmNickname(String.format(getString(StringRes.had_review_x_x), reviewResultList.size()));
                reviewerList.add(moreGroupUser);
                MemberAvatarAdapter avatarAdapter = new MemberAvatarAdapter(this, reviewerList);
                reviewedMemberView.setAdapter(avatarAdapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                reviewedMemberView.setLayoutManager(layoutManager);
                // Freezing the layout stops the horizontal row from scrolling or relaying out.
                reviewedMemberView.setLayoutFrozen(true);
                reviewedLayout.setVisibility(View.VISIBLE);
            } else {
                reviewedLayout.setVisibility(View.GONE);
            }

            if (unReviewerList != null && unReviewerList.size() >= 1) {
                GroupUser moreUnReviewer = new GroupUser(new User());
                // The unreviewed count is the real member count minus the reviewer count. For
                // example, 10 members and 3 reviewers give 7.
                moreUnReviewer.setmNickname(String.format(getString(StringRes.unreview_x_x), group.getRealGroupMemberCount() - reviewerName.size()));
                unReviewerList.add(moreUnReviewer);
                MemberAvatarAdapter unreviewedAdapter = new MemberAvatarAdapter(this, unReviewerList);
                unreviewedMemberView.setAdapter(unreviewedAdapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                unreviewedMemberView.setLayoutManager(layoutManager);
                unreviewedMemberView.setLayoutFrozen(true);
                unreviewedLayout.setVisibility(View.VISIBLE);
            } else {
                unreviewedLayout.setVisibility(View.GONE);
            }
        } else {
            reviewedLayout.setVisibility(View.GONE);
            unreviewedLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Each row reads "nickname : feedback", or just the feedback when no display name is found.
     * The list height is then set to fit every row.
     */
    private void bindFeedbackList(List<UserMucReviewResult> reviewResultList) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, LayoutRes.review_item);
        for (UserMucReviewResult reviewResult : reviewResultList) {
            String nickName = GroupManager.getInstance().getDisplayNickForGroupMember(group,reviewResult.getReviewer(),this);
            if (TextUtils.isEmpty(nickName))
                adapter.add(reviewResult.getFeedback());
            else
                adapter.add(nickName + " : " + reviewResult.getFeedback());
        }
        reviewListView.setAdapter(adapter);
        // The list sits in a scroll view, so it gets an explicit height instead of scrolling on
        // its own.
        setListViewHeightBasedOnChildren(reviewListView, adapter);

    }

    /**
     * Security groups get the secure title colours and selectors, and other groups get the normal
     * ones. This runs in onResume and whenever the refresh broadcast arrives.
     */
    private void refreshTitleStyle(){
        if(group!=null && group.isSecurity()) {
            mainHeadView.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            titleBackView.setBackgroundResource(DrawableRes.sec_title_selector);
            groupReviewView.setBackgroundResource(DrawableRes.sec_title_selector);
            groupReviewView.setTextColor(ContextCompat.getColor(this, ColorRes.sec_title_txt_color));
            moreOpView.setBackgroundResource(DrawableRes.sec_title_selector);
        }else{
            mainHeadView.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            titleBackView.setBackgroundResource(DrawableRes.unsec_title_selector);
            groupReviewView.setTextColor(ContextCompat.getColor(this, ColorRes.unsec_title_txt_color));
            groupReviewView.setBackgroundResource(DrawableRes.unsec_title_selector);
            moreOpView.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    private void showClosingDialog() {
        getIBaseActivity().showPGDialog(getString(StringRes.closing_review_pls_wait));
    }

    private void dismissQueryDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Sends scores and feedback. Return code 0 shows the success toast, and any other code shows
     * the server's description. Return code 20303 closes the page instead of reloading.
     */
    private void doSubmitReview(String finalFeedback, List finalItemList) {
        showProgress(getString(StringRes.do_reviewing));
        GroupManager.getInstance().doReview(this.group.getSimpleName(), this.reviewId, finalFeedback, finalItemList).subscribeOn(Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new RxObserver<MucReviewResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e != null) e.printStackTrace();
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
                Log.w(TAG, "vote excp");
            }

            @Override
            public void onNext(MucReviewResponse resp) {
                getIBaseActivity().dismissPGDialog();
                feedbackEditText.clearFocus();
                OpBaseResult baseResult = resp.getResult();
                if (baseResult.getReturnCode() == 0) {
                    getIBaseActivity().showToast(StringRes.review_success);
                } else {
                    getIBaseActivity().showToast(baseResult.getDescription());
                    if (baseResult.getReturnCode() == 20303) {//服务端返回该码时直接关闭页面
                        finish();
                        getIBaseActivity().closeInput();
                        return;
                    }
                }
                // Both success and non-20303 failures reload, so the view shows the server's
                // current state.
                loadReviewInfo(false);
                getIBaseActivity().closeInput();
            }
        });
    }

    /**
     * 下拉菜单
     */
    private void popupWindow() {
        View layout = getLayoutInflater().inflate(LayoutRes.popup_delete_vote, null);
        Button onKeepForwardBtn = layout.findViewById(ViewIds.btn_do);
        Button exportRawCsvBtn = layout.findViewById(ViewIds.btn_export_csv);
        exportRawCsvBtn.setOnClickListener(this::onExportClick);
        onKeepForwardBtn.setText(StringRes.delete_review);
        Button cancelBtn = layout.findViewById(ViewIds.btn_cancel);
        cancelBtn.setOnClickListener(this::onCancelDialogClick);
        layout.setOnClickListener(this::onCancelDialogClick);
        onKeepForwardBtn.setOnClickListener(this::onDeleteClick);
        Button closeVoteBtn = layout.findViewById(ViewIds.btn_close_vote);
        closeVoteBtn.setText(StringRes.end_review);
        closeVoteBtn.setOnClickListener(this::onCloseVoteClick);
        Button transmitVoteBtn = layout.findViewById(ViewIds.btn_transmit_feedback);
        transmitVoteBtn.setOnClickListener(this::onTransmitClick);
        if(reviewInfo.getMucReviewItemListCount() > 0){//当且仅当含有打分项的结果才有打分导出页面
            exportRawCsvBtn.setVisibility(View.VISIBLE);
        }else {
            exportRawCsvBtn.setVisibility(View.GONE);
        }
        if (isOriginator) {
            onKeepForwardBtn.setVisibility(View.VISIBLE);
            closeVoteBtn.setVisibility(View.VISIBLE);
        }
        // This runs after the export visibility is set, so a file-send restriction hides export
        // and forward whatever the earlier checks chose.
        if (!AccountManager.getInstance().isSupportFileSend()) {
            Log.w(TAG, "forbidden send file");
            transmitVoteBtn.setVisibility(View.GONE);
            exportRawCsvBtn.setVisibility(View.GONE);
        }
        getIBaseActivity().showFullWindowDialog(layout);
    }

    private void showQueryDialog() {
        getIBaseActivity().showPGDialog(getString(StringRes.querying_pls_wait));
    }

    /**
     * After a successful close, the reload shows the stopped status and hides the submit button.
     */
    private void closeReview() {
        showClosingDialog();
        GroupManager.getInstance().closeMucReview(this.group.getSimpleName(), reviewId).subscribeOn(Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new RxObserver<MucReviewCloseResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e instanceof IQException) {
                    AkeyChatUtils.handleIQException((IQException) e);
                }
            }

            @Override
            public void onNext(MucReviewCloseResponse reviewCloseResp) {
                getIBaseActivity().dismissPGDialog();
                loadReviewInfo(false);
            }
        });
    }

    private void showProgress(String msg) {
        getIBaseActivity().showPGDialog(msg);
    }

    /**
     * 在评论区，若未标明反馈的可见范围，给出提示信息．
     */
    public void displayFeedbackVisibleRangeHint() {
        if(reviewInfo != null){
            VisiblePersonnel mVisibleRange = reviewInfo.getVisiblePersonnel();
            feedbackRangeHintView.setVisibility(View.VISIBLE);
            if(mVisibleRange == VisiblePersonnel.ALL){
                feedbackRangeHintView.setText(StringRes.review_feedback_hint_all);
            }else if(mVisibleRange == VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR){
                feedbackRangeHintView.setText(StringRes.review_feedback_hint_manager);
            }else {
                feedbackRangeHintView.setText(StringRes.review_feedback_hint_only_launcher);
            }
        }
    }
    /**
     * 在评论区，隐藏未标明反馈的可见范围提示信息．
     */
    public void hideFeedbackVisibleRangeHint() {
        feedbackRangeHintView.setVisibility(View.GONE);
    }
    /**
     * Attachments are listed vertically in reviewAttachView.
     */
    @Override
    public void inflateRecyclerView(RecyclerView.Adapter adapter) {
        reviewAttachView.setLayoutManager(new LinearLayoutManager(this));
        reviewAttachView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_review_info_layout);
        EventBusUtils.register(this);
        Intent intent = getIntent();
        initView(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReviewIdEvent event) {
        if (reviewId == event.getReviewID()) {
            Log.i(TAG, "remote destroy review");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fromNewIntent = true;
        initView(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTitleStyle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionRes.REFRESH_TITLE_ACTION);
        this.registerReceiver(refreshReceiver, filter);
    }

    @Override
    protected void onStop() {
        this.unregisterReceiver(refreshReceiver);
        super.onStop();
    }

    @Override
    public RecyclerView recyclerView() {
        return reviewAttachView;
    }

    /**
     * Opens the detail page listing everyone who has reviewed. It does nothing until a review has
     * loaded, because the id comes from reviewInfo.
     */
    public void reviewViewClick(View view) {
        if (reviewInfo != null) {
            Intent intent = new Intent(this, ReviewDetailActivity.class);
            intent.putExtra("purpose", "view_all_viewer");
            intent.putExtra("review_id", reviewInfo.getMucReviewId());
            intent.putExtra("aim_group", group.getSimpleName());
            startActivity(intent);
        }
    }

    /**
     * Measures every row with unspecified size, adds 10, then adds a divider height for each gap
     * between rows. For example, 3 rows of 40 px with a 1 px divider give 120 + 10 + 2 = 132.
     */
    public void setListViewHeightBasedOnChildren(ListView listView, ArrayAdapter<String> listAdapter) {
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        totalHeight = totalHeight + 10;
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Opens the detail page listing everyone who has not reviewed. It does nothing until a review
     * has loaded.
     */
    public void unReviewViewClick(View view) {
        if (reviewInfo != null) {
            Intent intent = new Intent(this, ReviewDetailActivity.class);
            intent.putExtra("purpose", "view_all_unviewer");
            intent.putExtra("review_id", reviewInfo.getMucReviewId());
            intent.putExtra("aim_group", group.getSimpleName());
            startActivity(intent);
        }
    }
}
