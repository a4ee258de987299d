/*
 * Sends one message to a list of receivers and then saves a broadcast record of it. Audio, video,
 * file and image sends run in two phases inside sendBroadcast. broadcastMessage sends to the first
 * receiver and registers a batch sign in pendingMessages. waitBatchSign then polls until
 * remindFirstMsgFinished stores the finished message under that sign. transformAndBroadcast
 * attaches that message as the transform of a second builder and sends to the remaining receivers
 * through broadcastMessages. Text and card sends skip the first phase and go to every entry in
 * pendingReceivers at once. The shared burnMode, set by handleBurnSwitch, is stamped onto builders
 * by decorChatMessageBuilder.
 */
package app.presenter;

import ak.im.module.AppAction;
import ak.im.module.Attachment;
import ak.im.module.BroadcastAudioMessage;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.BroadcastCardMessage;
import ak.im.module.BroadcastFileMessage;
import ak.im.module.BroadcastImageMessage;
import ak.im.module.BroadcastTxtMessage;
import ak.im.module.BroadcastVideoMessage;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;
import im.utils.TextImageUtils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observable;

import event.ToastEventFactory;

import io.reactivex.schedulers.Schedulers;

import view.UserSelectListener;

import ids.StringRes;
import app.ids.AppContextHolder;

import java.util.ArrayList;
import java.util.HashMap;

import app.contract.BroadcastPresenter;

import app.rx.RxObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class BroadcastPresenterImpl implements BroadcastPresenter {
    private UserSelectListener view;
    private String tag = "IBroadcastPresenterImpl";
    /**
     * Burn mode stamped on each decorated builder. "antiShot" and "burn_after_read" block file
     * broadcasts, and "antiShot" makes broadcastText render the text to an image.
     */
    private String burnMode = "never_burn";
    private ArrayList<String> receivers;
    private IBaseActivity activity;
    /**
     * Maps a batch sign to the finished first-phase message. A key with a null value means the
     * sign is registered but the message has not finished yet. Every access is synchronized on the
     * map itself, because waitBatchSign polls it from the io thread.
     */
    private HashMap<String, ChatMessage> pendingMessages = new HashMap<>();
    /**
     * Receivers that broadcastMessages sends to. Text and card sends fill it with all receivers;
     * resetReceivers fills it with all but the first.
     */
    private ArrayList<String> pendingReceivers = new ArrayList<>();

    public BroadcastPresenterImpl(UserSelectListener view, IBaseActivity activity, ArrayList<String> receivers) {
        this.view = view;
        this.receivers = receivers;
        this.activity = activity;
    }

    @Override
    public void broadcastAudio(String audioPath, int duration) {
        // A null receiver list stops the send before anything is logged or sent.
        if (receivers == null) {
            Log.w(tag, "illegal names");
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        if (receivers != null) {
            map.put("s2", "" + receivers.size());
        }
        AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_51, JSON.toJSONString(receivers), 1L, map);
        ChatMessageBuilder builder = MessageManager.generateDefaultAudioMessageBuilder(audioPath, duration);
        decorChatMessageBuilder(builder);
        if ("antiShot".equals(builder.getDestroy())) {
            builder.setDestroy("burn_after_read");
        }
        // A second builder is needed because broadcastMessage writes the first receiver, batch
        // sign and unique id into the first one.
        ChatMessageBuilder builder2 = MessageManager.generateDefaultAudioMessageBuilder(audioPath, duration);
        decorChatMessageBuilder(builder2);
        if ("antiShot".equals(builder2.getDestroy())) {
            builder2.setDestroy("burn_after_read");
        }
        sendBroadcast(builder, builder2, MessageManager::generateOneAudioMessage, 0);
    }

    /**
     * Blocks the calling thread, which is the io thread in the sendBroadcast chain, until the
     * first-phase message for the builder's batch sign has been reported. With the new
     * encrypt-file mode off it returns an empty string at once. It returns null when the first
     * message reads as "error", and otherwise the sign itself.
     */
    private String waitBatchSign(ChatMessageBuilder builder) throws Exception {
        String batchSign = "";
        if (AccountManager.getInstance().isUseNewEncryptFile()) {
            batchSign = builder.getBatchSign();
            Log.d(tag, "start batch");
            Long start = DateUtils.getCurDateLong();
            // An empty batch sign means broadcastMessage returned early and registered nothing, so
            // there is nothing to wait for.
            if (pendingMessages != null && !TextUtils.isEmpty(batchSign)) {
                boolean finished = false;
                boolean error = false;
                int pollCount = 0;
                // The loop ends only when the sign has a stored message or the message status
                // reads "error".
                while (!finished && !error) {
                    pollCount++;
                    try {
                        // Polls every 200 ms. The error check first runs at poll 50 (about 10 s),
                        // since poll 25 fails the ">= 30" test, and then every 25 polls (about 5
                        // s): 75, 100, and so on.
                        Thread.sleep(200);

                        //每隔一段时间检查消息是否已发送失败
                        if (pollCount % 25 == 0 && pollCount >= 30) {
                            // Looks the message up by the unique id that broadcastMessage copied
                            // onto the builder.
                            IMMessage curMessage = MessageManager.getInstance().getOneMessageByUniqueId(builder.getUniqueId());
                            error = curMessage != null && "error".equals(curMessage.getStatus());
                        }

                        synchronized (pendingMessages) {
                            finished = pendingMessages.get(batchSign) != null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (error) {
                    // transformAndBroadcast treats a null sign as empty, so it skips attaching a
                    // transform.
                    batchSign = null;
                    Log.i(tag, "batchFileMessage failed ");
                }
            }
            Long end = DateUtils.getCurDateLong();
            Log.d(tag, "end batch,cast time is " + (end - start));
        }

        return batchSign;
    }

    /**
     * With a non-empty sign, fetches the finished first message and sets it as the transform of
     * builder2. In the new encrypt-file mode, a missing message or one with empty storage throws,
     * which ends the chain in sendBroadcast's onError. It then sends builder2 to pendingReceivers.
     */
    private Observable<ChatMessageBuilder> transformAndBroadcast(ChatMessageBuilder builder2,
                                                                 MessageGenerator msg, String sign) throws Exception {
        if (!TextUtils.isEmpty(sign)) {
            ChatMessage transform;
            synchronized (pendingMessages) {
                transform = pendingMessages.get(sign);
            }
            if (AccountManager.getInstance().isUseNewEncryptFile() && (transform == null || TextUtils.isEmpty(transform.getMsgStorage()))) {
                Log.d(tag, "first msg send failed");
                throw new Exception();
            }
            Log.d(tag, "transform is " + transform.getMsgStorage());
            builder2.setTransform(transform);
        }
        return broadcastMessages(builder2, msg);
    }

    @Override
    public void broadcastCard(String cardId, String cardType) {
        pendingReceivers.clear();
        pendingReceivers.addAll(receivers);
        ChatMessageBuilder builder = MessageManager.generateDefaultCardMessageBuilder(cardId, null);
        // Only "single" and "group" are copied to the builder; any other value leaves its card
        // type unchanged. Either value makes broadcastMessages skip groups that forbid cards,
        // unless the user is owner or manager.
        if ("single".equals(cardType)) {
            builder.setCardType("single");
        } else if ("group".equals(cardType)) {
            builder.setCardType("group");
        }
        view.getIBaseActivity().showPGDialog(null, StringUtils.getStrByResId(StringRes.broadcasting));
        builder.setTimestamp(DateUtils.getRightTime());
        broadcastMessages(builder, BroadcastPresenterImpl::createCardMessage).map(this::createBroadcastCard)
                .flatMap(BroadcastPresenterImpl::saveCardMessage).subscribeOn(Schedulers.io()).observeOn
                (AndroidSchedulers.mainThread()).subscribe(new RxObserver<Long>() {
            @Override
            public void onError(Throwable e) {
                // On failure the progress dialog is dismissed and a submit-failed toast shown.
                e.printStackTrace();
                view.getIBaseActivity().dismissPGDialog();
                view.getIBaseActivity().showToast(StringRes.submit_failed);
            }

            @Override
            public void onComplete() {
                view.refreshUIAfterSendSuccess();
            }

            @Override
            public void onNext(Long aLong) {
                Log.i(tag, "check save result:" + aLong);
            }
        });
    }

    /**
     * Method-reference helpers that let the Rx chains build a card message, wrap it as a broadcast
     * record and save it.
     */
    private static ChatMessage createCardMessage(ChatMessageBuilder builder) {
        return MessageManager.generateOneCardMessage(builder);
    }

    private BroadcastCardMessage createBroadcastCard(ChatMessageBuilder builder) throws Exception {
        return new BroadcastCardMessage(receivers, builder);
    }

    private static ObservableSource<Long> saveCardMessage(BroadcastCardMessage message) throws Exception {
        return MessageManager.getInstance().saveBroadcastMessageWithRx(message);
    }

    @Override
    public void broadcastFile(String filePath) {
        int fileSizeRes = AkeyChatUtils.judgeFileSize(filePath);
        AkeyChatUtils.handleJudgeFileSizeResult(activity, fileSizeRes);
        // Only FILE_SIZE_OK from judgeFileSize lets the file through. The handler call above has
        // already reported any other result to the user.
        if (fileSizeRes == AkeyChatUtils.FILE_SIZE_OK) {
            if (receivers == null) {
                Log.w(tag, "illegal names");
                return;
            }
            // Files cannot be sent while either burn mode is on; the user gets a toast and nothing
            // is sent.
            if ("antiShot".equals(burnMode) || "burn_after_read".equals(burnMode)) {
                view.getIBaseActivity().showToast(StringRes.files_not_suport_burn);
                return;
            }
            HashMap<String, String> map = new HashMap<>();
            if (receivers != null) {
                map.put("s2", "" + receivers.size());
            }
            AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_51, JSON.toJSONString(receivers), 1L, map);
            ChatMessageBuilder builder = MessageManager.generateDefaultFileMessageBuilder(filePath, false);
            decorChatMessageBuilder(builder);
            ChatMessageBuilder builder2 = MessageManager.generateDefaultFileMessageBuilder(filePath, false);
            decorChatMessageBuilder(builder2);
            sendBroadcast(builder, builder2, MessageManager::generateOneFileMessage, 2);
        } else {
            Log.i(tag, "send file failed:" + fileSizeRes);
        }
    }

    @Override
    public void broadcastImage(ArrayList<String> imageLists, String destroyType, int noShotLength, boolean emoticon) {
        HashMap<String, String> map = new HashMap<>();
        if (receivers != null) {
            map.put("s2", "" + receivers.size());
        }
        AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_51, JSON.toJSONString(receivers), 1L, map);
        Observable.fromIterable(imageLists).filter(BroadcastPresenterImpl::checkFileExists).map(f ->
                buildImageMessage(destroyType, noShotLength, emoticon, f)).subscribe(new RxObserver<Object>() {
            // Values are ignored; subscribing only drives the stream.
            @Override
            public void onNext(Object o) {
            }
        });
    }

    /**
     * Builds the two builders for one image with the given destroy type, no-shot length and
     * emoticon flag, then sends them with type 3, which createBroadcastMessage maps to
     * BroadcastImageMessage. Returns the path only so the stream has a value to emit.
     */
    private Object buildImageMessage(String destroyType, int noShotLength, boolean emoticon, String imagePath) throws Exception {
        Log.i(tag, "sens is " + imagePath);
        ChatMessageBuilder builder = MessageManager.generateDefaultImageMessageBuilder(imagePath);
        decorChatMessageBuilder(builder);
        builder.setDestroyType(destroyType);
        builder.setNoShotLength(noShotLength);
        ChatMessageBuilder builder2 = MessageManager.generateDefaultImageMessageBuilder(imagePath);
        decorChatMessageBuilder(builder2);
        builder2.setDestroyType(destroyType);
        builder2.setNoShotLength(noShotLength);
        builder.setEmoticon(emoticon);
        builder2.setEmoticon(emoticon);
        sendBroadcast(builder, builder2, MessageManager::generateOneImageMessage, 3);
        return imagePath;
    }

    /**
     * Filter predicate: a valid path passes. Otherwise a "media file gone" toast event naming the
     * file is posted, and the path is dropped.
     */
    private static boolean checkFileExists(String path) throws Exception {
        if (FileUtil.checkPathValid(path)) return true;
        String fileName = FileUtil.getFileName(path);
        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(String.format(
                StringUtils.getStrByResId(StringRes.media_file_gone), fileName)));
        return false;
    }

    @Override
    public void broadcastText(String text) {
        pendingReceivers.clear();
        pendingReceivers.addAll(receivers);
        if (TextUtils.isEmpty(text)) {
            view.getIBaseActivity().showToast(StringRes.can_not_send_empty);
        } else if (receivers == null) {
            Log.w(tag, "illegal names");
        } else if ("antiShot".equals(getCurrentBurnMode())) {
            String finalText = text;
            // makeImagesFromText emits a single-item list holding the rendered image path, so
            // handleImage passes its one-image check.
            Observable.<ArrayList<String>>create(emitter -> makeImagesFromText(finalText, emitter)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<ArrayList<String>>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onNext(ArrayList<String> l) {
                    // The original text is passed so the preview attachment records its length.
                    handleImage(l, finalText, false);
                }
            });
        } else {

            HashMap<String, String> map = new HashMap<>();
            if (receivers != null) {
                map.put("s2", "" + receivers.size());

            }
            AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_51, JSON.toJSONString(receivers), 1L, map);
            // Text over the content limit L is cut repeatedly, and each part goes as its own
            // message. If string2Asii gives n below 4 for the four chars
            // before L, the cut is at L - 4 + n; with L = 1000 and n = 2 it is at 998.
            while (text.length() > AccountManager.getInstance().contentSizeLimit()) {
                String ascii = text.substring(AccountManager.getInstance().contentSizeLimit() - 4, AccountManager.getInstance
                        ().contentSizeLimit());
                int asciiNum = StringUtils.string2Asii(ascii);
                int spilt;
                // When n is 4, the cut is at L, unless the char at L - 1 reads as d83d or d83c.
                // Then it moves to L - 1 so that char starts the next part.
                if (asciiNum == 4) {
                    String spiltStr = StringUtils.string2Unicode(text.substring(AccountManager.getInstance().contentSizeLimit() -
                            1, AccountManager.getInstance().contentSizeLimit()));
                    spilt = ("d83d".equals(spiltStr) || "d83c".equals(spiltStr)) ? AccountManager.getInstance()
                            .contentSizeLimit() - 1 : AccountManager.getInstance().contentSizeLimit();
                } else {
                    spilt = AccountManager.getInstance().contentSizeLimit() - 4 + asciiNum;
                }
                sendTextBroadcast(text.substring(0, spilt));
                // The remainder starts at the cut. For example, with L = 1000, n = 4 and no d83d
                // or d83c char at L - 1, a text of 2500 chars goes out as parts of 1000, 1000 and
                // 500.
                text = text.substring(spilt);
            }

            // Sends the final part, or the whole text if it never exceeded the limit.
            sendTextBroadcast(text);
        }
    }


    /**
     * Method-reference helpers for the text chain: generate a text message, wrap it as a
     * BroadcastTxtMessage record and save it.
     */
    private static ChatMessage createTextMessage(ChatMessageBuilder builder) {
        return MessageManager.generateOneTextMessage(builder);
    }


    private BroadcastTxtMessage createBroadcastTxt(ChatMessageBuilder builder) throws Exception {
        return new BroadcastTxtMessage(receivers, builder);
    }

    private static ObservableSource<Long> saveTxtMessage(BroadcastTxtMessage message) throws Exception {
        return MessageManager.getInstance().saveBroadcastMessageWithRx(message);
    }

    /**
     * Same check as checkFileExists, used as the video filter.
     */
    private static boolean checkVideoFileExists(String path) throws Exception {
        if (FileUtil.checkPathValid(path)) return true;
        String fileName = FileUtil.getFileName(path);
        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(String.format(StringUtils
                .getStrByResId(StringRes.media_file_gone), fileName)));
        return false;
    }

    /**
     * Takes the thumbnail at the same index as the video. indexOf returns the first match, so
     * repeated paths all get the first one's thumbnail. "antiShot" becomes "burn_after_read" as
     * for audio. Record type 0 generates record messages and any other value generates video
     * messages; both are saved as type 1 (BroadcastVideoMessage).
     */
    private Object buildVideoMessage(ArrayList videos, ArrayList thumbnails, int type, String video) throws Exception {
        String thumbnail = (String) thumbnails.get(videos.indexOf(video));
        Log.d(tag, "video thumb is " + thumbnail);
        ChatMessageBuilder builder = MessageManager.generateDefaultVideoMessageBuilder(video,
                thumbnail);
        decorChatMessageBuilder(builder);
        if ("antiShot".equals(builder.getDestroy())) {
            builder.setDestroy("burn_after_read");
        }
        ChatMessageBuilder builder2 = MessageManager.generateDefaultVideoMessageBuilder(video,
                thumbnail);
        decorChatMessageBuilder(builder2);
        if ("antiShot".equals(builder2.getDestroy())) {
            builder2.setDestroy("burn_after_read");
        }
        if (type == 0) {
            sendBroadcast(builder, builder2, MessageManager::generateOneRecordMessage, 1);
        } else {
            sendBroadcast(builder, builder2, MessageManager::generateOneVideoMessage, 1);
        }
        return true;
    }

    @Override
    public void broadcastVideo(ArrayList<String> videos, ArrayList<String> thumbnails,
                               int recordType) {
        if (receivers == null) {
            Log.w(tag, "illegal names");
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        if (receivers != null) {
            map.put("s2", "" + receivers.size());

        }
        AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_51, JSON.toJSONString(receivers), 1L, map);
        Observable.fromIterable(videos).filter(BroadcastPresenterImpl::checkVideoFileExists)
                .map(v -> 
                buildVideoMessage(videos, thumbnails, recordType, v)
                ).subscribe(new RxObserver<Object>() {
            @Override
            public void onNext(Object o) {
            }
        });
    }

    @Override
    public ChatMessageBuilder decorChatMessageBuilder(ChatMessageBuilder builder) {
        return builder.setDestroy(burnMode).setTimestamp(DateUtils.getRightTime());
    }

    /**
     * First phase: sends only to receivers.get(0) and ties the message to a batch sign. A channel
     * or bot receiver, or a group failing the permission check, returns early after sending an
     * empty list, and no sign is registered.
     */
    public Observable<ChatMessageBuilder> broadcastMessage(ChatMessageBuilder cmb,
                                                           MessageGenerator mg) {
        ArrayList<ChatMessage> preDecorMessages = new ArrayList<>();
        if (receivers != null && receivers.size() > 0) {
            String receiver = receivers.get(0);
            String type;
            if (receiver.contains("_")) {
                type = "group";
            } else if (receiver.contains("@channel.") || receiver.contains("@bot.")) {
                Log.w(tag, "ignore channel and bot in broadcast:" + receiver);
                return
                        MessageManager.saveAndSendMessages(preDecorMessages).map(b -> cmb);
            } else {
                type = "single";
            }
            Log.i(tag, "type:" + type);
            // The builder is pointed at the receiver before generating, so the message carries
            // that receiver and chat type.
            cmb.setWith(receiver).setChatType(type);
            ChatMessage chatMessage = mg.generateMessage(cmb);

            if ("group".equals(type)) {
                String[] gids = receiver.split("@");
                Group g = GroupManager.getInstance().getGroupBySimpleName(gids[0]);

                // In a group that forbids burning, members who are neither owner nor manager have
                // the message set to "never_burn".
                if (g != null && g.isForbiddenBurn() &&
                        !g.isOwnerOrManager(AccountManager.getInstance().getUsername())) {
                    chatMessage.setDestroy("never_burn");
                }
                String cmp = GroupManager.checkSendGroupMessage(gids[0], chatMessage.getType());
                // Only the exact result "C-S-M-P" lets the group message through.
                if (!"C-S-M-P".equals(cmp)) {
                    Log.w(tag, "permission check failed,do not broadcast msg for group:" + receiver + "," +
                            "failed" +
                            " for:" + cmp);
                    return MessageManager.saveAndSendMessages(preDecorMessages).map(b -> cmb);
                }
            }

            // The sign is the message's hash code as a decimal string. Storing it on both message
            // and builder lets remindFirstMsgFinished and waitBatchSign match up. The unique id
            // lets waitBatchSign look up the message's status.
            String sign = "" + chatMessage.hashCode();
            Log.d(tag, "sign is " + sign);
            chatMessage.setBatchSign(sign);
            cmb.setBatchSign(sign);
            cmb.setUniqueId(chatMessage.getUniqueId());
            preDecorMessages.add(chatMessage);
        }
        Observable<Boolean> ret = MessageManager.saveAndSendMessages(preDecorMessages);
        synchronized (pendingMessages) {
            // Registering with a null value marks the sign as awaited; remindFirstMsgFinished only
            // fills signs already present. This happens before sendBroadcast's chain subscribes to
            // the returned observable.
            pendingMessages.put(cmb.getBatchSign(), null);
        }
        return ret.map(b -> cmb);
    }

    @Override
    public Observable<ChatMessageBuilder> broadcastMessages(ChatMessageBuilder cmb,
                                                            MessageGenerator mg) {
        ArrayList<ChatMessage> preDecorMessages = new ArrayList<>();
        for (String jid : pendingReceivers) {
            String type;
            if (jid.contains("_")) {
                type = "group";
                if ("group".equals(cmb.getCardType()) || "single".equals(cmb.getCardType())) {
                    String[] gids = jid.split("@");
                    Group g = GroupManager.getInstance().getGroupBySimpleName(gids[0]);
                    // The card ban is checked against the current user's name from UserManager,
                    // while the burn check below uses AccountManager's username.
                    if (g != null && !g.allowSendCard &&
                            !g.isOwnerOrManager(UserManager.getInstance().getUserMe().getName())) {
                        Log.i(tag, "ignore send card to forbidden group");
                        continue;
                    }
                }
            } else if (jid.contains("@channel.") || jid.contains("@bot.")) {
                Log.w(tag, "ignore channel and bot in broadcast:" + jid);
                continue;
            } else {
                type = "single";
            }
            Log.i(tag, "type:" + type);
            cmb.setWith(jid).setChatType(type);
            ChatMessage chatMessage = mg.generateMessage(cmb);

            if ("group".equals(type)) {
                String[] gids = jid.split("@");
                Group g = GroupManager.getInstance().getGroupBySimpleName(gids[0]);
                if (g != null && g.isForbiddenBurn() &&
                        !g.isOwnerOrManager(AccountManager.getInstance().getUsername())) {
                    chatMessage.setDestroy("never_burn");
                }
                String cmp = GroupManager.checkSendGroupMessage(gids[0], chatMessage.getType());
                if (!"C-S-M-P".equals(cmp)) {
                    Log.w(tag, "permission check failed,do not broadcast msg for group:" + jid
                            + "," + "failed" +
                            " for:" + cmp);
                    continue;
                }
            }
            preDecorMessages.add(chatMessage);
        }
        return MessageManager.saveAndSendMessages(preDecorMessages).map(v -> cmb);
    }

    //先发给第一个接收者，等其完成后再发给其余接收者
    private void sendBroadcast(ChatMessageBuilder cmb, ChatMessageBuilder cmb2,
                               MessageGenerator mg,
                               int type) {
        // Removes the first receiver from pendingReceivers before anything is sent, so the second
        // phase does not send to it again.
        resetReceivers();
        view.getIBaseActivity().showPGDialog(null, StringUtils.
                getStrByResId(StringRes.broadcasting));
        broadcastMessage(cmb, mg).map(this::waitBatchSign).flatMap(s ->
                transformAndBroadcast(cmb2, mg, s)).map(b ->
                createBroadcastByType(type, b))
                .flatMap(BroadcastPresenterImpl::saveBroadcastMessage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Long>() {
            @Override
            public void onError(Throwable e) {
                // Removing this batch's sign means a late remindFirstMsgFinished for this
                // batch is ignored.
                synchronized (pendingMessages) {
                    pendingMessages.remove(cmb.getBatchSign());
                }
                e.printStackTrace();
                Log.i(tag, "batchFileMessage failed," + e.getMessage());
                view.getIBaseActivity().dismissPGDialog();
                // An error message containing "checkSensitive" gets the sensitive-file toast; any
                // other error gets a generic failure toast.
                if (e.getMessage() != null && e.getMessage().contains("checkSensitive")) {
                    activity.showToast(activity.getString(StringRes.lng_sensitive_file_fobid_send_info));
                } else {
                    view.getIBaseActivity().showToast("发送失败");
                }
            }

            @Override
            public void onComplete() {
                view.refreshUIAfterSendSuccess();
            }

            @Override
            public void onNext(Long aLong) {
                Log.i(tag, "check save result:" + aLong);
            }
        });
    }

    /**
     * Method-reference helpers that build the typed broadcast record from the receiver list and
     * save it.
     */
    private BroadcastBaseMessage createBroadcastByType(int type, ChatMessageBuilder builder) throws Exception {
        return createBroadcastMessage(type, receivers, builder);
    }

    private static ObservableSource<Long> saveBroadcastMessage(BroadcastBaseMessage message) throws Exception {
        return MessageManager.getInstance().saveBroadcastMessageWithRx(message);
    }

    private BroadcastBaseMessage createBroadcastMessage(int type, ArrayList<String> receivers,
                                                        ChatMessageBuilder builder) {
        if (type == 0) {
            return new BroadcastAudioMessage(receivers, builder);
        } else if (type == 1) {
            return new BroadcastVideoMessage(receivers, builder);
        } else if (type == 2) {
            return new BroadcastFileMessage(receivers, builder);
        }
        return new BroadcastImageMessage(receivers, builder);
    }

    @Override
    public String getCurrentBurnMode() {
        return burnMode;
    }

    @Override
    public void handleBurnSwitch(String burnInfo) {
        // Only builders decorated after this call pick up the new mode.
        burnMode = burnInfo;
    }

    @Override
    public void handleImage(ArrayList<String> imageLists, String text, boolean emoticon) {
        if ("antiShot".equals(burnMode)) {
            if (imageLists.size() > 1) {
                view.getIBaseActivity().showToast(StringRes.noshot_limit4image);
                return;
            }
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setUniqueId(StringUtils.genMessageUniqueId());
            Attachment attachment = new Attachment();
            attachment.setSrcUri(imageLists.get(0));
            attachment.setOriginUri(imageLists.get(0));
            attachment.setAntiShot(1);
            if (TextUtils.isEmpty(text)) {
                attachment.setOriginTextLen(0);
            } else {
                attachment.setOriginTextLen(text.length());
            }
            chatMessage.setAttachment(attachment);
            view.intentToNoShotPreview(chatMessage);
        } else {
            broadcastImage(imageLists, null, 0, emoticon);
        }
    }

    @Override
    public void remindFirstMsgFinished(ChatMessage cm) {
        Log.d(tag, "remind sign is " + cm.getBatchSign());
        synchronized (pendingMessages) {
            if (pendingMessages.containsKey(cm.getBatchSign())) {
                pendingMessages.put(cm.getBatchSign(), cm);
            }
        }
    }

    /**
     * Requires at least one receiver: remove(0) on an empty list throws IndexOutOfBoundsException.
     */
    private void resetReceivers() {
        pendingReceivers.clear();
        pendingReceivers.addAll(receivers);
        pendingReceivers.remove(0);
    }

    /**
     * Sends one text part to pendingReceivers as filled by broadcastText, then saves a
     * BroadcastTxtMessage record. Both onNext and onComplete refresh the view.
     */
    private void sendTextBroadcast(String text) {
        ChatMessageBuilder builder = MessageManager.generateDefaultTextMessageBuilder(text);
        decorChatMessageBuilder(builder);
        view.getIBaseActivity().showPGDialog(view.getIBaseActivity().getString(StringRes.broadcasting));
        broadcastMessages(builder, BroadcastPresenterImpl::createTextMessage).map(this::createBroadcastTxt)
                .flatMap(BroadcastPresenterImpl::saveTxtMessage).subscribeOn(Schedulers.io()).observeOn
                (AndroidSchedulers.mainThread()).subscribe(new RxObserver<Long>() {
            @Override
            public void onError(Throwable e) {
                activity.dismissPGDialog();
                // Only a "checkSensitive" error produces a toast; other errors just dismiss the
                // dialog.
                if (e.getMessage() != null && e.getMessage().contains("checkSensitive")) {
                    activity.showToast(activity.getString(StringRes.lng_sensitive_text_fobid_send_info));
                }
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
                Log.w(tag, "send msg completed");
                view.refreshUIAfterSendSuccess();
            }

            @Override
            public void onNext(Long aLong) {
                Log.i(tag, "check save result:" + aLong);
                view.refreshUIAfterSendSuccess();
            }
        });
    }

    /**
     * Renders the text into one image file and emits a one-element list of its path, then
     * completes. An exception thrown while rendering reaches the subscriber's onError through
     * Observable.create.
     */
    private static void makeImagesFromText(String text, ObservableEmitter<ArrayList<String>> emitter) throws Exception {
        String path = new TextImageUtils().makeText2ImageV2(text, "broadcast", AppContextHolder.get());
        ArrayList<String> paths = new ArrayList<>(1);
        paths.add(path);
        emitter.onNext(paths);
        emitter.onComplete();
    }


}
