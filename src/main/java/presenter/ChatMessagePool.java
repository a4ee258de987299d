/*
 * Holds one chat's messages in memory, sorted by timestamp, and after every change rebuilds the
 * screen's full row list from them. Pages of twenty are read from im_msg_his newest first and
 * reversed: loadMessageFromDatabase replaces the pool with the newest page, and pushUpChatRecord
 * puts an older page in front. Reads run on the screen's query handler thread when it gives one,
 * writes and sends on io threads, and each result is applied on the main thread. Messages being
 * sent are listed in sending, so a reload racing their save keeps them, and the replaced counter
 * makes a reload that overlapped a status change read again.
 */
package presenter;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ak.db.DbHelper;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.ChatMessageItem;
import ak.im.module.ChatTimeStamp;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.ui.activity.IBaseActivity;
import contract.CallMessageHandler;
import contract.ChatListView;
import event.SessionRefreshEvent;
import events.SessionRemoteDestroyEvent;
import ids.StringRes;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.FileUtil;
import im.utils.Log;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The message pool of a chat screen, shared by the single and the group chat presenters: the
 * chat's stored messages a page at a time (oldest first, a time row where more than five minutes
 * lie between two), and the messages sent from the screen. The screen shows the rows it is given.
 */
public abstract class ChatMessagePool implements CallMessageHandler {
    protected static final String TAG = "ChatMessagePool";
    /**
     * Baked into PAGE_SQL's LIMIT when the class loads, so it sets the size of every page read.
     */
    static final int PAGE_SIZE = 20;
    /**
     * Five minutes in ms (300000). Two messages exactly 300000 ms apart get no time row between
     * them; 300001 ms apart they do.
     */
    private static final long TIME_ROW_GAP_MS = 5 * 60 * 1000L;
    /**
     * The timestamp is cast to INTEGER so it compares as a number (as text "9" would sort above
     * "10"), and "with" is quoted because WITH is an SQL keyword. Descending order with the LIMIT
     * takes the newest twenty below the bound, and loadPage reverses them.
     */
    private static final String PAGE_SQL = "SELECT * FROM im_msg_his WHERE \"with\"=?"
            + " AND CAST(timestamp AS INTEGER) < ? ORDER BY CAST(timestamp AS INTEGER) DESC LIMIT " + PAGE_SIZE;

    protected final IBaseActivity iBase;
    /** The chat screen that shows the rows and the hints. */
    private final ChatListView listView;
    /**
     * The chat's address: addMessageIntoMessagePool drops messages for any other address, and
     * handleSessionRemoteDestroy compares the part before "@".
     */
    protected final String with;
    protected final String chatType;
    /** The chat's messages held for the list, oldest first. */
    protected final List<ChatMessage> pool = new ArrayList<>();
    /** The unique ids of the messages sent from the screen whose save and send has not finished yet. */
    private final Set<String> sending = new HashSet<>();

    protected ChatMessagePool(ChatListView listView, IBaseActivity iBase, String with, String chatType) {
        this.listView = listView;
        this.iBase = iBase;
        this.with = with;
        this.chatType = chatType;
    }

    /** Hands the rows to the screen (the first time it makes its list; later it refreshes it and goes to its end). */
    protected void inflateRows(List<ChatMessageItem> rows) {
        listView.inflateAdapter(rows);
    }

    protected void toast(int messageId) {
        listView.showToast(messageId);
    }

    protected Context context() {
        return listView.getContext();
    }

    /** The screen's query thread that the chat's pages are read on; null: any io thread. */
    protected android.os.Handler queryHandler() {
        return null;
    }

    private io.reactivex.Scheduler loadScheduler() {
        android.os.Handler h = queryHandler();
        // AndroidSchedulers.from(looper) runs each page read on that handler's single thread, so
        // reads queue one after another; without a handler they go to the io pool.
        return h == null ? Schedulers.io() : AndroidSchedulers.from(h.getLooper());
    }

    /** The messages of the pool the list shows (all of them, unless a subclass filters). */
    protected List<ChatMessage> visibleMessages() {
        // indexOf, getOneMessageByUid and getNextUnreadAudio still search the whole pool, so a
        // message a subclass hides can still be found and replaced there.
        return pool;
    }

    private static long time(ChatMessage m) {
        try {
            // A null or non-numeric timestamp counts as 0: the message sorts first, and
            // pushUpChatRecord then asks only for timestamps below 0.
            return Long.parseLong(m.getTimestamp());
        } catch (Exception e) {
            return 0L;
        }
    }

    /** The rows the screen's list keeps: one list, refilled each time. */
    private final List<ChatMessageItem> rows = new ArrayList<>();

    /** The rows of the messages: a "time" row before each one that comes long after the one before it. */
    protected List<ChatMessageItem> buildRows(List<ChatMessage> messages) {
        // The same list object goes to the screen each time, so a caller must not keep an earlier
        // result expecting it to stay unchanged.
        rows.clear();
        long last = Long.MIN_VALUE;
        for (ChatMessage m : messages) {
            long t = time(m);
            // The equality test comes first because t - Long.MIN_VALUE overflows to a negative
            // number for any t >= 0. Gaps count from the previous message: for messages at 10:00,
            // 10:03 and 10:09, time rows go before 10:00 and 10:09 only.
            if (last == Long.MIN_VALUE || t - last > TIME_ROW_GAP_MS) {
                rows.add(new ChatMessageItem("time", new ChatTimeStamp(DateUtils.getDisplayTime(context(), Long.toString(t)))));
            }
            rows.add(new ChatMessageItem(m.getType(), m));
            last = t;
        }
        return rows;
    }

    /** The page of stored messages older than {@code before} (ms), oldest first. */
    protected List<ChatMessage> loadPage(long before) {
        MessageManager mm = MessageManager.getInstance();
        List<ChatMessage> page = mm.queryForList(mm.getChatMessageRowMapper(), PAGE_SQL,
                new String[]{with, Long.toString(before)});
        // The query returns newest first, and reversing gives the oldest-first order the pool
        // keeps. The bound is strict, so the oldest message already held is not read again.
        Collections.reverse(page);
        return page;
    }

    private void sortPool() {
        Collections.sort(pool, (a, b) -> Long.compare(time(a), time(b)));
    }

    @Override
    public void loadMessageFromDatabase(boolean jumpToBottom) {
        loadMessageFromDatabase(jumpToBottom, false);
    }

    @Override
    public void loadMessageFromDatabase(boolean jumpToBottom, boolean checkUnread) {
        // The snapshot is compared when the page arrives; each mismatch starts a whole new read,
        // which repeats until one finishes with no replacement in between.
        int seen = replaced;
        io.reactivex.Observable.fromCallable(() -> loadPage(Long.MAX_VALUE))
                .subscribeOn(loadScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(page -> {
                    if (seen != replaced) {
                        // a message's status changed while the page was read (a server's receipt): read it again
                        loadMessageFromDatabase(jumpToBottom, checkUnread);
                        return;
                    }
                    // A reload keeps only the newest page, so older pages pulled in by
                    // pushUpChatRecord drop out of the pool.
                    List<ChatMessage> held = new ArrayList<>(pool);
                    pool.clear();
                    pool.addAll(page);
                    // A message still being sent may not be saved yet, so the page can lack it; it
                    // is put back so its row does not vanish, and the indexOf test skips it once
                    // the page already holds it, avoiding a duplicate.
                    for (ChatMessage m : held) {
                        if (sending.contains(m.getUniqueId()) && indexOf(m.getUniqueId()) < 0) {
                            pool.add(m);
                        }
                    }
                    sortPool();
                    if (checkUnread) {
                        markRead(page);
                    }
                    displayAllMessageInPool();
                }, AkeyChatUtils::logException);
    }

    /** The received messages not read yet are marked read here and on the server. */
    private void markRead(List<ChatMessage> page) {
        List<String> ids = new ArrayList<>();
        for (ChatMessage m : page) {
            if ("recv_message".equals(m.getDir()) && !"read".equals(m.getReadStatus())) {
                ids.add(m.getUniqueId());
            }
        }
        if (!ids.isEmpty()) {
            MessageManager.setReadToServer(ids, with, chatType);
        }
    }

    @Override
    public void pushUpChatRecord() {
        // The bound is the oldest held message's time, read when the call starts; with an empty
        // pool it is Long.MAX_VALUE, which reads the newest page.
        long before = pool.isEmpty() ? Long.MAX_VALUE : time(pool.get(0));
        io.reactivex.Observable.fromCallable(() -> loadPage(before))
                .subscribeOn(loadScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(page -> {
                    if (page.isEmpty()) {
                        toast(StringRes.utils_no_more_messages);
                        return;
                    }
                    // The page holds only messages older than the pool's first, so prepending
                    // keeps the order without a sort.
                    pool.addAll(0, page);
                    displayAllMessageInPool();
                }, AkeyChatUtils::logException);
    }

    @Override
    public void displayAllMessageInPool() {
        inflateRows(buildRows(visibleMessages()));
    }

    @Override
    public void jumpToMessageListBottom() {
        displayAllMessageInPool();
    }

    @Override
    public void handleSyncAllFinishEvent() {
        loadMessageFromDatabase(true);
    }

    @Override
    public void handleRefreshEvent(SessionRefreshEvent event) {
        loadMessageFromDatabase(false);
    }

    @Override
    public void handleSessionRemoteDestroy(SessionRemoteDestroyEvent event) {
        if (event != null && with != null && with.split("@")[0].equals(event.groupSimpleName)) {
            loadMessageFromDatabase(false);
        }
    }

    @Override
    public void addMessageIntoMessagePool(ChatMessage message) {
        // A pool with a null address accepts messages for any chat.
        if (message == null || (with != null && !with.equals(message.getWith()))) {
            return;
        }
        // A uid already held means an update of that message, so its row is replaced in place
        // rather than added twice.
        if (getOneMessageByUid(message.getUniqueId()) != null) {
            justReplaceThisMsg(message);
            return;
        }
        pool.add(message);
        sortPool();
        displayAllMessageInPool();
    }

    @Override
    public ChatMessage getOneMessageByUid(String uniqueId) {
        for (ChatMessage m : pool) {
            if (m.getUniqueId() != null && m.getUniqueId().equals(uniqueId)) {
                return m;
            }
        }
        return null;
    }

    protected int indexOf(String uniqueId) {
        for (int i = 0; i < pool.size(); i++) {
            if (pool.get(i).getUniqueId() != null && pool.get(i).getUniqueId().equals(uniqueId)) {
                return i;
            }
        }
        return -1;
    }

    /** Raised by each message status the pool takes (justReplaceThisMsg), so a page read before it is not shown. */
    private int replaced;

    @Override
    public void justReplaceThisMsg(ChatMessage message) {
        // Counted even when the message is null or not held, so any reload running now reads
        // again.
        replaced++;
        int i = message == null ? -1 : indexOf(message.getUniqueId());
        if (i >= 0) {
            // The replacement keeps its position; a changed timestamp does not move it, as no sort
            // follows.
            pool.set(i, message);
            displayAllMessageInPool();
        }
    }

    @Override
    public void removeMessage(ChatMessage message) {
        int i = message == null ? -1 : indexOf(message.getUniqueId());
        if (i >= 0) {
            // Only the in-memory row goes here; deleteMessage also deletes the stored row.
            pool.remove(i);
            displayAllMessageInPool();
        }
    }

    @Override
    public void refreshMessageReadStatus(ChatMessage message) {
        if (message == null) {
            return;
        }
        // The caller's object is changed in place, saved on an io thread with any failure only
        // logged, and shown at once.
        message.setReadStatus("read");
        io.reactivex.Observable.fromCallable(() -> MessageManager.getInstance().saveIMMessageWithoutSession(message))
                .subscribeOn(Schedulers.io()).subscribe(id -> { }, AkeyChatUtils::logException);
        justReplaceThisMsg(message);
    }

    @Override
    public List<ChatMessage> getAllImageMessage() {
        List<ChatMessage> images = new ArrayList<>();
        for (ChatMessage m : pool) {
            if ("image".equals(m.getType())) {
                images.add(m);
            }
        }
        return images;
    }

    @Override
    public ChatMessage getNextUnreadAudio(ChatMessage current) {
        int i = current == null ? -1 : indexOf(current.getUniqueId());
        // The i >= 0 test ends the loop at once when current is null or not held, giving null;
        // otherwise the search starts just after current.
        for (int j = i + 1; i >= 0 && j < pool.size(); j++) {
            ChatMessage m = pool.get(j);
            if ("audio".equals(m.getType()) && "recv_message".equals(m.getDir()) && !"read".equals(m.getReadStatus())) {
                return m;
            }
        }
        return null;
    }

    @Override
    public boolean beforeOpCheckMessageAttach(ChatMessage message, boolean showHint) {
        Attachment a = message == null ? null : message.getAttachment();
        // 0 means nothing blocks the operation; otherwise it holds the hint's string id.
        int why = 0;
        // A null message gives a null attachment, so the || skips isInDestroy and the destroyed
        // hint is chosen.
        if (a == null || MessageManager.isInDestroy(message.getUniqueId())) {
            why = StringRes.utils_message_destroyed;
        } else if (!FileUtil.checkPathValid(a.getSrcUri())) {
            why = StringRes.utils_attach_not_downloaded;
        }
        if (why != 0 && showHint) {
            toast(why);
        }
        return why == 0;
    }

    /** Addresses a new message to this chat with the destroy mode and sends it. */
    protected ChatMessage send(ChatMessage m, String burnMode) {
        m.setWith(with);
        m.setChatType(chatType);
        if (!TextUtils.isEmpty(burnMode)) {
            m.setDestroy(burnMode);
        }
        // Appended without sorting, so the new message shows last.
        pool.add(m);
        // Listed as sending before the async save starts, so a reload that finishes first still
        // keeps the row.
        sending.add(m.getUniqueId());
        displayAllMessageInPool();
        List<ChatMessage> out = new ArrayList<>();
        out.add(m);
        MessageManager.saveAndSendMessages(out).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // the row as the pool holds it now: a server's receipt that came first already replaced m
                .subscribe(ok -> {
                    // Removed from sending on success and failure alike; on failure the row stays
                    // in the pool as it is.
                    sending.remove(m.getUniqueId());
                    justReplaceThisMsg(getOneMessageByUid(m.getUniqueId()));
                }, e -> {
                    sending.remove(m.getUniqueId());
                    AkeyChatUtils.logException(e);
                    toast(StringRes.request_failed);
                });
        return m;
    }

    private ChatMessageBuilder addressed(ChatMessageBuilder b) {
        return b.setWith(with).setChatType(chatType);
    }

    @Override
    public void sendTextMessage(String content, ChatMessage quote, String burnMode, boolean fromInput, String attention) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        ChatMessage m = MessageManager.generateOneTextMessage(addressed(MessageManager.generateDefaultTextMessageBuilder(
                AkeyChatUtils.checkTextBeforeSend(content))));
        if (quote != null) {
            // A quote travels in the attachment: the quoted message's uid, sender and type, and
            // its attachment dumped to text or, when it has none, its content.
            Attachment ref = new Attachment();
            ref.setRefUid(quote.getUniqueId());
            ref.setRefSrc(quote.getFrom());
            ref.setRefMsgType(quote.getType());
            ref.setRefBody(quote.getAttachment() != null ? quote.getAttachment().dumps(false) : quote.getContent());
            m.setAttachment(ref);
        }
        if (!TextUtils.isEmpty(attention)) {
            m.setmAttention(attention);
        }
        send(m, burnMode);
    }

    @Override
    public void sendCardMessage(String name, String cardType, String burnMode) {
        send(MessageManager.generateOneCardMessage(addressed(MessageManager.generateDefaultCardMessageBuilder(name, cardType))),
                burnMode);
    }

    @Override
    public void sendAudioMessage(String path, long duration, String burnMode) {
        send(MessageManager.generateOneAudioMessage(addressed(MessageManager.generateDefaultAudioMessageBuilder(path, duration))),
                burnMode);
    }

    @Override
    public void sendFileMessage(String path, boolean image, String burnMode) {
        send(MessageManager.generateOneFileMessage(addressed(MessageManager.generateDefaultFileMessageBuilder(path, image))),
                burnMode);
    }

    @Override
    public void sendEmoticonMessage(String path, String burnMode) {
        send(MessageManager.generateOneImageMessage(addressed(MessageManager.generateDefaultImageMessageBuilder(path).setEmoticon(true))),
                burnMode);
    }

    @Override
    public void resendMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        // The earlier status is put back if the save or the send throws.
        String before = message.getStatus();
        message.setStatus("inprogress");
        justReplaceThisMsg(message);
        io.reactivex.Observable.fromCallable(() -> {
            MessageManager.getInstance().saveIMMessageWithoutSession(message);
            MessageManager.getInstance().sendMessage(message);
            return true;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(ok -> { }, e -> {
            AkeyChatUtils.logException(e);
            message.setStatus(before);
            justReplaceThisMsg(message);
            toast(StringRes.request_failed);
        });
    }

    @Override
    public void destroyRemoteMessage(ChatMessage message) {
        if (message == null || !AkeyChatUtils.checkIsConnected()) {
            return;
        }
        ak.im.module.AKSessionBean bean = SessionManager.getInstance().getAKSession(with);
        String session = bean != null && bean.getSessionId() != null ? bean.getSessionId()
                : SessionManager.getInstance().generateSessionID(with);
        List<Long> seqNos = new ArrayList<>();
        // A message with no server sequence number is deleted only on this device, with no server
        // call, as if the server had answered success.
        if (message.getmSeqNO() != null) {
            seqNos.add(message.getmSeqNO());
        }
        io.reactivex.Observable.fromCallable(() -> seqNos.isEmpty() ? "success"
                : String.valueOf(MessageManager.getInstance().delSingleChatMsgToServer(session, seqNos)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    if ("success".equals(r)) {
                        deleteMessage(message);
                    } else {
                        toast(StringRes.request_failed);
                    }
                }, AkeyChatUtils::logException);
    }

    @Override
    public void deleteMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        // The row leaves the screen first; the stored row, the attachment and the session's last
        // message are handled on an io thread, where a failure is only logged.
        removeMessage(message);
        io.reactivex.Observable.fromCallable(() -> {
            DbHelper db = DbHelper.getDataBaseHelper();
            if (db != null) {
                // With no database helper the stored row stays, but the attachment and session
                // steps still run.
                db.deleteByField("im_msg_his", "unique_id", message.getUniqueId());
            }
            MessageManager.getInstance().deleteChatMessageAttachment(message);
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message);
            return true;
        }).subscribeOn(Schedulers.io()).subscribe(ok -> Log.i(TAG, "deleted " + message.getUniqueId()),
                AkeyChatUtils::logException);
    }
}
