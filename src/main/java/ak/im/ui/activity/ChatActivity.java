/*
 * Runs the chat screen for one conversation whose kind comes from chatType: a contact, the user's
 * own cloud, a channel, a bot, a feedback session or the satellite session. onCreate checks login,
 * then init turns the aim_user extra into chatUser, chatChannel or chatBot, binds the core
 * service, builds the message presenter and lets initData wire the input bar and per-type tools
 * before loading stored messages. The presenter calls back through ChatView methods such as
 * inflateAdapter. Unsent text lives in TempSaveMessage: saved in onPause, restored in initData,
 * removed after a send. EventBus handlers refresh the screen or finish it.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKSessionBean;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.FeedbackSession;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.TempSaveMessage;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import app.task.DownloadAudioTask;
import ak.im.ui.view.ChatUtilGridView;
import ak.im.ui.view.MessageListAdapter;
import ak.im.ui.view.MiYunClassifyListAdapter;
import im.utils.AkeyChatUtils;
import im.utils.CallHelper;
import im.utils.ClickUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.ScreenUtils;
import im.utils.StringUtils;
import ak.view.AKeyDialog;

import aidl.ConnectionService;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.asim.protobuf.Akeychat;
import com.tbruyelle.rxpermissions2.RxPermissions;

import contract.ChatView;

import app.event.AKChannelEvent;
import app.event.BotEvent;
import app.event.ChannelSupportChangedEvent;
import event.ChatMessageRemovedEvent;
import event.FeedbackSupportChangedEvent;
import event.MessageUpdateEvent;
import app.event.MessagesDeletedEvent;
import app.event.PresenceChangedEvent;
import event.RefreshSipCallMsgEvent;
import event.ReportMessageEvent;
import app.event.SessionDeleteEvent;
import app.event.SupportCustomServiceChangeEvent;
import event.SyncStateEvent;
import app.event.TextPayload;
import event.ToastEventFactory;
import app.event.UserRemovedEvent;
import app.event.UserUpdateEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import listener.MessageClickListener;

import helper.DisplayNameHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

import presenter.MessagePresenterImpl;
import app.presenter.MiyunClassifyPresenterImpl;

import app.ids.ActionRes;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import app.rx.RxObserver;

import im.utils.DensityUtils;

/**
 * Implements ChatView so the message presenter can push list, title, loading and dialog changes
 * back to the screen; widgets such as chatInput, tagView and messageList, and helpers such as
 * chatController, are inherited rather than declared here.
 */
public class ChatActivity extends BaseChatActivity implements ChatView {
    private static final String TAG = "ChatActivity";
    /**
     * Tool grid behind the add-more button; it is looked up and prepared in initData and receives
     * connectionService once the core service connects.
     */
    private ChatUtilGridView addOperationGrid;
    /**
     * Set only for single and feedback chats, either from contacts, the private cloud user or a
     * User built from the feedback session; getName, getWith and the title read it.
     */
    private User chatUser;              // Chat user.
    /**
     * Binder proxy to the core service; null until onServiceConnected runs and again after the
     * service disconnects.
     */
    protected ConnectionService connectionService = null;
    /**
     * Bound in bindCoreServiceAndPresenter and unbound in onDestroy; the callbacks keep
     * connectionService in step with the binding.
     */
    protected ServiceConnection coreServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connectionService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("ChatActivity", "connect asimcoreservice  OK");
            // asInterface turns the raw binder into the ConnectionService proxy so the grid can
            // call the service through it.
            connectionService = ConnectionService.Stub
                    .asInterface(service);
            // The grid is created in initData, so a connection reported before it exists leaves
            // the grid without the service.
            if (addOperationGrid != null) {
                addOperationGrid.setConnectionService(connectionService);
            }
        }
    };

    /**
     * The four satellite handlers bound in bindSatelliteListeners all answer with the same
     * not-connected toast.
     */
    private void onSatelliteAutoSendClick(View v) {
        getIBaseActivity().showToast(StringRes.satellite_not_connect_hint);
    }

    private void onDismissAlertClick(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Runs after a withdraw succeeds: it closes the alert and puts the withdrawn text back into
     * the input so it can be edited and sent again.
     */
    private void onWithdrawConfirmClick(ChatMessage chatMessage, View view) {
        getIBaseActivity().dismissAlertDialog();
        setInputContent(chatMessage.getContent());
    }

    private void onCancelAlertClick(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Consumer for the storage permission request in onMessageLongClick; a denied result does
     * nothing, so the attachment is saved only when permission is granted.
     */
    private static void saveAttachmentIfGranted(ChatMessage message, Boolean granted) throws Exception {
        if (granted) {
            AkeyChatUtils.saveAsMsgAttachment(message);
        }
    }

    /**
     * Runs on the io scheduler and reports success as a Boolean for the subscriber. For outgoing
     * messages it first tries the local source file; otherwise it downloads the image, turns the
     * stored path into one that exists on disk, and uploads it as a new emoticon.
     */
    private static Boolean addEmoticonFromMessage(ChatMessage message, String p) throws Exception {
        final String TAG = "ChatActivity";
        String path = null;
        // An outgoing message whose source file is still present is uploaded directly; if that
        // file is gone the code falls through to the download path like a received message.
        if (message.getDir().equals("send_message")) {
            path = message.getAttachment().getSrcUri();
            boolean fileExist = FileUtil.isFileExist(path);
            if (fileExist) {
                Log.d(TAG, "add local ,img is exist");
                EmoticonManager.Companion.getInstance().upLoadToServer(path);
                return Boolean.TRUE;
            } else {
                Log.d(TAG, "add local ,img is not exist");
            }
        }
        // A failed download returns FALSE, so the subscriber shows the add-failed toast without
        // attempting an upload.
        boolean downloadResult = FileUtil.downloadImageSource(message);
        if (downloadResult) {
            path = FileUtil.getImgPath(message);
            if (TextUtils.isEmpty(path)) {
                Log.d(TAG, "img path is empty");
                return Boolean.FALSE;
            }
            Log.d(TAG, "start add emoticon ");
            // handle encrypted image path
            if (path.endsWith(".encr")) {
                path = path.substring(0, (path.length() - 5));
            }
            // If the stripped path does not exist, the attachment's source URI is used instead;
            // without an attachment the stripped path is uploaded as it is.
            if (!FileUtil.isFileExist(path) && null != message.getAttachment()) {
                path = message.getAttachment().getSrcUri();
                Log.d(TAG, "lwx new path is " + path);
            }
            EmoticonManager.Companion.getInstance().upLoadToServer(path);
        } else {
            Log.d(TAG, "download img failed");
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private void onAlertKnowClick(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * At most one of chatChannel, chatBot and chatUser is set by init, matching chatType;
     * getDisplayName checks them in that user, channel, bot order.
     */
    private AKChannel chatChannel;
    private AKBot chatBot;
    /**
     * Holds the same MessagePresenterImpl instance as messagePresenter, assigned together in
     * bindCoreServiceAndPresenter.
     */
    MessagePresenterImpl messagePresenterImpl;

    // User Interface callback.
    View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            // A long press within 500 ms of the last timed action is swallowed; lastClickTime is
            // also written by the video and burn-message click filters.
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return true;
            }

            getIBaseActivity().closeInput();

            // Check clicked view's tag.
            Object viewTag = view.getTag();
            // Article items keep the message on their parent view.
            if (viewTag instanceof IMMessage.ArticleMsgInfo) {
                viewTag = ((View) view.getParent()).getTag();
            }

            // The tag must be the ChatMessage bound by the adapter, or the parent's for article
            // items, since it is cast without a check.
            final ChatMessage message = (ChatMessage) viewTag;
            final long showloadingtime = System.currentTimeMillis();
            //request populate long click menu
            ChatActivity.this.loadLongClickMenuItems(message)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxObserver<ArrayList<MsgLongClickMenuItem>>() {
                        @Override
                        public void onNext(ArrayList<MsgLongClickMenuItem> list) {
                            ChatActivity.this.showLongClickMenu(list, view, message);
                        }
                    });
            // Tell system event has been handled.
            Log.d(TAG, "message content long click, return true");
            return true;
        }
    };
    /**
     * Created on the first showTipDialog call and reused afterwards, so the tip and its button are
     * set only once.
     */
    private AKeyDialog tipDialog = null;
    AKeyDialog toolDialog;
    /**
     * Set by showFeedbackUi for non-operator feedback chats and disposed in onDestroy so the
     * status query cannot update views after the screen is gone.
     */
    RxObserver feedbackStatusObserver = null;

    /**
     * Bound only in the feedback layout to the new-file tool icon.
     */
    private void onFileNewClick(View view) {
        AkeyChatUtils.handleFileSendAction(getIBaseActivity(), getName());
    }

    private void showTipDialog(View view) {
        if (tipDialog == null) {
            tipDialog = new AKeyDialog(this);
            tipDialog.setPositiveButton(getString(StringRes.know), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog.dismiss();
                }
            });
            tipDialog.setTip(getString(StringRes.chat_set_5));
        }
        tipDialog.show();
    }

    private void onGroupDestroyConfirmClick(View view) {
        destroyGroupChat();
    }

    private void onChannelInfoClick(View view) {
        AkeyChatUtils.startChannelInfoActivity(this, getName());
    }

    private void onBotInfoClick(View view) {
        AkeyChatUtils.startBotInfoActivity(this, getName());
    }

    private void onBotInfoIconClick(View view) {
        AkeyChatUtils.startBotInfoActivity(this, getName());
    }

    private void onTitleClick(View view) {
        onFloatActionClicked();
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Validates the input, splits text longer than the account's content limit into several
     * messages, then clears the input, draft and quote bar. A quoted message set on tagView makes
     * each segment a quote of that message.
     */
    private void onSendClick(View view) {
        // A custom bot that is still answering, shown by the visible hint view, blocks a new send
        // with a wait toast.
        if (chatBot != null
                && chatBot.isEnable()
                && chatBot.isCustom
                && botHintView != null
                && botHintView.getVisibility() == View.VISIBLE) {
            getIBaseActivity().showToast(getString(StringRes.ai_waitting_hint));
            return;
        }
        // checkTextBeforeSend may change the text; an empty result is refused with a toast before
        // the sensitive-word check.
        String originText = AkeyChatUtils.checkTextBeforeSend(chatInput.getText().toString());
        if (TextUtils.isEmpty(originText)) {
            getIBaseActivity().showToast(StringRes.can_not_send_empty);
        } else {
            try {
                // The sensitive check covers the whole text before any split, so one sensitive
                // word stops every segment.
                boolean bsensi = AccountManager.getInstance().checkSensitive(originText);
                if (bsensi) {
                    // Sensitive message is not allowed to send.
                    getIBaseActivity().showToast(StringRes.lng_sensitive_text_fobid_send_info);
                    return;
                }
                // Each pass sends one segment; the loop continues only while text remains over the
                // limit and the burn mode is not anti-shot.
                boolean singleMessage = true;
                while (singleMessage == true) {
                    // Check whether a quoted message is set.
                    ChatMessage chatMessage = null;
                    // The quote is read again on each pass, so every segment of a long text quotes
                    // the same message.
                    if (tagView.getTag() != null) {
                        chatMessage = (ChatMessage) tagView.getTag();
                    }
                    if (originText.length() <= AccountManager.getInstance().contentSizeLimit()) {
                        if (chatMessage != null) {
                            // Quote message trasnmit.
                            sendTextMessage(originText, chatMessage, burnMode, true, "");
                        } else {
                            sendPlainTextMessage(originText, burnMode, true, "");
                        }
                    } else {
                        // Split text message into segments until all send over.
                        // is the last 4 digits of the string
                        int boundary = StringUtils.string2Asii(originText.substring(AccountManager.getInstance().contentSizeLimit() - 4, AccountManager.getInstance().contentSizeLimit()));
                        // The cut point is taken from the four characters ending at the limit.
                        // With a limit of 1000, boundary 2 sends characters 0 to 997 and keeps the
                        // rest from 998; with boundary 4 the cut is at 1000 unless the last
                        // character needs the emoji check below.
                        if (boundary == 4) {
                            // Check whether last character is emoji or not.
                            String last = originText.substring(AccountManager.getInstance().contentSizeLimit() - 1, AccountManager.getInstance().contentSizeLimit());
                            String lastHex = StringUtils.string2Unicode(last);
                            // "d83d" and "d83c" are UTF-16 high surrogates that begin many emoji;
                            // cutting one character earlier, at 999 for a limit of 1000, keeps the
                            // surrogate pair together in the next segment.
                            if ("d83d".equals(lastHex) || "d83c".equals(lastHex)) {
                                if (chatMessage != null) {
                                    // Quote message trasnmit.
                                    sendTextMessage(originText.substring(0, AccountManager.getInstance().contentSizeLimit() - 1), chatMessage, burnMode, true, "");
                                    originText = originText.substring(AccountManager.getInstance().contentSizeLimit() - 1, originText.length());
                                } else {
                                    sendPlainTextMessage(originText.substring(0, AccountManager.getInstance().contentSizeLimit() - 1), burnMode, true, "");
                                    originText = originText.substring(AccountManager.getInstance().contentSizeLimit() - 1, originText.length());
                                }
                            } else {
                                if (chatMessage != null) {
                                    // Quote message trasnmit.
                                    sendTextMessage(originText.substring(0, AccountManager.getInstance().contentSizeLimit()), chatMessage, burnMode, true, "");
                                    originText = originText.substring(AccountManager.getInstance().contentSizeLimit(), originText.length());
                                } else {
                                    sendPlainTextMessage(originText.substring(0, AccountManager.getInstance().contentSizeLimit()), burnMode, true, "");
                                    originText = originText.substring(AccountManager.getInstance().contentSizeLimit(), originText.length());
                                }
                            }
                        } else {
                            // Whenever boundary is not 4, the segment ends boundary characters
                            // after limit minus four, and originText keeps only the unsent tail
                            // for the next pass.
                            if (chatMessage != null) {
                                sendTextMessage(originText.substring(0, (AccountManager.getInstance().contentSizeLimit() - 4 + boundary)), chatMessage, burnMode, true, "");
                                originText = originText.substring((AccountManager.getInstance().contentSizeLimit() - 4 + boundary), originText.length());
                            } else {
                                sendPlainTextMessage(originText.substring(0, (AccountManager.getInstance().contentSizeLimit() - 4 + boundary)), burnMode, true, "");
                                originText = originText.substring((AccountManager.getInstance().contentSizeLimit() - 4 + boundary), originText.length());
                            }
                        }
                        // Anti-shot mode sends just the first segment; the rest is not sent and,
                        // as the input is cleared below, is not kept either.
                        if (!"antiShot".equals(burnMode)) {
                            continue;  // send remaining segments
                        }
                        // Anti-shot mode sends only the first segment.
                        getIBaseActivity().showToast(StringRes.noshot_limit4words);
                    }
                    singleMessage = false; // Mark finish send loop.
                }
                // For a custom bot the hint becomes visible after sending, which blocks further
                // sends until it is hidden again.
                if (chatBot != null
                        && chatBot.isEnable()
                        && chatBot.isCustom
                        && botHintView != null) {
                    botHintView.setVisibility(View.VISIBLE);
                }
                // The draft entries are removed here so onPause and initData do not restore text
                // that has just been sent.
                pendingSessionId = "";
                // Clear edit text content.
                chatInput.setText("");
                TempSaveMessage.getInstance().getTempSaveMapList().
                        remove(getWith());
                TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
                if (tagView.getTag() != null) {
                    setMessageVisible(false, null);
                }
            } catch (SQLiteDiskIOException e) {
                e.printStackTrace();
                getIBaseActivity().showToast(getString(StringRes.db_exception_msg_cant_display));
                if (tagView.getTag() != null) {
                    setMessageVisible(false, null);
                }
            } catch (Exception e) {
                // Unexpected error happened.
                getIBaseActivity().showToast(getString(StringRes.send_message_failure));
                e.printStackTrace();
                // originText now holds only the part not yet sent, so after a failure in the
                // middle of a split the input is refilled with the unsent remainder.
                chatInput.setText(originText);
                if (tagView.getTag() != null) {
                    setMessageVisible(false, null);
                }
            }
        }
    }

    private void onUserInfoClick(View view) {
        AkeyChatUtils.startUserInfoActivity(this, getWith());
    }

    /**
     * Without security mode the attachment screen is refused. In the self chat it opens the cloud
     * classification screen, otherwise the single-chat settings for this peer.
     */
    private void onAttachClick(View view) {
        if (!AKeyManager.isSecurity()) {
            //Users under unsecure mode.
            getIBaseActivity().showToast(StringRes.no_sec_mode_forbidden_check_attach);
        } else {
            Intent intent = new Intent();
            if (AccountManager.getInstance().getUsername().equals(getName())) {
                intent.setClass(context, MiYunClassifyActivity.class);
            } else {
                intent.putExtra("aim_user", getWith());
                intent.setClass(context, SingleChatSettingActivity.class);
            }
            startActivity(intent);
        }
    }

    private void onChannelTitleClick(View view) {
        AkeyChatUtils.startChannelInfoActivity(this, getName());
    }

    private void onSatelliteSignalClick(View view) {
        getIBaseActivity().showToast(StringRes.satellite_not_connect_hint);
    }

    private void onSatelliteInfoClick(View view) {
        getIBaseActivity().showToast(StringRes.satellite_not_connect_hint);
    }

    private void onSatelliteSendClick(View view) {
        getIBaseActivity().showToast(StringRes.satellite_not_connect_hint);
    }

    // ++++++++++++++++++++++++++++++++++++
    // Synchronize all messages finish mEvent handler.
    @Override
    protected void initViews() {
        // Handles the sync-all-finished signal: channel and bot chats skip it, contacts and the
        // user's own name pass it to the presenter, and any other peer closes the screen.
        if ("channel".equals(chatType)) {
            Log.w(TAG, "channel do not need to handle this event");
            return;
        }
        if ("bot".equals(chatType)) {
            Log.w(TAG, "bot do not need to handle this event");
            return;
        }
        String name = getWith();
        // The JID's part before "@" is compared with contact keys and the account username; a null
        // JID goes through unchanged and fails both checks.
        if (name != null) {
            name = name.split("@")[0];
        }
        if (UserManager.getInstance().contactersContainsKey(name) || AccountManager.getInstance().getUsername().equals(name)) {
            Log.i(TAG, "handle all sync finish event in chat");
            messagePresenter.handleSyncAllFinishEvent();
        } else {
            Log.w(TAG, "user is not exist finish chat activity");
            finish();
        }
    }

    /**
     * Skipped while a topic is open, so the title is rebuilt only in the plain chat view.
     */
    protected void refreshTitleBar() {
        if (currentTopic != null) {
            return;
        }
        inflateTitle();
    }

    @Override
    protected void setTitleText(String with) {
        // Only a change for this screen's JID refreshes the list; other names are ignored.
        if (with != null && with.equals(this.getWith())) {
            notifyDataChanged();
        }
    }

    @Override
    protected void refreshMessageList() {
        // Re-themes the title bar and input for the current security mode. The back arrow is
        // bounded to 25 by 23 dp in both modes, and channel and bot chats get the info icon
        // instead of the options icon.
        int rw = DensityUtils.dipToPx(this, 25);
        int rh = DensityUtils.dipToPx(this, 23);
        if (AKeyManager.isSecurity()) {// After switching to security mode
            mainHeadView.setBackgroundColor(getResources().getColor(
                    ColorRes.sec_title_unpress));
            statusText.setBackgroundResource(DrawableRes.sec_title_selector);
            Drawable d = ContextCompat.getDrawable(this, DrawableRes.btn_title_back_selector);
            d.setBounds(0, 0, rw, rh);
            statusText.setCompoundDrawables(d, null, null, null);

            nameText.setTextColor(ContextCompat.getColor(this, ColorRes.sec_title_txt_color));
            emojiSubtitleView.setTextColor(ContextCompat.getColor(this, ColorRes.gray_99));
            initListeners();
            // In secure mode initListeners runs again above so the status line is rebuilt together
            // with the colours.
            if (!"channel".equals(chatType) && !"bot".equals(chatType)) {
                attachManageImg.setImageResource(DrawableRes.ic_other_op);
            } else {
                attachManageImg.setImageResource(DrawableRes.ic_channel_info);
            }
            attachManageImg
                    .setBackgroundResource(DrawableRes.sec_title_selector);

            messageList.setVisibility(View.VISIBLE);
            if (aiHeaderText != null && dlpTextView != null) {
                aiHeaderText.setTextColor(ContextCompat.getColor(this, ColorRes.sec_title_txt_color));
                dlpTextView.setTextColor(ContextCompat.getColor(this, ColorRes.sec_title_txt_color));
            }

            if (AkeyChatUtils.isAKeyAssistant(getWith())) {
                authImg.setImageResource(DrawableRes.ic_auth_green);
            }
        } else {// Switch to non-secure mode
            mainHeadView
                    .setBackgroundColor(getResources().getColor(
                            ColorRes.unsec_title_unpress));
            statusText.setBackgroundResource(DrawableRes.unsec_title_selector);
            Drawable d = ContextCompat.getDrawable(this, DrawableRes.ic_back_white);
            d.setBounds(0, 0, rw, rh);
            statusText.setCompoundDrawables(d, null, null, null);

            nameText.setTextColor(ContextCompat.getColor(this, ColorRes.unsec_title_txt_color));
            emojiSubtitleView.setTextColor(ContextCompat.getColor(this, ColorRes.unsec_title_txt_color));
            countText.setTextColor(ContextCompat.getColor(this, ColorRes.unsec_title_txt_color));
            if (!"channel".equals(chatType) && !"bot".equals(chatType)) {
                attachManageImg.setImageResource(DrawableRes.ic_other_op_unse);
            } else {
                attachManageImg.setImageResource(DrawableRes.ic_channel_info_unse);
            }
            attachManageImg.setBackgroundResource(DrawableRes.unsec_title_selector);
            if (attentionImage != null) {
                attentionImage.setBackgroundResource(DrawableRes.unsec_title_selector);
            }
            // Outside security mode only the assistant chat stays readable: other chats hide the
            // message list, stop recording without sending and rebuild the input bar.
            if (!AkeyChatUtils.isAKeyAssistant(getWith())) {
                Log.w(TAG, "hide chat list");
                messageList.setVisibility(View.GONE);
                // getSecureWindowFlag gives 256 here because security mode is off, and the value
                // goes to refreshInputBar.
                int flag = getSecureWindowFlag();
                stopRecording(false, false);
                chatController.refreshInputBar(flag, false, false);
            } else {
                messageList.setVisibility(View.VISIBLE);
                chatInput.setHintTextColor(getResources().getColor(
                        ColorRes.grayText));
                chatInput.setTextColor(getResources().getColor(ColorRes.black));
            }
            if (AkeyChatUtils.isAKeyAssistant(getWith())) {
                authImg.setImageResource(DrawableRes.ic_auth_white);
            }
            resetTitleColors();
        }

        updateMoreOptionsIcon();
        updateAKeyIcon();
    }

    @Override
    public void bindListViewAdapter(MessageListAdapter adapter) {
        Log.i(TAG, "bind list and mAdapter");
        super.bindListViewAdapter(adapter);
        bindAdapterListeners(adapter);
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public Context getContext() {
        return getIBaseActivity().getContext();
    }

    @Override
    @Nullable
    public String getDisplayName() {
        // The peer that init resolved decides the name; with none of them set, which is the
        // satellite case, the satellite label is shown.
        if (chatUser != null) {
            return DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(chatUser);
        } else if (chatChannel != null) {
            return chatChannel.nick;
        } else if (chatBot != null) {
            return chatBot.nick;
        }
        return getString(StringRes.my_satellite);
    }

    @Override
    protected String getName() {
        // Returns the bare peer name for the chat type, a fixed name for the satellite session, or
        // null when the peer is missing or the type is unknown; callers such as initData replace
        // null with an empty string.
        if ("single".equals(chatType)) {
            if (chatUser == null) {
                Log.e(TAG, "null user get null with");
                return null;
            } else {
                return chatUser.getName();
            }
        } else if ("feedback".equals(chatType)) {
            if (chatUser == null) {
                Log.e(TAG, "null user get null with");
                return null;
            } else {
                return chatUser.getName();
            }
        } else if ("channel".equals(chatType)) {
            if (chatChannel == null) {
                Log.e(TAG, "null channel get null with");
                return null;
            }
            return chatChannel.name;
        } else if ("bot".equals(chatType)) {
            if (chatBot == null) {
                Log.e(TAG, "null bot get null with");
                return null;
            }
            return chatBot.name;
        } else if ("session_type_my_satellite".equals(chatType)) {
            return "my_satellite";
        } else {
            Log.w(TAG, "illegal chat session:" + chatType);
            return null;
        }
    }

    @Nullable
    /** The organisation line under the name: the peer's organisation, shown only when there is one. */
    private void showOrgName() {
        String org = getOrgName();
        setEmojiVisibility(TextUtils.isEmpty(org) ? View.GONE : View.VISIBLE);
        emojiSubtitleView.setText(org);
    }

    public String getOrgName() {
        // Only chats with a user have an organisation; channel, bot and satellite chats get null,
        // which hides the subtitle in showOrgName.
        if (chatUser != null) {
            return OrgDepartmentManger.getUserSimpleOrgName(chatUser);
        }
        return null;
    }

    @Override
    protected String getWith() {
        // Unlike getName this returns the full address: the user JID, a channel or bot JID built
        // from the name, or a feedback JID derived from the user's JID. It is the key used for
        // drafts, sessions, presence and event matching.
        if ("single".equals(chatType)) {
            if (chatUser == null) {
                Log.e(TAG, "null user get null with");
                return null;
            } else {
                return chatUser.getJID();
            }
        } else if ("channel".equals(chatType)) {
            if (chatChannel == null) {
                Log.e(TAG, "null user get null with");
                return null;
            }
            return AkeyChatUtils.getChannelJid(chatChannel.name);
        } else if ("bot".equals(chatType)) {
            if (chatBot == null) {
                Log.e(TAG, "null user get null with");
                return null;
            }
            return AkeyChatUtils.getBotJid(chatBot.name);
        } else if ("session_type_my_satellite".equals(chatType)) {
            return "my_satellite";
        } else if ("feedback".equals(chatType)) {
            if (chatUser == null) {
                Log.e(TAG, "null user get null with");
                return null;
            } else {
                return UserManager.getFeedBackWithByJid(chatUser.getJID());
            }
        } else {
            Log.e(TAG, "illegal chat session:" + chatType);
            return null;
        }
    }

    @Override
    public void inflateAdapter(List<ChatMessageItem> list) {
        // The first call creates the adapter and binds every click listener once. Later calls only
        // refresh the data, so listeners are never bound twice. Each call scrolls to the last row.
        if (chatAdapter == null) {
            MessageListAdapter tmp = new MessageListAdapter(getIBaseActivity(), list,
                    chatType, null, messageList);
            chatAdapter = tmp;
            // bind new mAdapter
            bindListViewAdapter(tmp);
            Log.i(TAG, "bind list and mAdapter,count:" + chatAdapter.getItemCount()
                    + ",items-size:" + list.size());
        } else {
            Log.i(TAG, "mAdapter is not null notify:" + chatAdapter.getItemCount());
            chatAdapter.notifyDataSetChanged();
        }
        // scroll to the last message
        ((LinearLayoutManager) messageList.getLayoutManager()).scrollToPositionWithOffset(chatAdapter.getItemCount() - 1, 0);
    }

    @Override
    public void inflateTitle() {
        // Chooses the title icon from the resolved peer; the private cloud branch sets its own
        // icon and title and returns, so it never gets the badge or display name below.
        if (chatUser != null) {
            if (UserManager.getInstance().isUserMebyJID(getWith())) {
                GlideImageManager.getInstance().loadImageFromResource(iconView, DrawableRes.private_cloud);
                nameText.setText(StringRes.ak_cloud);
                return;
            } else {
                showOrgName();
            }
            GlideImageManager.getInstance().displayUserAvatar(chatUser, iconView);

        } else if (chatChannel != null) {
            GlideImageManager.getInstance().displayChannel(chatChannel.avatarKey, iconView);
        } else if (chatBot != null) {
            GlideImageManager.getInstance().displayBot(chatBot.avatarKey,
                    iconView,
                    chatBot.isCustom ? DrawableRes.ai_bot_head : DrawableRes.ic_default_bot);
        } else {
            GlideImageManager.getInstance().displayResourceImage(iconView, DrawableRes.ic_my_satellite);
        }
        // The badge is shown for the assistant and for the feedback operator session, and never
        // hidden here.
        if (AkeyChatUtils.isAKeyAssistant(getWith()) || isFeedbackOperatorSession()) {
            authImg.setVisibility(View.VISIBLE);
        }

        nameText.setText(getDisplayName());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result closes the face, voice and add-more panels; only request code 20
        // carries a user selection, which is handled into selectedUsers.
        if (resultCode == RESULT_OK) {
            chatController.hideFaceView();
            chatController.hideVoiceView();
            chatController.hideAddMoreView();
            // Check current whether editing quote message or not.
            ChatMessage chatMessage = null;
            if (tagView.getTag() != null) {
                chatMessage = (ChatMessage) tagView.getTag();
            }

            if (requestCode == 20) {
                AkeyChatUtils.handleSelectUsers(getIBaseActivity(), data, selectedUsers);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login the screen closes before a layout is set, so init and the service
        // binding never run.
        if (!AKApplication.isAppHadLogin()) {
            finish();
            return;
        }
        setContentView(LayoutRes.chat);
        // Any failure while resolving the peer or wiring views is logged and ends the screen
        // instead of showing a half-built chat.
        try {
            init();
        } catch (Exception e) {
            Log.e(TAG, "onCreate failed");
            AkeyChatUtils.logException(e);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Each release step sits in the try so one failing step cannot skip super.onDestroy, which
        // the finally block runs.
        try {
            if (null != audioManager) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }

            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                inputMethodManager = null;
            }
            if (feedbackStatusObserver != null) {
                feedbackStatusObserver.dispose();
            }
            mediaPlayer = null;
            // unbindService throws IllegalArgumentException when the connection was never bound,
            // as happens when init finished early; the catch below absorbs it.
            unbindService(coreServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageUpdateEvent msgUpadteEvent) {
        // When the message being quoted changes, the quote bar is cleared and hidden so a send
        // cannot quote stale content.
        if (msgUpadteEvent.message == null) {
            return;
        }
        if (tagView.getTag() != null) {
            ChatMessage chatMessage = (ChatMessage) tagView.getTag();
            if (msgUpadteEvent.message.getUniqueId().equals(chatMessage.getUniqueId())) {
                tagView.setTag(null);
                tagView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        // Undoes what the foreground screen holds: audio mode, proximity sensor, playback,
        // recording and the current-chat marker, then keeps the unsent input as a draft.
        super.onPause();

        // Reset audio mode.
        if (null != audioManager) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        // Cancel sensor events.
        sensorManager.unregisterListener(this);

        updateAKeyIcon();

        // mediaPlayer is read without a null check here, while onDestroy sets it to null only
        // after onPause has run.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (audioPlaying) {
            audioPlaying = false;
        }
        // A tapped audio message id on the adapter means an audio row is marked as playing, so its
        // state is reset.
        if ((null != chatAdapter)
                && (!android.text.TextUtils.isEmpty(chatAdapter.getClickAudioMessageId()))) {
            resetAudioState();
        }

        // Stop recording.
        try {
            // A finger still held on the record button stops recording with the second flag set
            // and clears the touch state; otherwise recording stops with both flags false.
            if (audioRecorder.isTouchDown()) {
                stopRecording(false, true);
                audioRecorder.setTouchDown(false);
            } else {
                stopRecording(false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared here and set again in onResume, so the application sees this chat as current
        // only while it is in the foreground.
        AKApplication.setsCurrentChatUser(null);

        // Temporarily store the unsent input text.
        CharSequence temp_str = chatInput.getText();
        // Non-blank input is saved with its burn mode; blank input removes an older draft, so
        // reopening the chat does not bring back text the user has cleared.
        if (!temp_str.toString().trim().isEmpty()) {
            TempSaveMessage.getInstance().saveMessage(getWith(), temp_str, burnMode, null, false);
        } else if (temp_str.toString().trim().isEmpty() && TempSaveMessage.getInstance().getTempSaveMapList().containsKey(getWith())) {
            TempSaveMessage.getInstance().removeList(getWith());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the camera output file path so a capture that restarted the activity can still
        // find its image.
        String path = savedInstanceState.getString("mTempCaptureImgFile", null);
        if (null != path) {
            cameraFile = new File(path);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers the proximity sensor, leaves the screen if the contact or channel has gone
        // while it was in the background, then refreshes the title and marks this chat as current.
        final String toChatUsername = getWith();
        // Set sensor
        sensorManager.registerListener(this, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        // A single chat stays open only if the peer is still a contact or is the user; feedback
        // and bot chats are not checked here.
        if ("single".equals(chatType)
                && !UserManager.getInstance()
                .contactersContainsKey(toChatUsername)
                && !UserManager.getInstance()
                .isUserMebyJID(toChatUsername)) {
            Log.w(TAG, "user not exist in your friend list:" + toChatUsername);
            finish();
            return;
        } else if ("channel".equals(chatType)
                && ChannelManager.getSingleton()
                .getChannelAnyway(toChatUsername) == null) {
            Log.w(TAG, "channel not exist in your channel list:" + toChatUsername);
            finish();
            return;
        }
        nameText.setText(getDisplayName());
        updateAKeyIcon();
        AKApplication.setsCurrentChatUser(toChatUsername);
        Log.d(TAG, "onResume end on " + DateUtils.getCurDateStr());
        initChatView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The first visible row is kept so the list position can be restored when the user
        // returns.
        lastPosition = messageList.getFirstVisiblePosition();
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    public void refreshTitle() {
        refreshTitleBar();
    }

    @Override
    protected void initListeners() {
        // Builds the status line under the title. TYPE_SEND_MSG becomes 1 only when the peer is
        // the user; serverIdPrefix stays empty unless the peer's name contains "#" followed by
        // more text.
        int TYPE_SEND_MSG = -1;
        String serverIdPrefix = "";
        if (chatUser != null) {
            User userMe = UserManager.getInstance().getUserMe();
            String chatUserName = chatUser.getName();
            // For a name such as "a#b" the status is prefixed with "@", the server id shown for
            // that user and a space.
            if (chatUserName.contains("#")
                    && chatUserName.split("#").length > 1) {
                serverIdPrefix = "@" + UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(chatUser) + " ";
            }


            if (userMe != null && userMe.getJID().equals(getWith())) {
                TYPE_SEND_MSG = 1;// Chatting with myself
            }
        }
        // The non-short-circuit "|" evaluates all three conditions; any true one hides the status
        // line for non-single chats, the assistant or an open topic.
        if (!"single".equals(chatType)
                | AkeyChatUtils.isAKeyAssistant(getWith())
                | currentTopic != null) {
            countText.setVisibility(View.GONE);
        } else {
            countText.setVisibility(View.VISIBLE);

            String userAvailable = UserManager.getInstance().getAvailablePlatform(
                    getWith());

            // For the user's own chat the status comes from getChatLongTime and tapping it shows
            // the tip dialog. For other peers the chat_set_6 suffix is added exactly once: for
            // example "Online" becomes "Online-" plus that text, and the offline string gets it in
            // the following check.
            if (TYPE_SEND_MSG == 1) {
                userAvailable = AccountManager.getInstance().getChatLongTime(true, false, null);
                countText.setOnClickListener(v -> showTipDialog(v));
            } else if (!userAvailable.equals(getString(StringRes.offline))) {
                userAvailable += "-"
                        + this.getString(StringRes.chat_set_6);
            }
            if (userAvailable.equals(getString(StringRes.offline))) {
                userAvailable += "-"
                        + this.getString(StringRes.chat_set_6);
            }
            countText.setText(getLoginStatusHint(serverIdPrefix + userAvailable));

        }
    }

    @Override
    public void showLoading(boolean show) {
        // Maps the presenter's loading state to the progress dialog with the loading-group text,
        // or hides it.
        if (show) {
            showPGDialog(null,
                    getString(StringRes.load_group_ing));
        } else {
            dismissPGDialog();
        }
    }

    @Override
    public void showPGDialog(String title, String message) {
        getIBaseActivity().showPGDialog(title, message);
    }

    @Override
    public void showToast(int messageId) {
        getIBaseActivity().showToast(messageId);
    }

    @Override
    public void showToolView(boolean isShow, final List<ChatMessage> chatList) {
        Log.i(TAG, "mDialog is null:" + (toolDialog == null) + " isShow:" + isShow);
        // Any open classify dialog is closed first, so calling with false only dismisses and
        // calling with true replaces the old dialog.
        if (null != toolDialog) {
            toolDialog.dismiss();
        }
        if (isShow) {
            toolDialog = new AKeyDialog(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(LayoutRes.alert_dialog_with_title, null);

            ListView mDialogListView = (ListView) v
                    .findViewById(ViewIds.alert_dialog_with_title_listview);

            MiYunClassifyListAdapter mAdapter = new MiYunClassifyListAdapter(
                    context);
            mAdapter.setClickListener(view -> onMoveToClassifyClick(chatList, view));

            // The classification list is sorted in place before the adapter gets it, so the dialog
            // shows the items in their natural order.
            ArrayList mList = MessageManager.getInstance().getClassifyItemList();

            Collections.sort(mList);
            mAdapter.setData(mList);
            mDialogListView.setAdapter(mAdapter);

            toolDialog
                    .setView(v)
                    .setCanceledOnTouchOutside(true)
                    .show();
        }
    }

    private void onMoveToClassifyClick(List chatList, View view) {
        // The classify item is carried as the tag of the row's title view, not of the row itself.
        AsimMiYunClassifyItem item = (AsimMiYunClassifyItem) view
                .findViewById(ViewIds.miyun_classify_item_title).getTag();
        moveMessagesToClassify(item, chatList);
    }

    /**
     * The dialog is dismissed before the move; chatPresenter is created in initData only for the
     * private cloud chat, so elsewhere the move is skipped.
     */
    private void moveMessagesToClassify(AsimMiYunClassifyItem item, List<ChatMessage> chatList) {
        showToolView(false, null);
        if (chatPresenter != null) {
            chatPresenter.moveItemsToClassify(item.getDirectoryId(), chatList);
        }
    }

    private void bindSatelliteListeners() {
        chatController.setSatelliteSignalListener(view -> onSatelliteSignalClick(view));
        chatController.setSatelliteInfoListener(view -> onSatelliteInfoClick(view));
        chatController.setSatelliteSendListener(view -> onSatelliteSendClick(view));
        chatController.setSatelliteAutoSendListener(view -> onSatelliteAutoSendClick(view));
    }

    /**
     * Registers every per-row click handler on a newly bound adapter. Each handler first asks
     * isIgnoreClick and reads its ChatMessage from the view's tag. Long presses are hooked only
     * outside topics.
     */
    private void bindAdapterListeners(MessageListAdapter adapter) {
        if (adapter == null) {
            Log.w(TAG, "mAdapter is null implement listener failed");
            return;
        }
        // Register avatar click listener
        adapter.setLeftAvatarClickListener(new MessageClickListener(this) {// Click on the avatar to jump to the friend information interface
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {
                    return;
                }
                Intent intent = new Intent();
                // The user for an avatar row is stored under a dedicated tag key, separate from
                // the view's main tag.
                User u = (User) v.getTag(-835572091);
                AkeyChatUtils.startUserInfoActivity(ChatActivity.this, u.getJID());
            }
        });
        adapter.setRightAvatarClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {
                    return;
                }
                Intent intent = new Intent();
                User u = (User) v.getTag(-835572091);
                AkeyChatUtils.startUserInfoActivity(ChatActivity.this, u.getJID());
            }
        });

        // Register long click listeners
        if (currentTopic == null) {
            // Within a topic neither the reference header nor the message body reacts to long
            // presses, so no message menu appears there.
            adapter.setmRefHeadLongClickListener(messageLongClickListener);
            adapter.setMessageContentLongClickListener(messageLongClickListener);
        }

        // Register listeners for failed retransmission
        adapter.setSentFailedClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {
                    return;
                }
                ChatMessage msg = (ChatMessage) v.getTag();
                // Only messages whose status is "error" react; canResendMessage decides between
                // the resend prompt and a failure toast.
                if (msg.getStatus().equals("error")) {
                    if (canResendMessage()) {
                        showResendConfirm(msg);
                    } else {
                        getIBaseActivity().showToast(StringRes.send_file_failure);
                    }
                }
            }
        });
        // Register left audio file click listener
        adapter.setLeftAudioClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {
                    return;
                }
                ChatMessage msg = (ChatMessage) v.getTag();
                // An unread received audio message is played with the second flag set, which the
                // call also uses from showMessageReply.
                boolean contextMenu = "unread".equals(msg.getReadStatus());
                playAudioMessage(msg, contextMenu);
            }
        });
        // Register right audio file click listener
        adapter.setRightAudioClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {
                    return;
                }
                onAudioItemClick(v);
            }
        });

        // Register the file click listener
        adapter.setFileClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {
                    return;
                }
                final ChatMessage msg = (ChatMessage) v.getTag();
                //open the file as having read
                if ("recv_message".equals(msg.getDir())) {
                    // Received files are marked read when tapped, even if they still need
                    // downloading.
                    markAsRead(msg);
                }

                // An invalid local path means the file has not been fetched; a download is queued
                // once per message id, and further taps while it runs only log.
                if (!FileUtil.checkPathValid(msg.getAttachment().getSrcUri())) {
                    boolean isDownloading = DownloadFileManager.getInstance()
                            .isDownloading(msg.getUniqueId());

                    if (isDownloading) {
                        Log.i(TAG, "isDownloading");
                    } else {
                        Log.i(TAG, "not isDownloading");
                        DownloadFileManager.getInstance().addDownloadFileRunnable(msg,
                                msg.getUniqueId(), ChatActivity.this);
                    }
                } else {
                    Log.i(TAG, "downloaded and open file");
                    // After the fields are updated in memory, the database write runs through the
                    // message manager's handler and the list is redrawn at once.
                    msg.getAttachment().setFileStatus("download");
                    msg.setReadStatus("read");
                    MessageManager.getInstance().executeHandler(() -> updateFileStatus(msg));
                    notifyDataChanged();
                    // Directory messages go into the temporary message store so the folder preview
                    // can find them by id; other files open directly.
                    if ("directory".equals(msg.getAttachment().getAkcType())) {
                        MessageManager.addOneMsgIntoTmp(msg);
                        AkeyChatUtils.startFolderPreviewActivity(getIBaseActivity(), msg.getUniqueId(), null, msg.getAttachment().isReadOnly());
                    } else {
                        openMessageFile(msg);
                    }
                }
            }

            private void updateFileStatus(final ChatMessage msg) {
                MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(msg.getUniqueId(), msg.getAttachment());
            }
        });

        // Click on the picture to jump into the enlargement
        adapter.setImageClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {
                    return;
                }

                ChatMessage imageMessage = (ChatMessage) v.getTag();

                // Non-burn images open a gallery built from the ids of all image messages in the
                // chat, positioned by the tapped message; burn images open alone through the
                // temporary store.
                if ("never_burn".equals(imageMessage.getDestroy())) {
                    Intent intent = new Intent();
                    ArrayList<String> imgs = new ArrayList<>();
                    for (ChatMessage chatMsg : getAllImageMessage()) {
                        imgs.add(chatMsg.getUniqueId());
                    }
                    intent.putStringArrayListExtra("message.im.key", imgs);
                    intent.putExtra("message.im.key.count", imageMessage);
                    intent.putExtra("unstable_chat", false);
                    intent.setClass(context, ChatImagePreviewActivity.class);
                    AkeyChatUtils.startActivityWithoutAnimation(ChatActivity.this, intent);
                } else {
                    Intent intent = new Intent();
                    MessageManager.addOneMsgIntoTmp(imageMessage);
                    intent.putExtra("message.im.key", imageMessage.getUniqueId());
                    intent.setClass(context, ImagePreviewActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Register video file listener
        adapter.setVideoClickListener(new MessageClickListener(ChatActivity.this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) {
                    return;
                }

                ChatMessage msg = (ChatMessage) v.getTag();
                // Unread videos are marked read in memory, in storage and in the presenter before
                // the player opens.
                if ("unread".equals(msg.getReadStatus())) {
                    msg.setReadStatus("read");
                    markAsRead(msg);
                    messagePresenter.refreshMessageReadStatus(msg);
                }
                // Taps within 1000 ms of the last timed action are ignored. This shares
                // lastClickTime with the long-press filter.
                long currentTime = System.currentTimeMillis();
                // Jitter filtering
                if (currentTime - lastClickTime > 1000) {
                    // The timestamp is updated only when the player opens, so taps within 1000 ms
                    // of it, or of a burn message opening, are dropped.
                    lastClickTime = System.currentTimeMillis();
                    AkeyChatUtils.startVideoPreviewActivity(ChatActivity.this, msg);
                }
            }
        });

        adapter.setRightBurnClickListener(new MessageClickListener(ChatActivity.this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                // Saving the first visible row lets the list return to the same place after the
                // burn view closes.
                lastPosition = messageList.getFirstVisiblePosition();
                ChatMessage msg = (ChatMessage) view.getTag();
                AkeyChatUtils.openBurnMessage(ChatActivity.this, msg);
            }
        });

        adapter.setLeftBurnClickListener(new MessageClickListener(ChatActivity.this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                lastPosition = messageList.getFirstVisiblePosition();

                ChatMessage msg = (ChatMessage) view.getTag();
                Intent intent = new Intent();
                intent.putExtra("start_mode_key", true);
                // Received burn messages pick their viewer by type: image or video previews, or
                // the burn viewer for text and other kinds. Every branch puts the message into the
                // temporary store and passes its id.
                if ("image".equals(msg.getType())) {
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.setClass(context, ImagePreviewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag",
                            "left");
                    intent.putExtra("burn_message_single_or_group_tag",
                            "single");
                    intent.putExtra("message.im.key", msg.getUniqueId());

                } else if ("video".equals(msg.getType())) {
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.setClass(context, VideoPreviewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag",
                            "left");
                    intent.putExtra("burn_message_single_or_group_tag",
                            "single");
                    intent.putExtra("message.im.key", msg.getUniqueId());
                } else {
                    // A non-text message that is not image or video needs its attachment on disk;
                    // a missing attachment stops the click, and a missing file starts an audio
                    // download and stops without opening anything.
                    if (!"text".equals(msg.getType())) {
                        Attachment attachment = msg.getAttachment();
                        if (attachment == null) {
                            android.util.Log.e(TAG, "click burn audio >> attachment=null");
                            return;
                        } else {
                            boolean isDownLoad = FileUtil.checkPathValid(attachment.getSrcUri());
                            if (!isDownLoad) {
                                DownloadAudioTask.downloadAudio(msg);
                                return;
                            }
                        }
                    }
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.setClass(context, BurnMsgViewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag",
                            "left");
                    intent.putExtra("burn_message_single_or_group_tag",
                            "single");
                    intent.putExtra("message.im.key", msg.getUniqueId());
                }
                // Same 1000 ms filter and shared lastClickTime as the video handler.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime > 1000) {
                    lastClickTime = System.currentTimeMillis();
                    startActivity(intent);
                }
            }
        });

        // These helpers, defined outside this class, attach the AI panel, card, shared-web and
        // article listeners.
        initAiPanel();
        bindCardListener();
        bindShareWebListener();
        bindArticleListener();

        adapter.setmCallClickListener(new MessageClickListener(ChatActivity.this) {
            @Override
            public void onClick(View v) {
                getIBaseActivity().dismissAlertDialog();
                ChatMessage chatMsg = (ChatMessage) v.getTag();// Here are the audio or video messages
                String chatType = chatMsg.getType();
                String name = getName() == null ? "" : getName();
                // Only call-type messages react; the backend permission check hands its result to
                // handleCallPermission.
                if ("call".equals(chatType)
                        || "sip_call".equals(chatType)
                        || "ak_call".equals(chatType)) {
                    AkeyChatUtils.checkBackendPermission(ChatActivity.this, v,
                            granted -> handleCallPermission(v, name, chatMsg, granted));
                }
            }

            // When granted, the confirmation dialog stored under its tag key is closed, and calls
            // to the assistant or to the user are stopped with a hint. The call steps below run
            // whether or not granted is true.
            private Unit handleCallPermission(View v, String name, ChatMessage chatMsg, Boolean granted) {
                if (granted) {
                    AKeyDialog dialog = (AKeyDialog) v.getTag(ViewIds.tv_approval_key);
                    if (AkeyChatUtils.isAKeyAssistant(name) || AccountManager.getInstance().getUsername().equals(name)) {
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.call_customerservice_hint)));
                        dialog.dismiss();
                        return null;
                    }
                    dialog.dismiss();
                }
                // A fast double tap is ignored. Video p2p calls need the camera permission, asked
                // for when it is missing and a rationale allows; every other call type goes
                // through CallHelper with mode 1.
                if (!ClickUtils.isFastDoubleClick()) {
                    User u = UserManager.getInstance().getUserInfoByName(name);
                    if (chatMsg.getCallInfo() != null && "video_p2p".equals(chatMsg.getCallInfo().getCallType())) {
                        boolean rationale = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), getString(StringRes.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
                        boolean judgePass = AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA);
                        if (judgePass) {
                            AkeyChatUtils.prepareAVCall(ChatActivity.this, u.getName(), true, true);
                        } else if (rationale) {
                            getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA)
                                    .as(bindAutoDispose())
                                    .subscribe(granted1 -> onCallPermissionResult(u, granted1));
                        }
                    } else {
                        new CallHelper(getIBaseActivity(), u, 1).makeCall();
                    }
                }
                return null;
            }

            // The camera request result starts the video call when granted and only logs
            // otherwise.
            private void onCallPermissionResult(User u, Boolean success) throws Exception {
                if (success) {
                    AkeyChatUtils.prepareAVCall(ChatActivity.this, u.getName(), true, true);
                } else {
                    Log.w(TAG, "permission denied please your brain in somewhere");
                }
            }

        });

    }

    /**
     * Custom AI bots take only typed text: voice, burn, no-shot and read-only controls are hidden
     * and the send button stays visible.
     */
    private void aiBotUi() {
        findViewById(ViewIds.chat_voice_btn).setVisibility(View.GONE);
        findViewById(ViewIds.destroy_btn).setVisibility(View.GONE);
        findViewById(ViewIds.iv_noshot).setVisibility(View.GONE);
        findViewById(ViewIds.iv_only_read).setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        chatController.aiBotHide();
    }

    /**
     * True when this chat's JID equals the feedback JID derived from "operator".
     */
    private boolean isFeedbackOperatorSession() {
        return UserManager.getFeedBackWithByJid("operator").equals(getWith());
    }

    /**
     * Switches the screen to the feedback layout: no title or voice or extra tools, a file-send
     * icon, the green badge. For a non-operator session it shows the requester's phone and id and
     * asks the server for the account status.
     */
    private void showFeedbackUi() {
        titleView.setVisibility(View.GONE);
        findViewById(ViewIds.chat_voice_btn).setVisibility(View.GONE);
        chatController.findViewById(ViewIds.chat_add_more_btn).setVisibility(View.GONE);
        findViewById(ViewIds.destroy_btn).setVisibility(View.GONE);
        findViewById(ViewIds.iv_noshot).setVisibility(View.GONE);
        findViewById(ViewIds.iv_only_read).setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        findViewById(ViewIds.iv_tool_file_new).setVisibility(View.VISIBLE);
        findViewById(ViewIds.iv_tool_file_new).setOnClickListener(this::onFileNewClick);
        authImg.setImageResource(DrawableRes.ic_auth_green);
        chatController.removeSendPlusWatcher();
        if (!isFeedbackOperatorSession()) {
            try {
                AKSessionBean akSessionBean = SessionManager.getInstance().getFeedbackSessionMap().get(getWith());
                FeedbackSession s = akSessionBean.getFeedbackSession();
                // The id shown below is cut to eight characters plus "..." when longer; for
                // example a twelve-character id shows its first eight. An empty id is shown
                // unchanged.
                findViewById(ViewIds.feedback_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(ViewIds.feedback_layout_phone)).setText(s.getPhone());
                ((TextView) findViewById(ViewIds.feedback_layout_akey)).setText(TextUtils.isEmpty(s.getAkeyId()) ? s.getAkeyId() : s.getAkeyId().length() > 8 ? s.getAkeyId().substring(0, 8) + "..." : s.getAkeyId());
                String feedbackUserName = UserManager.getInstance().getUserNameByJid(getWith());
                TextView statusTv = ((TextView) findViewById(ViewIds.feedback_layout_status));
                ImageView statusIc = ((ImageView) findViewById(ViewIds.feedback_layout_status_icon));
                statusTv.setVisibility(View.GONE);
                statusIc.setVisibility(View.GONE);
                // Deleted, locked and cancelled accounts show a matching icon and label; any other
                // status or an error hides both.
                feedbackStatusObserver = new RxObserver<Akeychat.UserStatusType>() {
                    @Override
                    public void onNext(Akeychat.UserStatusType userStatusType) {
                        switch (userStatusType) {
                            case DELETED_USER:
                                statusIc.setImageResource(DrawableRes.feedback_status_delete);
                                statusIc.setVisibility(View.VISIBLE);
                                statusTv.setVisibility(View.VISIBLE);
                                statusTv.setText(getString(StringRes.had_delete));
                                break;
                            case LOCKEDUSER:
                                statusTv.setVisibility(View.VISIBLE);
                                statusIc.setVisibility(View.VISIBLE);
                                statusTv.setText(getString(StringRes.had_limit));
                                statusIc.setImageResource(DrawableRes.feedback_status_limit);
                                break;
                            case CANCELEDUSER:
                                statusTv.setVisibility(View.VISIBLE);
                                statusIc.setVisibility(View.VISIBLE);
                                statusTv.setText(getString(StringRes.had_cancel));
                                statusIc.setImageResource(DrawableRes.feedback_status_cancel);
                                break;
                            default:
                                statusTv.setVisibility(View.GONE);
                                statusIc.setVisibility(View.GONE);
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        statusTv.setVisibility(View.GONE);
                        statusIc.setVisibility(View.GONE);
                    }
                };
                // The status query runs on the io scheduler and reports on the main thread;
                // onDestroy disposes the observer.
                UserManager.getInstance().queryFeedbackUserStatus(feedbackUserName)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(feedbackStatusObserver);
            } catch (Exception e) {
                // A missing feedback session or any other failure in the status setup is only
                // logged, leaving the basic feedback layout in place.
                e.printStackTrace();
            }
        }
    }

    /**
     * Wires the chat view after init has resolved the peer and created the presenter; it must run
     * after bindCoreServiceAndPresenter because it ends by loading messages through
     * messagePresenter.
     */
    private void initData() {
        initChatView();

        //satellite related
        bindSatelliteListeners();

        //title click listener
        titleView.setOnClickListener(this::onTitleClick);
        // Return listener
        statusText.setOnClickListener(this::onBackClick);
        findViewById(ViewIds.chat_voice_btn).setOnClickListener(voiceClickListener);
        // set input content
        String originalInput = chatInput.getText().toString();
        // The input text is captured before the button listeners are bound and written back
        // afterwards, so binding does not lose it.
        bindButtonListeners();
        // Restore the input content
        chatInput.setSelection(originalInput.length(),
                originalInput.length());
        chatInput.setText(originalInput);
        sendButton.setOnClickListener(this::onSendClick);
        // Add a destroy timing listener
        bindBurnModeButtons(burnIcon, burnImage);

        // Add only-read listener
        bindOnlyReadToggle(onlyReadIcon);

        addOperationGrid = (ChatUtilGridView) findViewById(ViewIds.ll_add_operation);
        String name = getName();
        if (name == null) {
            name = "";
        }
        // A null name is passed as an empty string so the grid never receives null.
        addOperationGrid.prepare(getIBaseActivity(), name, chatType, AccountManager.getInstance().isSupportFileSend());

        // privateCloud marks the user's own chat; it gets the cloud classify presenter and no
        // avatar click.
        boolean privateCloud = UserManager.getInstance().isUserMebyJID(getWith());
        // Assistant, channel and bot sessions do not support topics.
        boolean assistantSession = false;
        boolean channelSession = false;
        boolean botSession = false;
        if ("single".equals(chatType)) {
            if (!privateCloud) {
                iconView.setOnClickListener(this::onUserInfoClick);
            }
        }
        // The grid operations are keyed by their own ids, so duplicate puts of the same operation
        // leave one entry.
        SparseIntArray startM = new SparseIntArray(8);
        if ("single".equals(chatType)) {
            if (AkeyChatUtils.isAKeyAssistant(name)) {
                isInputEnabled = false;
                burnImage.setVisibility(View.GONE);
                allowImage.setVisibility(View.GONE);
                chatController.findViewById(ViewIds.chat_add_more_btn).setVisibility(View.GONE);
                chatController.handleSecondLineToolIcon("ak_assistant");
                chatController.removeSendPlusWatcher();
                sendButton.setVisibility(View.VISIBLE);
                assistantSession = true;
            } else {
                if (privateCloud) {
                    chatPresenter = new MiyunClassifyPresenterImpl(ChatActivity.this, chatUser.getJID(), getIBaseActivity());
                    isInputEnabled = false;
                    burnImage.setVisibility(View.GONE);
                    chatController.handleSecondLineToolIcon("ak_cloud");
                } else {
                    // Ordinary contacts get an unstable-chat option and audio calls; video calls
                    // are added only when the VoIP manager reports both MCU video support and the
                    // matching video server.
                    startM.put(ChatUtilGridView.OP_UNSTABLE_CHAT, ChatUtilGridView.OP_UNSTABLE_CHAT);
                    startM.put(ChatUtilGridView.OP_AUDIO_CALL, ChatUtilGridView.OP_AUDIO_CALL);
                    if (VoIpManager.getInstance().isSupportVideoMcu() && VoIpManager.getInstance().isThreeTeeVideoServer()) {
                        startM.put(ChatUtilGridView.OP_VIDEO_CALL, ChatUtilGridView.OP_VIDEO_CALL);
                    }

                    chatController.handleSecondLineToolIcon("single");
                }
            }

            // send card operation
            if (!"bot".equals(chatType)) {
                // Inside this single-chat branch chatType cannot be "bot", so the send-card option
                // is always added here.
                startM.put(ChatUtilGridView.OP_SEND_CARD, ChatUtilGridView.OP_SEND_CARD);
            }

            addOperationGrid.addSomeOP(startM);
            if (AkeyChatUtils.isAKeyAssistant(getName())) {
                attachManageImg.setVisibility(View.INVISIBLE);
            } else {
                attachManageImg.setVisibility(View.VISIBLE);
                attachManageImg.setOnClickListener(this::onAttachClick);
            }
        } else if ("feedback".equals(chatType)) {
            showFeedbackUi();
        } else if ("channel".equals(chatType)) {
            iconView.setVisibility(View.GONE);
            iconView.setOnClickListener(this::onChannelTitleClick);
            emojiButton.setVisibility(View.GONE);
            isInputEnabled = false;
            burnImage.setVisibility(View.GONE);
            findViewById(ViewIds.chat_voice_btn).setVisibility(View.GONE);
            chatController.findViewById(ViewIds.chat_add_more_btn).setVisibility(View.GONE);
            chatController.handleSecondLineToolIcon("channel");
            chatController.removeSendPlusWatcher();
            sendButton.setVisibility(View.VISIBLE);
            attachManageImg.setVisibility(View.VISIBLE);
            allowImage.setVisibility(View.GONE);
            attachManageImg.setImageResource(DrawableRes.ic_channel_info);
            attachManageImg.setOnClickListener(this::onChannelInfoClick);
            channelSession = true;
        } else if ("bot".equals(chatType)) {
            iconView.setVisibility(View.GONE);
            iconView.setOnClickListener(this::onBotInfoClick);
            isInputEnabled = false;
            burnImage.setVisibility(View.GONE);
            attachManageImg.setVisibility(View.VISIBLE);
            attachManageImg.setImageResource(DrawableRes.ic_channel_info);
            attachManageImg.setOnClickListener(this::onBotInfoIconClick);
            // chatBot.menu is read before the null check that follows; init ensures a bot chat has
            // a non-null chatBot.
            chatController.initMenu(chatBot.menu);
            chatController.handleSecondLineToolIcon("bot");
            if (chatBot != null && chatBot.isCustom) {
                aiBotUi();
            }
            botSession = true;
        } else if ("session_type_my_satellite".equals(chatType)) {

        }
        // A saved draft is restored with the cursor at its end, and its burn mode is applied when
        // one was saved.
        CharSequence draft = TempSaveMessage.getInstance().getTempSaveMapList().get(getWith());
        if (draft != null) {
            chatInput.setText(draft);
            chatInput.setSelection(draft.length(), draft.length());
            String draftBurnMode = TempSaveMessage.getInstance().getTempSaveForBurnList().get(getWith());
            if (draftBurnMode != null) {
                burnMode = draftBurnMode;
                setSwitchImg();
            } else {
                TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
            }

        } else {
            TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
        }

        bindFastDownListener();
        // Topics are set up only for ordinary single chats and feedback chats; assistant, channel
        // and bot sessions drop the topic watcher.
        if (!assistantSession && !channelSession && !botSession) {
            initTopic();
        } else {
            chatController.removeTopicWatcher();
        }

        // Messages are loaded last, after listeners and the draft are in place.
        messagePresenter.loadMessageFromDatabase(true,true);
        updateAiHeader();
    }

    /**
     * Resolves the peer from the aim_user extra according to chatType and finishes when it cannot
     * be found. chatLoaded is true for channels, bots and the assistant, and decides whether the
     * read-only restrictions apply.
     */
    private void init() {
        String aimUser = getIntent().getStringExtra("aim_user");
        Log.d(TAG, "modify user key,jid:" + aimUser);
        if ("single".equals(chatType)) {
            if (UserManager.getInstance().isUserMebyJID(aimUser)) {
                chatUser = UserManager.getInstance().getPrivateCloud();
            } else {
                chatUser = UserManager.getInstance().getUserIncontacters(aimUser);
            }
            if (chatUser == null) {
                Log.w(TAG, "user is null at chat activity:" + aimUser);
                finish();
                return;
            }
            chatLoaded = AkeyChatUtils.isAKeyAssistant(aimUser);
        } else if ("channel".equals(chatType)) {
            // Channel and bot lookups use the bare name, so a full JID such as "news@server"
            // becomes "news".
            if (aimUser.contains("@")) {
                aimUser = aimUser.split("@")[0];
            }
            chatChannel = ChannelManager.getSingleton().getChannelByName(aimUser);
            if (chatChannel == null) {
                finish();
                Log.w(TAG, "illegal channel so finish current activity:" + aimUser);
                return;
            }
            chatLoaded = true;
        } else if ("bot".equals(chatType)) {
            if (aimUser.contains("@")) {
                aimUser = aimUser.split("@")[0];
            }
            chatBot = BotManager.getSingleton().getBotByName(aimUser);
            if (chatBot == null) {
                finish();
                Log.w(TAG, "illegal bot so finish current activity:" + aimUser);
                return;
            }
            chatLoaded = true;
        } else if ("feedback".equals(chatType)) {
            chatUser = UserManager.getInstance().getUserIncontacters(aimUser);
            if (chatUser == null) {
                // When the feedback peer is not a contact, a User is built from the feedback
                // session's id, nickname and phone, with the JID's part before "@" as its name.
                AKSessionBean session = SessionManager.getInstance().getAKSession(aimUser);
                if (session != null) {
                    FeedbackSession feedbackSession = session.getFeedbackSession();
                    if (feedbackSession != null) {
                        chatUser = new User();
                        chatUser.setJID(aimUser);
                        chatUser.setAkeyId(feedbackSession.getAkeyId());
                        chatUser.setNickName(feedbackSession.getNickName());
                        chatUser.setPhone(feedbackSession.getPhone());
                        chatUser.setName(aimUser.split("@")[0]);
                    }
                }
            }
            if (chatUser == null) {
                Log.w(TAG, "user is null at chat activity:" + aimUser);
                finish();
                return;
            }
            chatLoaded = false;
        }
        // Binding and presenter creation come before initData, which needs messagePresenter.
        bindCoreServiceAndPresenter();

        initData();
        // A read-only account session hides image, file, permission and emoji tools, but only for
        // chats where chatLoaded is true.
        if (AccountManager.getInstance().isOnlyReadSession() && chatLoaded) {
            imageSmlBtn.setVisibility(View.GONE);
            fileIcon.setVisibility(View.GONE);
            allowImage.setVisibility(View.GONE);
            emojiButton.setVisibility(View.GONE);
            chatController.hideEmotionView();
        }
    }

    private void bindCoreServiceAndPresenter() {
        Intent coreServiceIntent = new Intent();
        coreServiceIntent.setClass(context, AKCoreService.class);

        coreServiceIntent.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the core service if needed; the connection result arrives later
        // through coreServiceConnection.
        bindService(coreServiceIntent, coreServiceConnection, Context.BIND_AUTO_CREATE);
        initViews2();
        MessagePresenterImpl presenter = new MessagePresenterImpl(this, getIBaseActivity(), getWith(), chatType);
        messagePresenter = presenter;
        messagePresenterImpl = presenter;
        // The presenter shares this activity's lastQuery handler for its queries.
        presenter.queryHandler = ChatActivity.this.lastQuery;
    }

    private int getSecureWindowFlag() {
        return !AKeyManager.isSecurity() ?
                256 : 0;
    }


    /**
     * Asks the server to stop the custom bot's reply for the presenter's current big outgoing
     * message; the request runs on io and reports on the main thread.
     */
    public Observable<Akeychat.InterceptBotMsgResponse> stopAi() {
        return AccountManager.getInstance().stopAiBotRequest(chatBot.name, ((MessagePresenterImpl) messagePresenter).getBigSendMsg().getUniqueId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Runs the action chosen from a message's long-press menu. The menu item's operation type
     * picks the branch; -1 means no action, and the popup is closed before any other type runs.
     */
    @Override
    protected void onMessageLongClick(final ChatMessage chatMessage, final MsgLongClickMenuItem entry,
                                      final View view) {
        int operationType = entry.getmOpType();
        Log.i(TAG, "getmOpType is " + operationType);

        if (operationType == -1) {// -1 for no operation
            return;
        }

        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        // Quoting scrolls to the bottom, finds the sender as the user or a contact, shows the
        // quote and opens the keyboard; without a known sender only the keyboard part runs.
        if (0 == operationType) {  // quote message operation
            messagePresenter.jumpToMessageListBottom();
            User u = null;
            final String fromJid = chatMessage.getFrom();
            if (UserManager.getInstance().isUserMebyJID(fromJid)) {
                u = UserManager.getInstance().getUserMe();
            } else {
                u = UserManager.getInstance().getUserIncontacters(fromJid);
            }
            if (u != null) {
                showMessageWithAiReply(chatMessage, u.getDisplayName(), false);
            } else {
                Log.i(TAG, "OP_REPLY failed,u is null," + fromJid);
            }
            chatInput.requestFocus();
            inputMethodManager.showSoftInput(chatInput, 0);
        }

        // Type 21 is a reply that also works in feedback chats, where the sender's name comes from
        // the loaded operator user or from the feedback session's nickname.
        if (21 == operationType) {
            messagePresenter.jumpToMessageListBottom();
            User u = null;
            final String fromJid = chatMessage.getFrom();
            String displayName = "";
            if (UserManager.getInstance().isUserMebyJID(fromJid)) {
                u = UserManager.getInstance().getUserMe();
            } else {
                u = UserManager.getInstance().getUserIncontacters(fromJid);
            }
            if (u == null && "feedback".equals(chatType)) {
                if (fromJid.startsWith("operator")) {
                    displayName = UserManager.getInstance().loadFeedBackUser().getNickName();
                } else {
                    String with = UserManager.getFeedBackWithByJid(fromJid);
                    AKSessionBean session = SessionManager.getInstance().getFeedbackSessionMap().get(with);
                    if (session != null && session.getFeedbackSession() != null) {
                        FeedbackSession feedbackSession = session.getFeedbackSession();
                        displayName = feedbackSession.getNickName();
                    }
                }
            } else if (u != null) {
                displayName = u.getDisplayName();
            }
            if (u != null || !TextUtils.isEmpty(displayName)) {
                showMessageWithAiReply(chatMessage, displayName, true);
            } else {
                Log.i(TAG, "OP_REPLY failed,u is null," + fromJid + ",displayName is " + displayName);
            }
        } else if (2 == operationType) {// Copy the operation.
            copyToClipboard(chatMessage.getContent());
        } else if (5 == operationType) {// forward message operation
            forwardMessage(chatMessage, view.getTag());
        } else if (6 == operationType) { // delete message operation
            showDeleteMessageDialog(chatMessage);
        } else if (7 == operationType || 19 == operationType) {
            // Types 7 and 19 both call destroyRemoteMessage. A peer on a server that is offline
            // gets an explanatory alert with that server id instead.
            if (!TextUtils.isEmpty(AccountManager.getInstance().getServerIdByJid(chatMessage.getWith()))
                    && !AccountManager.getInstance().isOnlineBoxByJid(chatMessage.getWith())) {
                getIBaseActivity().showAlertDialog(getString(7 == operationType ? StringRes.box_content_61
                        : StringRes.box_content_62
                        , AccountManager.getInstance().getServerIdByJid(chatMessage.getWith())
                ), getString(StringRes.know), view12 -> onDismissAlertClick(view12), true);
            } else {
                long curServerTime = DateUtils.getRightTime();
                long messageServerTime = Long.parseLong(chatMessage.getTimestamp());
                //five minutes
                boolean isWithDraw = curServerTime - messageServerTime <= 5 * 60 * 1000;
                if (19 == operationType && !isWithDraw) {
                    getIBaseActivity().showToast(getString(StringRes.five_withdraw_hint));
                } else {
                    destroyRemoteMessage(chatMessage);
                    if (19 == operationType) {
                        getIBaseActivity().showAlertDialog(getString(StringRes.withdraw_alart_content), view1 -> onWithdrawConfirmClick(chatMessage, view1));
                    }
                }
            }
        } else if (20 == operationType) {
            // Shows the message's storage value as the alert text.
            getIBaseActivity().showAlertDialog("" + chatMessage.getMsgStorage(), view1 -> onCancelAlertClick(view1));
        } else if (10 == operationType) {
            Log.i(TAG, "save as");

            // The presenter's check must pass before saving; then the attachment is saved at once
            // with write permission, or after a permission request.
            if (!messagePresenter.beforeOpCheckMessageAttach(chatMessage, true)) {
                return;
            }

            boolean hasPermission =
                    AkeyChatUtils.judgeThePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermission) {
                AkeyChatUtils.saveAsMsgAttachment(chatMessage);
            } else {
                RxPermissions permissionsManager = getIBaseActivity().getRxPermissions();
                // Android 13 and later ask for the three media read permissions; older versions
                // ask for storage read and write.
                Observable<Boolean> observable =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                                permissionsManager.request(
                                        Manifest.permission.READ_MEDIA_IMAGES,
                                        Manifest.permission.READ_MEDIA_VIDEO,
                                        Manifest.permission.READ_MEDIA_AUDIO
                                ) :
                                permissionsManager.request(
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                observable.as(ChatActivity.this.bindAutoDispose())
                        .subscribe(granted -> saveAttachmentIfGranted(chatMessage, granted));
            }
        } else if (12 == operationType) {
            // Reporting needs a downloaded file and a played audio message first; the report event
            // is posted only after the user confirms.
            if ("file".equals(chatMessage.getType()) && !"download".equals(chatMessage.getStatus())) {
                getIBaseActivity().showToast(StringRes.first_download);
                return;
            }
            if ("audio".equals(chatMessage.getType()) && "unread".equals(chatMessage.getReadStatus())) {
                getIBaseActivity().showToast(StringRes.first_listen);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this.context);
            builder.setPositiveButton(getString(StringRes.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventBus.getDefault().post(new ReportMessageEvent(ChatActivity.this, chatMessage, null));
                }
            });
            builder.setNegativeButton(getString(StringRes.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setMessage(getString(StringRes.report_msg_confim));
            builder.setCancelable(true);
            // Auto-sizing is cancelled on the context before the dialog is shown.
            ScreenUtils.cancelAutoSize((Activity) context);
            builder.show();
        } else if (13 == operationType) {// store in my cloud operation
            ChatMessage msg = null;
            // Storing a channel article builds a message from the tapped article's info; other
            // messages are stored as they are, after the progress dialog appears.
            if ("articles".equals(chatMessage.getType())
                    && "channel".equals(chatType)) {
                msg = MessageManager.generateOneArticleMessage((IMMessage.ArticleMsgInfo) view.getTag(),
                        chatType, getWith());
            } else {
                msg = chatMessage;
            }
            showPGDialog(null, getString(StringRes.please_wait));
            ChatActivity.this.chatPresenter.queryMiyunClassify(msg);

        } else if (14 == operationType) {
            transmitMessage(chatMessage, view.getTag());
        } else if (15 == operationType) {
            // A null QR content is logged and still passed on to the recogniser.
            String url = getQRCodeContent(chatMessage);
            if (url == null) {
                Log.w(TAG, "check failed");
            }
            AkeyChatUtils.recogniseQRCode(url, getIBaseActivity(), ChatActivity.this);
        } else if (16 == operationType) {
            enterMultiSelect(chatMessage);
        } else if (17 == operationType) {
            openDlpViewer(chatMessage);
        } else if (18 == operationType) {
            // Adding an emoticon needs an attachment with a numeric size no larger than the
            // emoticon limit; each failure shows a toast and stops.
            if (chatMessage.getAttachment() == null) {
                Log.d(TAG, "download img failed,img getAttachment is empty");
                getIBaseActivity().showToast(getString(StringRes.emoticon_add_failed));
                return;
            }
            if (TextUtils.isEmpty(chatMessage.getAttachment().getSize())) {
                Log.d(TAG, "download img failed,img size is empty");
                getIBaseActivity().showToast(getString(StringRes.emoticon_add_failed));
                return;
            }
            try {
                long size = Long.parseLong(chatMessage.getAttachment().getSize());
                if (size > ActionRes.EMOTICON_MAX_SIZE) {
                    getIBaseActivity().showToast(getString(StringRes.emoticon_choose_out));
                    return;
                }
            } catch (NumberFormatException e) {
                getIBaseActivity().showToast(getString(StringRes.emoticon_add_failed));
                e.printStackTrace();
                Log.d(TAG, "download img failed,size is ilg");
                return;
            }
            // addEmoticonFromMessage runs on the io scheduler and its result returns on the main
            // thread; a FALSE result or an error shows the failure toast.
            Observable.just("").observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .map(p -> addEmoticonFromMessage(chatMessage, p))
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose())
                    .subscribe(new RxObserver<Boolean>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.d(TAG, " failed " + e.getMessage());
                            getIBaseActivity().showToast(getString(StringRes.emoticon_add_failed));
                        }

                        @Override
                        public void onNext(Boolean value) {
                            if (!value) {
                                getIBaseActivity().showToast(getString(StringRes.emoticon_add_failed));
                            }
                        }
                    });

        }
    }

    /**
     * This override shows the group-destroy alert, whatever resId is given; confirming calls
     * destroyGroupChat.
     */
    @Override
    protected void setTitleRes(int resId) {
        getIBaseActivity().showAlertDialog(getString(StringRes.dialog_group_destroy_alert), view -> onGroupDestroyConfirmClick(view));
    }

    /**
     * Replays the message as audio with the second flag set.
     */
    @Override
    protected void showMessageReply(ChatMessage chatMessage) {
        playAudioMessage(chatMessage, true);
    }

    @Override
    public void showPGDialog(String title, String message, boolean cancelable) {
        getIBaseActivity().showPGDialog(title, message, cancelable);
    }

    /**
     * The screen closes when the deleted session is this chat and the session no longer exists, or
     * when it is the user's own chat.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionDeleteEvent sessionDeleteEvent) {
        String with = sessionDeleteEvent.sessionId;
        if (this.getWith().equals(with)) {// If the deleted conversation is consistent with the current chat
            if (SessionManager.getInstance().getAKSession(getWith()) == null
                    || UserManager.getInstance().isUserMebyJID(with)) {
                Log.w(TAG, "session is null so finish this activity");
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserUpdateEvent userUpdateEvent) {
        String with = getWith();

        if (with == null) {
            Log.w(TAG, "user info changed:" + userUpdateEvent);
        } else {
            User u = userUpdateEvent.user;
            if (with.split("@")[0].equals(u.getName())) {
                String broadCastName = getDisplayName();
                if (!nameText.getText().equals(broadCastName)) {
                    nameText.setText(broadCastName);
                }
                showOrgName();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshSipCallMsgEvent event) {
        Log.e(TAG, "refresh sip call msg");
        final ChatMessage msg = event.message;
        if (msg == null) {
            Log.w(TAG, "RefreshSipCallMSGEvent message is null");
            return;
        }
        if (!msg.getWith().equals(getWith())) {
            return;
        }
        messagePresenter.addMessageIntoMessagePool(msg);
        Log.i(TAG, "Vo onEventMainThread-RefreshSipCallMSGEvent:" + msg.getType());
        handleMsgPoolAfterSend(msg, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserRemovedEvent userRemovedEvent) {
        if ("channel".equals(chatType)) {
            Log.w(TAG, "channel session ignore this user delete event");
            return;
        }
        if ("bot".equals(chatType)) {
            Log.w(TAG, "bot session ignore this user delete event");
            return;
        }

        if (userRemovedEvent.user == chatUser ||
                (userRemovedEvent.user != null && chatUser != null
                        && userRemovedEvent.user.getJID().equals(chatUser.getJID()))) {
            Log.w(TAG, "delete you so finish");
            finish();
        } else {
            Log.w(TAG, "other user:" + userRemovedEvent.user + ",cur usr:" + chatUser);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessagesDeletedEvent messagesDeleteEvent) {
        if (null == messagesDeleteEvent) {
            return;
        }
        JSONArray uniqueIdArray = messagesDeleteEvent.uniqueIds;
        if (uniqueIdArray == null) {
            Log.w(TAG, "array is empty");
            return;
        }
        for (int i = 0; i < uniqueIdArray.length(); i++) {
            String uniqueId = null;
            try {
                uniqueId = uniqueIdArray.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            ChatMessage msg = messagePresenter.getOneMessageByUid(uniqueId);
            if (msg == null) {
                Log.w(TAG, "message is not in message pool so do not need remove it from pool");
            } else {
                messagePresenter.removeMessage(msg);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKChannelEvent event) {
        if ("vadfasf".equals(event.action) && getName().equals(event.name)) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotEvent event) {
        if ("vadfasf".equals(event.action)) {
            if (getName().equals(event.name)) {
                finish();
            }
        } else if ("VVBEQVRF".equals(event.action)) {
            if (getName().equals(event.name)) {
                chatController.refreshMenu(chatBot.menu);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PresenceChangedEvent event) {
        if (event.getBareJid().toString().equals(getWith())) {
            initListeners();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatMessageRemovedEvent event) {
        ChatMessage msg = event.getChatMessage();
        messagePresenter.removeMessage(msg);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChannelSupportChangedEvent event) {
        if (!AccountManager.isSupportChannel() && "channel".equals(chatType)) {
            Log.w(TAG, "not support channel any more so finish chat");
            finish();
        }
        if (!AccountManager.isSupportBot() && "bot".equals(chatType)) {
            Log.w(TAG, "not support bot any more so finish chat");
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportCustomServiceChangeEvent event) {
        if (AkeyChatUtils.isAKeyAssistant(getName())) {
            if (!AccountManager.getInstance().isSupportCustomService()) {
                finish();
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TextPayload event) {
        getIBaseActivity().showAlertDialog(event.getStr(), getString(StringRes.know), view -> onAlertKnowClick(view), true);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncStateEvent event) {
        if ("feedback".equals(chatType) && !AccountManager.getInstance().canDealFeedback()
                && event.isOld()) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedbackSupportChangedEvent event) {
        if ("feedback".equals(chatType) && !AccountManager.getInstance().supportFeedback()) {
            finish();
        }
    }

    /**
     * Fixed policy for this screen: sending is allowed, while message deletion checks, burn
     * display and the blackboard mode are all off.
     */
    @Override
    protected boolean canSendMessage() {
        return true;
    }

    @Override
    protected boolean canDeleteMessage(ChatMessage chatMessage) {
        return false;
    }

    @Override
    protected boolean shouldShowBurn() {
        return false;
    }

    @Override
    public boolean isBlackBord() {
        return false;
    }

}
