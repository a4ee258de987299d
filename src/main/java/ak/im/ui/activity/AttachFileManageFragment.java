/*
 * Lists a conversation's or cloud directory's chat attachments and lets the user search, sort,
 * open, select, delete, clear, transmit, or move them into classify directories. The fragment is
 * the view for a FileManagePresenter. The presenter is built in initViews from the arguments read
 * in onCreateView, loads pages, holds sort and keyword state, and calls back through the
 * AttachFileView methods to fill and refresh the list. User actions reach the presenter from
 * RxBinding streams, adapter click listeners and dialogs. The adapter's selection map is what the
 * transmit, clear and move actions read. One AKeyDialog field is shared by the voice playback
 * dialog and the classify dialog, and EventBus registration lasts from onCreateView to
 * onDestroyView.
 */
package ak.im.ui.activity;

import ak.im.module.AppAction;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.Role;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import app.task.CreateGroupTask;
import ak.im.ui.view.AttachFileManageAdapter;
import ak.im.ui.view.MaxHeightListView;
import ak.im.ui.view.MiYunClassifyListAdapter;
import ak.im.ui.view.MsgLongClickAdapter;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import ak.view.AKeyDialog;
import ak.view.AKeyPGDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.asim.protobuf.Akeychat;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxAdapterView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import app.event.AllowStateEvent;
import app.event.ImageScaleRequest;
import event.MessageReadEvent;
import event.RemoveMessagesEvent;
import event.TitleUpdateEvent;
import event.ToastEventFactory;

import app.presenter.FileManagePresenterImpl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import listener.MessageClickListener;

import presenter.FileManagePresenter;

import app.ids.ActionRes;
import ak.im.R;

import app.rx.RxObserver;

import view.AttachFileView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class AttachFileManageFragment extends BaseAudioFragment implements AttachFileView {
    /**
     * Host activity captured in onCreateView; used as the context for the adapter, downloads and
     * the list footer.
     */
    private Activity mActivity;
    private ListView mFileListView = null;

    /**
     * Footer row showing load status; created once in notifyDataSetChanged, so it stays null and
     * setLoadStatus does nothing until the first data refresh.
     */
    private TextView mFooterView;
    private View mSortLayout;
    private TextView mCountView;
    private TextView mSortTextView;
    private AttachFileManageAdapter mAdapter;
    /**
     * Bar with the batch action buttons; visible only while select mode is on.
     */
    private View bottom_view;
    private EditText et_search;
    private TextView tv_delete_cache;
    private TextView tv_clear;
    //转发按钮
    private TextView tv_transmit_file;
    private TextView tv_move_to_classify;
    /**
     * Title-bar button recorded on its first click in onClickRightMenu; other methods replay its
     * click to leave select mode, and they skip the replay while it is still null.
     */
    private TextView mRightView;
    private Context ctx;
    /**
     * Kept as a field so onDestroy can dispose the search subscription.
     */
    private RxObserver<CharSequence> mRxObserverSearch;//搜索框变化观察者
    /**
     * Mode string from the fragment arguments; the presenter interprets it, and initViews and
     * showMessageMenu branch on the presenter's mode checks.
     */
    private String purpose;
    private String with;
    private String session_id;
    /**
     * Cloud directory id from the arguments, passed to the presenter unchanged.
     */
    private long directoryId;
    /**
     * Shared by showProgressDialog and showCustomDialog; each call replaces its content view, so
     * only one of the two dialogs can be shown at a time.
     */
    private AKeyDialog mDlg;
    private AKeyPGDialog progressDialog;
    /**
     * Looping animation shown while a voice attachment plays; started and stopped together with
     * the shared dialog.
     */
    private AnimationDrawable voicePlayAnim;
    private FileManagePresenter presenter;
    @SuppressLint("CheckResult")
    private void initViews(View view) {
        et_search = view.findViewById(R.id.search_text);
        mSortLayout = view.findViewById(R.id.ll_sort);
        mSortTextView = view.findViewById(R.id.tv_sort);
        mCountView = view.findViewById(R.id.tv_count);
        mSortLayout.setOnClickListener(v -> onSortClick(v));
        /* 处理键盘回车 事件*/
        et_search.setOnKeyListener((v12, keyCode, event) -> onSearchKey(v12, keyCode, event));

        // Handles each debounced search text. Input longer than 100 characters after trimming is
        // cut to its first 100. Setting that text raises a new change event, so the shortened
        // keyword is loaded on the next emission rather than here. For example, pasting 130
        // characters shows the toast, the field is rewritten to 100, and 500 ms later the
        // 100-character key is loaded.
        mRxObserverSearch = new RxObserver<CharSequence>() {
            @Override
            public void onNext(CharSequence editText) {
                String currentKey=editText.toString().trim();
                if(currentKey.length()>100){
                    et_search.setText(currentKey.substring(0,100));
                    et_search.setSelection(et_search.getText().length());
                    getIBase().showToast(getString(R.string.code_login_10, 100));
                }else{
                    presenter.executeDefaultLoad(currentKey);
                }
            }
        };
        // RxBinding emits the current text when the subscription starts, so this also triggers a
        // load with the initial keyword 500 ms after setup; typing restarts the 500 ms wait on
        // each change.
        RxTextView.textChanges(et_search)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mRxObserverSearch);

        mFileListView = (ListView) view.findViewById(R.id.file_listview);
        // Paging trigger. The last visible position counts the footer row, so the next page is
        // requested once the list comes to rest with the footer on screen. The single-check mode
        // uses its own page loader.
        mFileListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //上拉自动加载
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (presenter.isSingleCheck()) {
                        presenter.loadNextPageForCheck();
                    }
                    else presenter.loadNextPageForManage();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        bottom_view = view.findViewById(R.id.file_bottom_view);
        bottom_view.setVisibility(View.GONE);
        tv_delete_cache = view.findViewById(R.id.tv_delete_cache);
        tv_clear = view.findViewById(R.id.tv_clear);


        // throttleFirst drops repeat taps within 500 ms so one tap cannot start the action twice.
        RxView.clicks(tv_delete_cache).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new RxObserver<Object>() {
            @Override
            public void onNext(Object o) {
                deleteSelectedLocally();
            }
        });
        RxView.clicks(tv_clear).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new RxObserver<Object>() {
            @Override
            public void onNext(Object o) {
                showClearFileDialog();
            }
        });
        tv_transmit_file = view.findViewById(R.id.transmit_file_btn);
        // Transmit runs only when every selected attachment passes the transmit check and none is
        // audio. The waiting list is cleared before it is filled, so only the current selection is
        // forwarded, and the recent chat list then picks the target.
        RxView.clicks(tv_transmit_file).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new RxObserver<Object>() {
            @Override
            public void onNext(Object o) {
                if (allSelectedTransmittable() && checkNoAudioForTransmit()) {
                    ArrayList<ChatMessage> msgs = new ArrayList<>(mAdapter.getmSelectedChatMsgs().values());
                    MessageManager.getInstance().clearWaitingTransmitList();
                    MessageManager.getInstance().setWaitingForTransmit(msgs);
                    AkeyChatUtils.toRecentChatListForTransmit(getIBase());
                }
            }
        });
        tv_move_to_classify = view.findViewById(R.id.move_to_classify);
        presenter=new FileManagePresenterImpl(this,purpose,with,session_id,directoryId);
        // When the app configuration forbids sending files, the transmit button is hidden in every
        // mode except the cloud one; AllowStateEvent can show it again later.
        if (!presenter.isAKCloud()) {
            if(!AppConfigManager.getInstance().isSupportFileSend()){
                Log.w("AttachFileManageFragment","forbidden file send");
                tv_transmit_file.setVisibility(View.GONE);
            }
        }
        // Button layout by mode. Cloud hides delete-cache and enables move. Single manage hides
        // delete-cache and move, and also hides clear when the user's role lacks remote destroy.
        // Single check hides clear and move. Group check hides move, and hides clear unless the
        // user is group owner or manager. Group manage hides move only.
        if (presenter.isAKCloud()) {
            tv_delete_cache.setVisibility(View.GONE);
            tv_move_to_classify.setOnClickListener(v -> onMoveClick(v));
        } else if(presenter.isSingleManage()){
            tv_delete_cache.setVisibility(View.GONE);
            tv_move_to_classify.setVisibility(View.GONE);
            if(UserManager.getInstance().getUserMe()!=null) {
                Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
                if(role!=null&&!role.isAllow_remote_destroy())
                    tv_clear.setVisibility(View.GONE);
            }
        } else if (presenter.isSingleCheck()) {
            tv_clear.setVisibility(View.GONE);
            tv_move_to_classify.setVisibility(View.GONE);
        } else if(presenter.isGroupCheck()){
            tv_move_to_classify.setVisibility(View.GONE);
            if (!presenter.isGroupOwnerOrManager())
                tv_clear.setVisibility(View.GONE);
        } else if (presenter.isGroupManage()) {
            tv_move_to_classify.setVisibility(View.GONE);
        } else
            Log.w("AttachFileManageFragment", "other purpose:" + purpose);
        // Sets the label from the presenter's initial sort type.
        refreshSortLabel();
    }

    /**
     * Runs the transmit pre-check on every selected message that has an attachment and stops at
     * the first failure; entries without an attachment are passed over, and an empty selection
     * yields true.
     */
    private boolean allSelectedTransmittable() {
        HashMap<String, ChatMessage> map = mAdapter.getmSelectedChatMsgs();
        for (String key : map.keySet()) {
            ChatMessage m = map.get(key);
            if (m != null && m.getAttachment() != null) {
                if (!AkeyChatUtils.beforeTransmitDoCheck(m, true,AppConfigManager.getInstance().isSupportFileSend()))
                    return false;
            }
        }
        return true;
    }

    private void onSortClick(View focusView) {
        showSortPopup();
    }

    /**
     * Enter loads at once without waiting for the debounce. Returning false leaves the key event
     * unconsumed, so the text field still receives it.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {// 按下回车
                String key = et_search.getText().toString().trim();
                presenter.executeDefaultLoad(key);
            }
        }
        return false;
    }

    private void onMoveClick(View fview) {
        showMoveClassifyDialog();
    }

    /**
     * The row's bound ChatMessage is read from the data_bind tag. Returning true consumes the long
     * press, so no plain click follows it.
     */
    private boolean onItemLongClick(View view) {
        Object t = view.getTag(R.id.data_bind);
        if (t instanceof ChatMessage) {
            ChatMessage m = (ChatMessage) t;
            showMessageMenu(m);
        } else {
            Log.w("AttachFileManageFragment", "other obj:" + t);
        }
        return true;
    }

    private void onClassifyItemClick(View view) {
        View title = view.findViewById(R.id.miyun_classify_item_title);
        // The directory item is stored as the tag of the row's title view by the classify list
        // adapter.
        AsimMiYunClassifyItem dir = (AsimMiYunClassifyItem) title.getTag();
        moveSelectedToClassify(dir);
    }

    /**
     * Completion callback for voice playback: the played file is deleted and its row reset to the
     * not-downloaded state.
     */
    private void onVoicePlayFinished(String srcUri, int pos, MediaPlayer mp) {
        deleteVoiceFile(srcUri, pos);
    }

    /**
     * Changes the sort to newest first; the popup is dismissed first, which also restores the list
     * margin through its dismiss listener.
     */
    private void onTimeSortSelected(PopupWindow pw, TextView timeSortView, ImageView timeSortIcon, TextView sizeSortView, ImageView sizeSortIcon, View ignore) {
        pw.dismiss();
        applySortType(Akeychat.ResultSortType.SortByTimeDesc, timeSortView, timeSortIcon, sizeSortView, sizeSortIcon);

    }

    /** The time-sort entry of the sort popup, as PopupClickListener hands it on. */
    static void invokeTimeSort(AttachFileManageFragment fragment, PopupWindow pw, TextView timeSortView, ImageView timeSortIcon, TextView sizeSortView, ImageView sizeSortIcon, View v) {
        // Delegates to the private handler so that code outside this class can trigger the same
        // time-sort path.
        fragment.onTimeSortSelected(pw, timeSortView, timeSortIcon, sizeSortView, sizeSortIcon, v);
    }

    /**
     * Same flow as the time sort, but orders by size, largest first.
     */
    private void onSizeSortSelected(PopupWindow pw, TextView timeSortView, ImageView timeSortIcon, TextView sizeSortView, ImageView sizeSortIcon, View ignore) {
        pw.dismiss();
        applySortType(Akeychat.ResultSortType.SortBySizeDesc, timeSortView, timeSortIcon, sizeSortView, sizeSortIcon);
    }

    /**
     * Undoes the top margin added by showSortPopup; it receives the same params object, so the
     * list returns to its original position.
     */
    private void restoreListMargin(RelativeLayout.LayoutParams params) {
        params.topMargin = 0;
        mFileListView.setLayoutParams(params);
    }

    /**
     * Installed as the dismiss listener of the voice playback dialog, so closing that dialog in
     * any way also stops the audio.
     */
    private void onSortPopupDismiss(DialogInterface dialog) {
        stopAudio();
    }

    /**
     * Confirms a remote clear. The selected rows are removed from the adapter first, and downloads
     * in progress are stopped, so the list updates before the presenter deletes. The presenter
     * then deletes through the cloud path or the single/group path. The log call's first argument
     * is true when no local user is found under `with`.
     */
    private void onClearConfirmed(AKeyDialog dlg, View ignored) {
        dlg.dismiss();
        bottom_view.setVisibility(View.GONE);
        ((TextView) getActivity().findViewById(R.id.select_or_cancel_tv)).setText(getString(R.string.file_select));
        removeSelectedMessages();
        if(presenter.isAKCloud())
            presenter.deleteForAKCloud();
        else presenter.deleteForSingleOrGroupManage();
        // Records the remote destroy action for the peer or group named by `with`.
        AkeyChatUtils.logRemoteDestroyAction(UserManager.getInstance().getUserByNameFromLoacl(with)==null,with, AppAction.APP_ACTION_0);
    }

    /**
     * Cancelling replays the title-bar button's click, so the user also leaves select mode when
     * that button is in place.
     */
    private void onClearCancelled(AKeyDialog dlg, View ignored) {
        dlg.dismiss();
        if (mRightView != null) {
            mRightView.performClick();
        }
    }

    /**
     * Runs the entry picked from the long-press menu. Its op type comes from the tag of the
     * MsgLongClickMenuItem that showMessageMenu built: 3 delete cache, 4 clear, 5 transmit, 13
     * move. An entry of type -1 does nothing and leaves the dialog open.
     */
    private void onLongClickMenuSelected(AKeyDialog dlg, ChatMessage m, AdapterView<?> view, View ignored, int which, long when) {
        MsgLongClickMenuItem item = (MsgLongClickMenuItem) ignored.getTag();
        int type = item.getmOpType();
        Log.i("AttachFileManageFragment", "which it:" + which);
        if (type == -1)
            return;
        dlg.dismiss();
        switch (type) {
            // Delete cache adds the pressed message to the selection and then reuses the batch
            // local delete.
            case 3: {
                presenter.addSelectedMessage(m);
                deleteSelectedLocally();
                break;
            }
            // Transmits only this message, without using the selection; setting the existence
            // check off and putting the message in the temp store prepare it for
            // prepareTransmitMsg.
            case 5: {
                m.setNeedCheckWhetherMsgExist(false);
                MessageManager.addOneMsgIntoTmp(m);
                AkeyChatUtils.prepareTransmitMsg(m,getIBase().getActivity());
                exitSelectMode();
                break;
            }
            // Clear also routes through the selection, so the confirm dialog's handler removes and
            // deletes this message together with anything already selected.
            case 4: {
                presenter.addSelectedMessage(m);
                showClearFileDialog();
                break;
            }
            case 13: {
                presenter.addSelectedMessage(m);
                showMoveClassifyDialog();
            }
            default:
                break;
        }
    }

    private static void dismissDialogClick(AKeyDialog dlg, View ignored) {
        dlg.dismiss();
    }

    /**
     * Order matters: the presenter's sort type must change before the indicators are updated,
     * because updateSortIndicators reads it back. The reload keeps the current keyword.
     */
    private void applySortType(Akeychat.ResultSortType type, TextView timeSortView, ImageView timeSortIcon, TextView sizeSortView, ImageView sizeSortIcon) {
        presenter.changeSortType(type);
        updateSortIndicators(timeSortView, timeSortIcon, sizeSortView, sizeSortIcon);
        presenter.executeDefaultLoad(presenter.getCurrentKeyword());
    }


    /**
     * position is an index into the adapter's list, not a ListView position; the header offset is
     * added only when the row's view is looked up.
     */
    private void openMessageAt(int position) {
        List<ChatMessage> mChatMessages = mAdapter.getList();
        if (mChatMessages == null) {
            Log.w("AttachFileManageFragment", "list is null");
            return;
        }
        ChatMessage m = mChatMessages.get(position);
        if (m == null) {
            Log.w("AttachFileManageFragment", "message is null,do not need to download.");
            return;
        }
        String type = m.getType();
        // File, image and audio need a valid local copy. Without one, a download starts unless one
        // is already running; a running download only relabels the visible row. With a local copy,
        // audio is played, a directory opens in the folder preview, and any other attachment is
        // opened as a file. Audio that is not yet local is therefore downloaded first and played
        // on a later tap.
        if ("file".equals(type) || "image".equals(type) ||
                "audio".equals(type)) {
            Log.i("AttachFileManageFragment", "click msg.id:" + m.getUniqueId() + ",attach:" + m.getAttachment().dumps(false));
            if (!FileUtil.checkPathValid(m.getAttachment().getSrcUri())) {
                if (!DownloadFileManager.getInstance().isDownloading(m.getUniqueId())) {
                    Log.i("AttachFileManageFragment", "not isDownloading");
                    DownloadFileManager.getInstance().addDownloadFileRunnable(m, m.getUniqueId(), mActivity, m.getChatType(), position);
                    //收到的未读消息标记为已读
                    if ("recv_message".equals(m.getDir()) && "unread".equals(m.getReadStatus())) {
                        m.setReadStatus("read");
                        MessageManager.getInstance().updateReadStatus(m.getId(), "read");
                        EventBusUtils.sendEvent(new MessageReadEvent(m));
                    }
                } else {
                    Log.i("AttachFileManageFragment", "isDownloading");
                    AttachFileManageAdapter.ViewHolder holder = getViewHolderByPos(position);
                    if (holder != null) {
                        TextView tv = holder.getFileDownloadState();
                        Objects.requireNonNull(tv).setText(getString(R.string.downloading));
                        holder.getFileDownloadState().setTextColor(getResources().getColor(R.color.main_green));
                    }
                }
            } else if ("audio".equals(type)) {
                Attachment a = m.getAttachment();
                if (a == null)
                    return;
                playVoiceMessage(a.getSrcUri(), position);
            } else {
                Log.i("AttachFileManageFragment", "downloaded and open file");
                if (m.isDirectory()) {
                    MessageManager.addOneMsgIntoTmp(m);
                    AkeyChatUtils.startFolderPreviewActivity(getIBase(), m.getUniqueId(), "", m.getAttachment().isReadOnly());
                } else {
                    openFileMessage(m);
                }
            }
        } else if ("articles".equals(type)) {
            ArrayList<IMMessage.ArticleMsgInfo> msgInfos = m.getArticlesInfo();
            if (msgInfos == null || msgInfos.size() == 0) {
                Log.w("AttachFileManageFragment", "msg is destroyed");
                return;
            }
            AkeyChatUtils.startArticleViewActivity(msgInfos.get(0), getActivity());
        } else if ("card".equals(type)) {
            IMMessage.CardInfo info = m.getCardInfo();
            if (info != null) {
                String name = info.name;
                // Opening the user's own card shows a toast instead; other cards are recognised on
                // the io scheduler, and the result is handled on the main thread.
                if (name.equals(AppConfigManager.getInstance().getUsername())) {
                    showToast(getString(R.string.your_card_do_not_need_watch));
                } else {
                    IBaseActivity iBaseActivity = ((IBaseActivityHolder) Objects.requireNonNull(getActivity())).getIBaseActivity();
                    AkeyChatUtils.recogniseCardInfo(info, iBaseActivity)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(AkeyChatUtils.generateUGCHandleSubscriber(iBaseActivity, getActivity(), false, null));
                }
            } else
                Log.w("AttachFileManageFragment", "card info is null");
        } else if ("video".equals(type)) {
            AkeyChatUtils.startVideoPreviewActivity((Activity) Objects.requireNonNull(getActivity()), m);
        } else if ("webpage".equals(type)) {
            AkeyChatUtils.startShareWebViewActivity(m.getShareInfo(), getActivity());
        } else
            Log.w("AttachFileManageFragment", "other chat msg type:" + type);
    }

    /**
     * When file sending is disabled, a single selected file message blocks the whole move, before
     * the empty-selection check. Otherwise a list of classify directories, sorted with
     * Collections.sort, is shown in the shared dialog, and tapping a directory moves the selection
     * there.
     */
    private void showMoveClassifyDialog() {
        //校验是否支持文件传输
        HashMap<String, ChatMessage> selectMap = mAdapter.getmSelectedChatMsgs();
        for (Map.Entry<String, ChatMessage> entry : selectMap.entrySet()) {
            String type = entry.getValue().getType();
            if ("file".equals(type)) {
                if (!AppConfigManager.getInstance().isSupportFileSend()) {
                    EventBusUtils.sendEvent(R.string.forbidden_send_file);
                    Log.w("AttachFileManageFragment", "forbidden send file");
                    return;
                }
            }
        }

        if (selectMap.size() > 0) {
            View view = LayoutInflater.from(ctx).inflate(R.layout.alert_dialog_with_title, null);
            ListView categoryListView = (ListView) view.findViewById(R.id.alert_dialog_with_title_listview);
            MiYunClassifyListAdapter madapter = new MiYunClassifyListAdapter(ctx);
            madapter.setClickListener(this::onClassifyItemClick);
            ArrayList<AsimMiYunClassifyItem> items = MessageManager.getInstance().getClassifyItemList();
            Collections.sort(items);
            madapter.setData(items);
            categoryListView.setAdapter(madapter);
            showCustomDialog(true, view);
        } else {
            showToast(getString(R.string.pls_choose_moving_file));
        }
    }

    /**
     * 校验是否包含音频消息
     */
    private boolean checkNoAudioForTransmit() {
        // The first selected audio message stops the check with a toast; every selected value is
        // expected to be non-null.
        HashMap<String, ChatMessage> map = mAdapter.getmSelectedChatMsgs();
        for (String key : map.keySet()) {
            ChatMessage c = map.get(key);
            if ("audio".equals(c.getType())) {
                showToast(getString(R.string.transmit_include_audio_msg));
                return false;
            }
        }
        return true;
    }


    /**
     * Plays a local voice attachment behind a looping animation in the shared dialog. When
     * playback completes, the file is deleted and the row reset, so a voice attachment must be
     * downloaded again before it can be replayed.
     */
    private void playVoiceMessage(String srcUri, int pos) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.akey_progress_dialog_layout, null);
        //语音正在播放的动画效果
        voicePlayAnim = (AnimationDrawable) ctx.getResources().getDrawable(R.drawable.burn_voice_play_anim);
        voicePlayAnim.setOneShot(false);
        v.findViewById(R.id.progress_diloag_hint_txt).setVisibility(View.GONE);
        showProgressDialog(true, v);
        playAudioFile(srcUri);
        setCompletionListener(mp -> onVoicePlayFinished(srcUri, pos, mp));
    }

    /**
     * The title change is sent as an event tagged with this class rather than set directly; the
     * bottom bar and the adapter's checkboxes are hidden here.
     */
    private void exitSelectMode() {
        //发消息退出批量删除选择消息模式
        mAdapter.setNeedShowSelect(false);
        bottom_view.setVisibility(View.GONE);
        EventBusUtils.sendEvent(new TitleUpdateEvent(AttachFileManageFragment.class.toString(), "articleTitle", getString(R.string.file_select)));
    }

    /**
     * With no selection every batch button is disabled. Once something is selected, transmit stays
     * disabled if the presenter reports that the selection holds another user's read-restricted
     * message.
     */
    private void updateActionButtons(int countOfSelected) {
        if (countOfSelected == 0) {
            tv_delete_cache.setEnabled(false);
            tv_clear.setEnabled(false);
            tv_transmit_file.setEnabled(false);
            tv_move_to_classify.setEnabled(false);
        } else {
            tv_delete_cache.setEnabled(true);
            tv_clear.setEnabled(true);
            tv_transmit_file.setEnabled(!presenter.isSelectOtherOnlyReadMsg());
            tv_move_to_classify.setEnabled(true);
        }
    }

    private void updateSortIndicators(TextView tv_time, ImageView iv_time, TextView tv_size, ImageView iv_size) {
        if (presenter.getSortType() == Akeychat.ResultSortType.SortByTimeDesc) {
            tv_time.setSelected(true);
            iv_time.setVisibility(View.VISIBLE);
            tv_size.setSelected(false);
            iv_size.setVisibility(View.GONE);
        } else {
            tv_size.setSelected(true);
            iv_size.setVisibility(View.VISIBLE);
            tv_time.setSelected(false);
            iv_time.setVisibility(View.GONE);
        }
        refreshSortLabel();// update sort text;
    }

    /**
     * Selection keys are message unique ids, which are also the download ids, so any download in
     * progress for a removed row is stopped first. A single notify follows the loop.
     */
    private void removeSelectedMessages() {
        for (String key : mAdapter.getmSelectedChatMsgs().keySet()) {
            if (DownloadFileManager.getInstance().isDownloading(key)) {
                DownloadFileManager.getInstance().stopDownloadingFile(key);
            }
            mAdapter.removeMessageByUid(key);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Closes the classify dialog, sets onClickRightMenu as the title-bar button's click handler
     * again, and passes the chosen directory id with the whole selection map to the presenter.
     */
    private void moveSelectedToClassify(AsimMiYunClassifyItem item) {
        HashMap<String, ChatMessage> selectedMsgs = mAdapter.getmSelectedChatMsgs();
        showCustomDialog(false, null);
        getActivity().findViewById(R.id.select_or_cancel_tv).setOnClickListener(this::onClickRightMenu);
        presenter.moveItemsToClassify(item.getDirectoryId(),selectedMsgs);
    }

    private void refreshSortLabel() {
        if (presenter.getSortType() == Akeychat.ResultSortType.SortByTimeDesc)
            mSortTextView.setText(R.string.sort_by_time);
        else mSortTextView.setText(R.string.sort_by_size);
    }


    /**
     * Returns the holder only for a row that is currently on screen; -1 or an off-screen position
     * gives null. Example: pos 5 with one header is list position 6. With first visible 4 and last
     * visible 10, the child index is 6 - 4 = 2.
     */
    public AttachFileManageAdapter.ViewHolder getViewHolderByPos(int pos) {

        if (pos == -1) return null;


        //实际的 listview的postion的位子，第一个显示item是getFirstVisiblePosition()
        int realPos = pos + mFileListView.getHeaderViewsCount();
        int firstPos = mFileListView.getFirstVisiblePosition();
        int lastPos = mFileListView.getLastVisiblePosition();
        if (realPos > lastPos || realPos < firstPos) {
            return null;
        }
        // 计算视图的index
        int wantedChild = realPos - firstPos;


        // 下标小于0,也置为无效
        if (wantedChild < 0) {
            return null;
        }

        //不会为null
        View wantedView = mFileListView.getChildAt(wantedChild);
        Object t = wantedView.getTag();
        if (t instanceof AttachFileManageAdapter.ViewHolder) {
            return (AttachFileManageAdapter.ViewHolder) t;
        }
        return null;
    }

    /**
     * Also used for voice playback. Showing attaches the dismiss listener that stops audio and
     * starts the animation. Hiding stops the animation before closing the dialog.
     */
    private void showProgressDialog(boolean isShow, View v) {
        if (mDlg == null)
            mDlg = new AKeyDialog(ctx);

        if (isShow) {
            mDlg.setView(v).setCanceledOnTouchOutside(true)
                    .setOnDismissListener(this::onSortPopupDismiss)
                    .show();
            if (voicePlayAnim != null)
                voicePlayAnim.start();
        } else {
            if (voicePlayAnim != null)
                voicePlayAnim.stop();
            mDlg.dismiss();
        }
    }

    /**
     * In this dialog the destructive clear action is on the negative button and cancel is on the
     * positive button.
     */
    private void showClearFileDialog() {
        final AKeyDialog dlg = new AKeyDialog(ctx);
        dlg.setTip(R.string.file_clear_hint)
                .setViewWidth(276)
                .setMessageTextSize(14).setPositiveTextSize(14).setNegativeTextSize(14)
                .setNegativeButton(getString(R.string.clear), (v) -> this.onClearConfirmed(dlg, v), R.color.gray_99);
        dlg.setPositiveButton(getString(R.string.cancel), R.color.dialog_color_blue_1, (v) -> this.onClearCancelled(dlg, v));
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Leaves select mode in the UI by hiding the bar and resetting the title button text, then has
     * the presenter delete the local copies for the current selection.
     */
    private void deleteSelectedLocally() {
        bottom_view.setVisibility(View.GONE);
        ((TextView) getActivity().findViewById(R.id.select_or_cancel_tv)).setText(getString(R.string.file_select));
        presenter.deleteLocal();
    }

    /**
     * Builds the long-press menu from four disable flags. An attachment counts as local when its
     * path is valid, and an image always counts as local. The flags depend on that state and on
     * the mode. Example: in group check, a local file for a user who is neither owner nor manager
     * gives delete-cache only, plus transmit when file sending is allowed. Items are always added
     * in the order move, delete cache, clear, transmit.
     */
    private void showMessageMenu(ChatMessage m) {

        //文件删除、转发、清除

        if (m == null) {
            Log.w("AttachFileManageFragment", "msg is null ,check your code");
            return;
        }

        ArrayList<MsgLongClickMenuItem> items = new ArrayList<>();
        boolean hasAttach = m.getAttachment() != null;
        boolean deleteCacheDisable = true;
        boolean saveDisable = false;
        boolean transmitDisable = false;
        boolean moveClassifyDisable = false;
        // Audio, and files while file sending is disabled, are never offered for transmit; the &&
        // binds tighter than ||, so audio is excluded regardless of configuration.
        if ("file".equals(m.getType()) && !AppConfigManager.getInstance().isSupportFileSend()
                || "audio".equals(m.getType())) {
            Log.w("AttachFileManageFragment", "server forbidden send file");
            transmitDisable = true;
        }
        if (hasAttach) {
            boolean attachInLocal = FileUtil.checkPathValid(m.getAttachment().getSrcUri()) || "image".equals(m.getType());
            if (attachInLocal) {
                if (presenter.isAKCloud()) {
                    deleteCacheDisable = true;
                    saveDisable = false;
                    moveClassifyDisable = false;
                } else if (presenter.isSingleCheck()) {
                    deleteCacheDisable = false;
                    saveDisable = true;
                    moveClassifyDisable = true;
                } else if (presenter.isGroupCheck()) {
                    deleteCacheDisable = false;
                    saveDisable = false;
                    moveClassifyDisable = true;
                    if (!presenter.isGroupOwnerOrManager())
                        saveDisable = true;
                } else if (presenter.isGroupManage()) {
                    deleteCacheDisable = false;
                    saveDisable = false;
                    moveClassifyDisable = true;
                } else if (presenter.isSingleManage()) {
                    deleteCacheDisable = true;
                    saveDisable = false;
                    moveClassifyDisable = true;
                } else {
                    deleteCacheDisable = false;
                    saveDisable = false;
                    moveClassifyDisable = false;
                }
            } else {
                // Without a local copy nothing can be transmitted, and in the check modes the
                // cache cannot be deleted because there is none.
                if (presenter.isAKCloud()) {
                    deleteCacheDisable = true;
                    saveDisable = false;
                    transmitDisable = true;
                    moveClassifyDisable = false;
                } else if (presenter.isSingleCheck()) {
                    deleteCacheDisable = true;
                    saveDisable = true;
                    transmitDisable = true;
                    moveClassifyDisable = true;
                } else if (presenter.isGroupCheck()) {
                    deleteCacheDisable = true;
                    saveDisable = false;
                    transmitDisable = true;
                    moveClassifyDisable = true;
                    if (!presenter.isGroupOwnerOrManager())
                        saveDisable = true;
                } else if (presenter.isGroupManage()) {
                    deleteCacheDisable = false;
                    saveDisable = false;
                    transmitDisable = true;
                    moveClassifyDisable = true;
                } else if (presenter.isSingleManage()) {
                    deleteCacheDisable = true;
                    saveDisable = false;
                    transmitDisable = true;
                    moveClassifyDisable = true;
                } else {
                    deleteCacheDisable = false;
                    saveDisable = false;
                    moveClassifyDisable = false;
                }
            }
            // Messages the user manager marks as unsavable once read also lose transmit.
            if (UserManager.getInstance().JudgeReadMsgCantSave(m))
                transmitDisable = true;
        }
        // In single manage mode outside the cloud, a role without remote destroy loses the clear
        // entry; this mirrors the button hiding in initViews.
        if (UserManager.getInstance().getUserMe() != null) {
            Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
            if (!presenter.isAKCloud()&&presenter.isSingleManage()&& role != null && !role.isAllow_remote_destroy())
                saveDisable = true;
        }

        if (!moveClassifyDisable) {
            MsgLongClickMenuItem moveItem = new MsgLongClickMenuItem(13, getString(R.string.miyun_classify_move));
            items.add(moveItem);
        }
        if (!deleteCacheDisable) {
            MsgLongClickMenuItem item = new MsgLongClickMenuItem(3, getString(R.string.delete_cache));
            items.add(item);
        }
        if (!saveDisable) {
            MsgLongClickMenuItem item = new MsgLongClickMenuItem(4, getString(R.string.clear));
            items.add(item);
        }
        if (!transmitDisable) {
            MsgLongClickMenuItem item = new MsgLongClickMenuItem(5, getString(R.string.transmit));
            items.add(item);
        }
        // All four flags disabled means no dialog at all.
        if (items.size() == 0) {
            Log.w("AttachFileManageFragment", "nothing menu do not display dialog");
            return;
        }
        MsgLongClickAdapter adapter = new MsgLongClickAdapter(ctx, items);
        MaxHeightListView listView = new MaxHeightListView(ctx);
        adapter.setTextSize(15);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(R.color.transparent_absolute));
        listView.setDividerHeight(0);
        AKeyDialog dlg = new AKeyDialog(ctx).setContentView(listView).setViewWidth(236)
                .setCanceledOnTouchOutside(true);
        // The dialog is passed to the item handler so it can be dismissed after a choice; entries
        // of type -1 keep it open.
        listView.setOnItemClickListener((adapterView, view, i, l) -> this.onLongClickMenuSelected(dlg, m, adapterView, view, i, l));
        dlg.setNegativeButton(getString(R.string.cancel), (v) -> dismissDialogClick(dlg, v))
                .setNegativeTextSize(15).setViewWidth(276).setNegativeTextColor(R.color.dialog_color_blue_1);
        dlg.show();
    }

    /**
     * Shows or hides the shared dialog with new content; unlike showProgressDialog it sets no
     * dismiss listener and no animation.
     */
    private void showCustomDialog(boolean isShow, View v) {
        if (mDlg == null)
            mDlg = new AKeyDialog(ctx);

        if (isShow) {
            mDlg.setView(v).setCanceledOnTouchOutside(true).show();
        } else
            mDlg.dismiss();
    }

    /**
     * 删除本地语音文件
     *
     * @param srcUri 语音文件路径
     */
    private void deleteVoiceFile(String srcUri, int pos) {
        // Playback is stopped and the dialog dismissed before the file is deleted. A failed delete
        // is logged and leaves the row label unchanged.
        stopAudio();
        showProgressDialog(false, null);
        try {
            FileUtil.deleteFile(srcUri);
            AttachFileManageAdapter.ViewHolder holder = getViewHolderByPos(pos);
            if (holder != null) {
                holder.getFileDownloadState().setText(getString(R.string.undownload));
                holder.getFileDownloadState().setTextColor(getResources().getColor(R.color.un_download));
            }

        } catch (Exception ex) {
            Log.w("AttachFileManageFragment", "delete file " + srcUri + " failed");
            AkeyChatUtils.logException(ex);
        }
    }



    /**
     * Assumes that a non-null message has an attachment; the shared utility decides how the file
     * is opened.
     */
    protected void openFileMessage(ChatMessage m) {
        if (m == null) {
            return;
        }
        String srcUri = m.getAttachment().getSrcUri();
        AkeyChatUtils.openFileUnfied(getActivity(), srcUri, m);
    }

    /**
     * The list is pushed down by the popup's height while it is open, and the dismiss listener
     * restores the margin through the same params object. The indicators are set from the current
     * sort before showing. The non-null background drawable together with outside-touchable lets a
     * tap outside close the popup.
     */
    protected void showSortPopup() {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFileListView.getLayoutParams();
        Context ctx = getContext();
        Objects.requireNonNull(ctx);
        params.topMargin = ctx.getResources().getDimensionPixelSize(R.dimen.sort_pop_layout_height);
        mFileListView.setLayoutParams(params);
        View contentView = getLayoutInflater().inflate(R.layout.sort_pop_layout, null);
        View tv_time_select_layout = contentView.findViewById(R.id.rl_time_sort);
        TextView tv_time = contentView.findViewById(R.id.tv_time_sort);
        ImageView iv_time = contentView.findViewById(R.id.iv_time_sort);

        View tv_size_select_layout = contentView.findViewById(R.id.rl_size_sort);
        TextView tv_size = contentView.findViewById(R.id.tv_size_sort);
        ImageView iv_size = contentView.findViewById(R.id.iv_size_sort);

        updateSortIndicators(tv_time, iv_time, tv_size, iv_size);


        PopupWindow sortPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);


        tv_time_select_layout.setOnClickListener((v11) -> onTimeSortSelected(sortPopupWindow, tv_time, iv_time, tv_size, iv_size, v11));
        tv_size_select_layout.setOnClickListener((v12) -> onSizeSortSelected(sortPopupWindow, tv_time, iv_time, tv_size, iv_size, v12));
        sortPopupWindow.setTouchable(true);
        sortPopupWindow.setOnDismissListener(() -> restoreListMargin(params));
        sortPopupWindow.setOutsideTouchable(true);
        sortPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        sortPopupWindow.setAnimationStyle(0);
        sortPopupWindow.showAsDropDown(mSortLayout, 0, 0);
    }

    @Override
    public IBaseActivity getIBase() {
        Activity activity = getActivity();
        if (activity instanceof IBaseActivityHolder) {
            return ((IBaseActivityHolder) activity).getIBaseActivity();
        }
        return null;
    }

    /**
     * Trimmed, so a keyword of only spaces reads as empty.
     */
    @Override
    public String getInputtedKeyword() {
        return et_search.getText().toString().trim();
    }

    /**
     * After a thumbnail finishes loading, only the visible rows are scanned. The first row whose
     * bound message has the same unique id gets its icon refreshed; rows off screen pick up the
     * new thumbnail when they are next bound.
     */
    public void handleThumbLoadOverEvent(ImageScaleRequest event) {
        //此时更新缩略图
        int n = mFileListView.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = mFileListView.getChildAt(i);
            Object t = v.findViewById(R.id.file_view).getTag(R.id.data_bind);
            if (t instanceof ChatMessage) {
                ChatMessage m = (ChatMessage) t;
                ChatMessage thumbMsg = event.getMsg();
                if (m.getUniqueId().equals(thumbMsg.getUniqueId())) {
                    ImageView imageView = (ImageView) v.findViewById(R.id.file_icon_img);
                    GlideImageManager.getInstance().refreshFileIcon(m, imageView,false);
                    Log.i("AttachFileManageFragment", "we find it and update it");
                    break;
                }
            }
        }
    }

    /**
     * The adapter is created only on the first call and wraps the presenter's list and selection
     * map. Later calls reuse it but set the listeners again, so they always refer to the current
     * fragment state.
     */
    @Override
    public void initAdapter(@NonNull List<ChatMessage> list, HashMap<String, ChatMessage> map) {
        if (mAdapter == null) {
            mAdapter = new AttachFileManageAdapter(mActivity, list, map);
            mAdapter.setShowSendTo(true);
        }
        if (mFileListView.getAdapter() == null)
            mFileListView.setAdapter(mAdapter);
        mAdapter.setClickListener(new MessageClickListener(getActivity()) {
            @Override
            public void onClick(View view) {
                // The file_view tag holds the row position as an Integer. In select mode a tap
                // toggles selection through the presenter; otherwise it opens the message.
                Object tag = view.findViewById(R.id.file_view).getTag();
                int position = (Integer) tag;
                if (mAdapter.isNeedShowSelect()) {
                    presenter.handleSelectAttachFile(position);
                } else {
                    openMessageAt(position);
                }
            }
        });
        mAdapter.setLongClickListener(this::onItemLongClick);
        RxAdapterView.itemLongClicks(mFileListView).throttleFirst(200, TimeUnit.MILLISECONDS).as(bindAutoDispose()).subscribe();
    }

    /**
     * The footer is added only once, when the list has none, and the same TextView is reused. The
     * count label shows the presenter's loaded count and total count.
     */
    @Override
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (mFileListView.getCount() >= 0) {
            mFileListView.setVisibility(View.VISIBLE);
            int footerCount = mFileListView.getFooterViewsCount();
            if (footerCount == 0) {
                if (mFooterView == null) {
                    mFooterView = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.bottom_loading_txt, mFileListView, false);
                }
                mFileListView.addFooterView(mFooterView, null, false);
            }
            mSortLayout.setVisibility(View.VISIBLE);
            mCountView.setText(getString(R.string.x_slash_x, presenter.getCurrentCount(), presenter.getTotalCount()));
        } else {
            mSortLayout.setVisibility(View.GONE);
            mFileListView.setVisibility(View.GONE);
        }
    }

    /**
     * activity返回数据
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        返回 的数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 批量删除、转发时选择转发对象
                case 20: {
                    ArrayList<ChatMessage> trans_msg_list = new ArrayList<>();
                    HashMap<String, ChatMessage> map = mAdapter.getmSelectedChatMsgs();
                    boolean isForwardMsg = data.getBooleanExtra("message_forwarding", false);
                    for (String key : map.keySet()) {
                        ChatMessage m = map.get(key);
                        if (m != null) {
                            if ("file".equals(m.getType()) && !AppConfigManager.getInstance().isSupportFileSend()) {
                                getIBase().showToast(R.string.forbidden_send_file);
                                exitSelectMode();
                                return;
                            }
                            trans_msg_list.add(m);
                        }
                    }
                    if (isForwardMsg) {
                        Log.i("AttachFileManageFragment", "Existing group Chat With Forward msg");
                        Intent forwardChatIntent = new Intent(ctx, GroupChatActivity.class);
                        forwardChatIntent.putExtra("message.prop.chattype", "group");
                        String groupName = data.getStringExtra("aim_group");
                        for (ChatMessage c : trans_msg_list) {
                            String errorHint = AkeyChatUtils.checkSendMessagePermission(groupName, "group", c.getType(), c.getDestroy());
                            if (!"C-S-M-P".equals(errorHint)) {
                                //正常的消息权限校验后是"C-S-M-P"
                                getIBase().showToast(errorHint);
                                return;
                            }
                        }
                        forwardChatIntent.putExtra("aim_group", groupName);
                        forwardChatIntent.putParcelableArrayListExtra("message.im.key.array", trans_msg_list);
                        forwardChatIntent.putExtra("start_mode_key", AKeyManager.isSecurity());//代理密聊标志
                        startActivity(forwardChatIntent);
                    } else {
                        ArrayList<String> chatListName = data.getStringArrayListExtra("aim_user_list");
                        if (chatListName != null && chatListName.size() == 0) {
                            return;
                        }
                        if (chatListName != null && chatListName.size() == 1) {
                            for (ChatMessage c : trans_msg_list) {
                                String errorHint = AkeyChatUtils.checkSendMessagePermission(chatListName.get(0), "single", c.getType(), c.getDestroy());
                                if (!"C-S-M-P".equals(errorHint)) {
                                    //正常的消息权限校验后是"C-S-M-P"
                                    getIBase().showToast(errorHint);
                                    return;
                                }
                            }
                            Intent singleChatIntent = new Intent(ctx, ChatActivity.class);
                            singleChatIntent.putExtra("message.prop.chattype", "single");//单聊
                            singleChatIntent.putExtra("aim_user", chatListName.get(0));
                            singleChatIntent.putParcelableArrayListExtra("message.im.key.array", trans_msg_list);
                            singleChatIntent.putExtra("start_mode_key", AKeyManager.isSecurity());//代理密聊标志
                            startActivity(singleChatIntent);
                        } else {
                            Log.i("AttachFileManageFragment", "Create group Chat With Forward msg");
                            // A new group is created with the selected users and the messages only
                            // when the result carries no "ucg-n" value.
                            if (TextUtils.isEmpty(data.getStringExtra("ucg-n"))) {
                                if (getActivity() instanceof IBaseActivityHolder) {
                                    IBaseActivityHolder holder = (IBaseActivityHolder) getActivity();
                                    new CreateGroupTask(holder.getIBaseActivity(), chatListName, true, trans_msg_list).execute("CreateGroup");
                                } else {
                                    Log.w("AttachFileManageFragment", "illegal activity");
                                    return;
                                }
                            }
                        }
                    }
                    exitSelectMode();
                    break;
                }
            }
        }
    }

    /**
     * Toggles select mode and records v so later code can replay this click. Entering select mode
     * disables the batch buttons because nothing is selected yet.
     */
    public void onClickRightMenu(View v) {
        mRightView = (TextView) v;
        if (mAdapter == null) return;
        boolean isCancel = mAdapter.isNeedShowSelect();
        if (isCancel) {
            mRightView.setText(getString(R.string.file_select));
            bottom_view.setVisibility(View.GONE);
            mAdapter.setNeedShowSelect(false);
        } else {
            mRightView.setText(getString(R.string.file_cancel));
            bottom_view.setVisibility(View.VISIBLE);
            mAdapter.setNeedShowSelect(true);
            updateActionButtons(0);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The arguments must be present, since they are dereferenced without a check. The fields have
     * to be read before initViews creates the presenter from them.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mActivity = getActivity();
        ctx = getActivity();
        Bundle intent = getArguments();
        purpose = intent.getString("purpose");
        with = intent.getString("with");
        session_id = intent.getString("session_id");
        directoryId = intent.getLong("directory_id");
        View view = inflater.inflate(R.layout.fragment_attach_file_manage, container, false);
        initViews(view);
        // Registered after the views exist, so the AllowStateEvent handler finds the transmit
        // button; the registration ends in onDestroyView.
        EventBusUtils.register(this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.destroy();
        if (mRxObserverSearch != null && !mRxObserverSearch.isDisposed()) {
            mRxObserverSearch.dispose();
        }
    }

    /**
     * 对应onCreateView
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AllowStateEvent event) {
        if(tv_transmit_file!=null) {
            if (event.getAllow()) {
                tv_transmit_file.setVisibility(View.VISIBLE);
            } else {
                tv_transmit_file.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onlyRefreshSelectView() {
        if (mRightView != null)
            mRightView.performClick();
    }

    /**
     * Removes every unique id listed in the event from the adapter. An entry that cannot be read
     * as a string is logged and skipped, and one notify follows the loop.
     */
    public void reMoveObject(RemoveMessagesEvent event) {
        JSONArray mJob = event.uids;
        if (mJob == null) {
            Log.d("AttachFileManageFragment", "mJob is null ,so return");
            return;
        }
        int n = mJob.length();
        for (int i = 0; i < n; i++) {
            try {
                mAdapter.removeMessageByUid(mJob.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshIsNeedSelect(boolean needShow) {
        // Changes only the adapter flag; the caller is responsible for redrawing.
        mAdapter.setNeedShowSelect(needShow);
    }

    @Override
    public void refreshMiyunClassifyTitle(long count) {
        // Replaces the count label with the classify item count, so the current-of-total text set
        // by notifyDataSetChanged is overwritten.
        mCountView.setText(getString(R.string.left_bracket_number_right_bracket, count));
    }

    /**
     * Reloads the first page with the keyword the presenter last used.
     */
    public void refreshView4NewData() {
        presenter.executeDefaultLoad(presenter.getCurrentKeyword());
    }

    /**
     * performClick toggles select mode off before reloading with the current keyword; it is
     * skipped if the right view was never clicked or select mode is off (a long press's delete).
     */
    @Override
    public void refreshViewAfterDeleteFiles() {
        if (mRightView != null && mAdapter.isNeedShowSelect()) {
            mRightView.performClick();
        }
        presenter.executeDefaultLoad(presenter.getCurrentKeyword());
    }

    @Override
    public void refreshViewAfterSelectItem(int pos, int selectedSize) {
        mAdapter.notifyDataSetChanged();
        updateActionButtons(selectedSize);
    }

    /**
     * Broadcasts the destroyed message ids together with the peer name and chat type, so other
     * screens can drop those messages.
     */
    @Override
    public void sendBroadcast(String type, String with, ArrayList<String> result) {
        Intent intent = new Intent(ActionRes.ACTION_DESTROY_MSGS);
        intent.putExtra("name", with);
        intent.putExtra("message.prop.type.chat", type);
        intent.putStringArrayListExtra("destroy_msgs_id_list_key", result);
        ctx.sendBroadcast(intent);
    }

    @Override
    public void setLoadStatus(int status, String msg) {
        if (status == 1) {
            if (mFooterView != null) {
                mFooterView.setText(getString(R.string.loading));
            }
        } else if (status == 2) {
            if (mFooterView != null) {
                mFooterView.setText(getString(R.string.load_complete));
            }
        } else if (status == 3) {
            if (mFooterView != null) {
                if (TextUtils.isEmpty(msg))
                    mFooterView.setText(getString(R.string.nothing_files1));
                else
                    mFooterView.setText(String.format(getString(R.string.nothing_files2), msg));
            }
        }
    }

    @Override
    public void showLoading(boolean show) {
        if (progressDialog == null)
            progressDialog = new AKeyPGDialog(ctx);
        if (show) {
            progressDialog.setHintText(getString(R.string.load_group_ing));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showToast(String msg) {
        if(TextUtils.isEmpty(msg)){
            return;
        }
        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(msg));
    }

    @Override
    public void showToast(int resId) {
        showToast(getString(resId));
    }

}
