/*
 * Lists one chat's stored file, image, video and audio messages for a view, filtered by a
 * file-name keyword and sorted by size or time, and handles selecting, deleting and moving them
 * into cloud folders. executeDefaultLoad runs the query on an io thread and replaces the full
 * match list, then showNextPage copies the next PAGE_SIZE entries into the `shown` list. The
 * view's adapter was built on that same `shown` list and on the `selected` map. Selection toggles
 * entries in that map keyed by unique id. Deletion reads and clears the map, deleting on the
 * server by sequence number before removing local rows. The purpose string chooses between cloud,
 * group and single behaviour, and all background work is held in one CompositeDisposable that
 * destroy clears.
 */
package app.presenter;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ak.db.DbHelper;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ids.StringRes;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import presenter.FileManagePresenter;
import view.AttachFileView;

/**
 * The file manager over the chat's stored messages that carry a file (image, video, audio, file):
 * with a chat's peer or group, or with oneself for the cloud (AKCloud). Pages of PAGE_SIZE,
 * newest or largest first, searched by file name.
 */
public class FileManagePresenterImpl extends BasePresenter implements FileManagePresenter {
    private static final String TAG = "FileManagePresenterImpl";
    /**
     * Entries moved from `matching` into `shown` per page; with 45 matches the view shows 20, then
     * 40, then 45.
     */
    static final int PAGE_SIZE = 20;
    /**
     * The placeholder is bound to chatWith(), and "with" is quoted so SQL reads it as a column
     * name. Only the type and a non-null attachment are filtered here; the name match and the
     * ordering are done in Java by query().
     */
    private static final String QUERY = "SELECT * FROM im_msg_his WHERE \"with\"=? AND attachment IS NOT NULL"
            + " AND type IN ('file','image','video','audio')";

    private final AttachFileView view;
    private final String purpose;
    private final String with;
    private final String sessionId;
    private final long directoryId;
    /**
     * The prefix of `matching` that the view shows. The adapter holds this very instance, so it is
     * cleared and filled in place and never replaced.
     */
    private final List<ChatMessage> shown = new ArrayList<>();
    /**
     * Keyed by message unique id and handed to the adapter together with `shown`, so changes here
     * show up on the next refresh.
     */
    private final HashMap<String, ChatMessage> selected = new HashMap<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Replaced as a whole on each load; its size is the total reported to the view.
     */
    private List<ChatMessage> matching = new ArrayList<>();
    private Akeychat.ResultSortType sortType = Akeychat.ResultSortType.SortByTimeDesc;
    private String keyword = "";
    /**
     * Ensures initAdapter is called once per presenter; later pages and reloads only notify the
     * view.
     */
    private boolean adapterMade;

    public FileManagePresenterImpl(AttachFileView view, String purpose, String with, String sessionId, long directoryId) {
        this.view = view;
        // A null purpose becomes "" so that the startsWith and equals checks below cannot throw.
        this.purpose = purpose == null ? "" : purpose;
        this.with = with;
        this.sessionId = sessionId;
        this.directoryId = directoryId;
    }

    @Override
    public boolean isAKCloud() {
        // A prefix match, unlike the exact matches below; "single_ak_cloud_manage" does not start
        // with "ak_cloud", so isAKCloud is false for it.
        return purpose.startsWith("ak_cloud");
    }

    @Override
    public boolean isSingleManage() {
        return "single_ak_cloud_manage".equals(purpose);
    }

    @Override
    public boolean isSingleCheck() {
        return "single_ak_cloud_check".equals(purpose);
    }

    @Override
    public boolean isGroupCheck() {
        return "group_ak_cloud_check".equals(purpose);
    }

    @Override
    public boolean isGroupManage() {
        return "group_ak_cloud_manage".equals(purpose);
    }

    private boolean isGroup() {
        return isGroupCheck() || isGroupManage();
    }

    @Override
    public boolean isGroupOwnerOrManager() {
        // The group is found by the part of `with` before '@', so "g1@host" is looked up as "g1";
        // a group that is not found gives false.
        Group g = GroupManager.getInstance().getGroupBySimpleName(with == null ? null : with.split("@")[0]);
        return g != null && g.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
    }

    /** The chat whose messages are listed: one's own for the cloud. */
    private String chatWith() {
        // Cloud files are messages stored under one's own JID.
        if (isAKCloud()) {
            return UserManager.getInstance().getUserMe().getJID();
        }
        // For a group purpose, the group's name is used when the group is known, otherwise `with`
        // is used as it is; single chats always use `with`.
        return isGroup() ? GroupManager.getInstance().getGroupBySimpleName(with.split("@")[0]) == null ? with
                : GroupManager.getInstance().getGroupBySimpleName(with.split("@")[0]).getName() : with;
    }

    /**
     * A missing or unparsable size counts as 0, so such files sort last in size order.
     */
    private static long fileSize(ChatMessage m) {
        try {
            return Long.parseLong(m.getAttachment().getSize());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * A missing or unparsable timestamp counts as 0, so such messages sort last in time order.
     */
    private static long time(ChatMessage m) {
        try {
            return Long.parseLong(m.getTimestamp());
        } catch (Exception e) {
            return 0L;
        }
    }

    /** The chat's file messages whose file name holds the keyword, in the sort order; a cloud folder's (not the root, -1) from the server. */
    private List<ChatMessage> query(String key) throws Exception {
        // Any non-negative folder id is queried on the server with the keyword and sort type;
        // every negative id takes the local database path below.
        if (isAKCloud() && directoryId >= 0) {
            return MessageManager.getInstance().queryDirectoryMessages(directoryId, key, sortType);
        }
        List<ChatMessage> all = MessageManager.getInstance().queryForList(
                MessageManager.getInstance().getChatMessageRowMapper(), QUERY, new String[]{chatWith()});
        List<ChatMessage> out = new ArrayList<>();
        for (ChatMessage m : all) {
            Attachment a = m.getAttachment();
            String name = a == null ? null : a.getFilename();
            // This is a case-insensitive substring match, so the key "Rep" keeps "report.pdf". An
            // empty key keeps every message whose attachment object exists.
            if (a != null && (TextUtils.isEmpty(key) || (name != null && name.toLowerCase().contains(key.toLowerCase())))) {
                out.add(m);
            }
        }
        // Both orders are descending. Collections.sort is stable, so equal sizes or times keep
        // their database order.
        if (sortType == Akeychat.ResultSortType.SortBySizeDesc) {
            Collections.sort(out, (x, y) -> Long.compare(fileSize(y), fileSize(x)));
        } else {
            Collections.sort(out, (x, y) -> Long.compare(time(y), time(x)));
        }
        return out;
    }

    @Override
    public void executeDefaultLoad(String key) {
        // Stored before the background work starts, so the empty-result status and
        // getCurrentKeyword report this key.
        keyword = key == null ? "" : key;
        view.setLoadStatus(1, null);
        disposables.add(Observable.fromCallable(() -> query(keyword))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // matching, shown and selected are reset together so that paging restarts at
                    // the first page and no selection survives into the new result.
                    matching = list;
                    shown.clear();
                    selected.clear();
                    showNextPage();
                }, e -> {
                    AkeyChatUtils.logException(e);
                    view.setLoadStatus(3, keyword);
                }));
    }

    private void showNextPage() {
        int from = shown.size();
        // The next slice starts at the current shown size; with 45 matches and 40 shown, entries
        // 40 to 44 are added.
        shown.addAll(matching.subList(from, Math.min(matching.size(), from + PAGE_SIZE)));
        if (!adapterMade) {
            adapterMade = true;
            view.initAdapter(shown, selected);
        } else {
            view.notifyDataSetChanged();
        }
        if (isAKCloud()) {
            // The cloud title gets the total match count, not the number shown.
            view.refreshMiyunClassifyTitle(matching.size());
        }
        // With no match, status 3 is sent with the keyword. Otherwise 2 is sent once everything is
        // shown and 1 while more remain.
        if (matching.isEmpty()) {
            view.setLoadStatus(3, keyword);
        } else {
            view.setLoadStatus(shown.size() >= matching.size() ? 2 : 1, null);
        }
    }

    @Override
    public void loadNextPageForCheck() {
        // Stops paging once everything is shown, so the subList in showNextPage never starts past
        // the end.
        if (shown.size() < matching.size()) {
            showNextPage();
        }
    }

    @Override
    public void loadNextPageForManage() {
        loadNextPageForCheck();
    }

    @Override
    public String getCurrentKeyword() {
        return keyword;
    }

    @Override
    public void changeSortType(Akeychat.ResultSortType type) {
        // A null type falls back to time order. The new order only takes effect on the next
        // executeDefaultLoad.
        sortType = type == null ? Akeychat.ResultSortType.SortByTimeDesc : type;
    }

    @Override
    public Akeychat.ResultSortType getSortType() {
        return sortType;
    }

    @Override
    public void handleSelectAttachFile(int position) {
        // Positions outside the shown list are ignored.
        if (position < 0 || position >= shown.size()) {
            return;
        }
        ChatMessage m = shown.get(position);
        // Toggles the selection: remove returns null only when the message was not selected, and
        // in that case it is added.
        if (selected.remove(m.getUniqueId()) == null) {
            selected.put(m.getUniqueId(), m);
        }
        view.refreshViewAfterSelectItem(position, selected.size());
    }

    @Override
    public void addSelectedMessage(ChatMessage message) {
        if (message != null) {
            selected.put(message.getUniqueId(), message);
            // indexOf gives -1 when the message is not in the shown list.
            view.refreshViewAfterSelectItem(shown.indexOf(message), selected.size());
        }
    }

    @Override
    public boolean isSelectOtherOnlyReadMsg() {
        for (ChatMessage m : selected.values()) {
            // True as soon as any selected file is read-only.
            if (m.getAttachment() != null && m.getAttachment().isReadOnly()) {
                return true;
            }
        }
        return false;
    }

    private List<Long> selectedSeqNos() {
        List<Long> seqNos = new ArrayList<>();
        for (ChatMessage m : selected.values()) {
            // Messages without a sequence number are left out, so the server never hears of them.
            if (m.getmSeqNO() != null) {
                seqNos.add(m.getmSeqNO());
            }
        }
        return seqNos;
    }

    /** Deletes the selected messages on the server (by sequence number) and then here. */
    private void deleteSelected(String session) {
        // With nothing selected, no server call is made and no loading indicator is shown.
        if (selected.isEmpty()) {
            return;
        }
        // The ids, messages and sequence numbers are copied before the map is cleared; the
        // background work and the broadcast use these copies.
        ArrayList<String> ids = new ArrayList<>(selected.keySet());
        List<ChatMessage> messages = new ArrayList<>(selected.values());
        List<Long> seqNos = selectedSeqNos();
        selected.clear(); // the screen has left select mode: a file picked before the reload is a selection of its own
        view.showLoading(true);
        disposables.add(Observable.fromCallable(() -> {
            // When no selected message has a sequence number, the server is skipped and the
            // deletion counts as successful, so only local data is removed.
            String result = seqNos.isEmpty() ? "success" : MessageManager.getInstance().delSingleChatMsgToServer(session, seqNos);
            // The local attachment and database row are removed only after the server accepted the
            // deletion.
            if ("success".equals(result)) {
                DbHelper db = DbHelper.getDataBaseHelper();
                for (ChatMessage m : messages) {
                    MessageManager.getInstance().deleteChatMessageAttachment(m);
                    if (db != null) {
                        db.deleteByField("im_msg_his", "unique_id", m.getUniqueId());
                    }
                }
            }
            // RxJava 2 treats a null from the callable as an error, so a null answer becomes "",
            // which later shows the generic failure toast.
            return result == null ? "" : result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    view.showLoading(false);
                    if ("success".equals(r)) {
                        // Other screens are told the chat type, the chat and the unique ids of the
                        // deleted messages.
                        view.sendBroadcast(isGroup() ? "group" : "single", chatWith(), ids);
                        view.refreshViewAfterDeleteFiles();
                    } else {
                        // A non-success answer from the server is shown as its text; an empty
                        // answer shows the generic request failure.
                        view.showToast(TextUtils.isEmpty(r) ? view.getIBase().getString(StringRes.request_failed) : r);
                    }
                }, e -> {
                    view.showLoading(false);
                    AkeyChatUtils.logException(e);
                    view.showToast(StringRes.request_failed);
                }));
    }

    @Override
    public void deleteForAKCloud() {
        // Cloud deletion uses the session id given to the constructor, the same as the chat
        // deletion below.
        deleteSelected(sessionId);
    }

    @Override
    public void deleteForSingleOrGroupManage() {
        deleteSelected(sessionId);
    }

    @Override
    public void deleteLocal() {
        // Only the attachment files are removed; the message rows and the selection stay as they
        // are.
        for (ChatMessage m : selected.values()) {
            MessageManager.getInstance().deleteChatMessageAttachment(m);
        }
        view.refreshViewAfterDeleteFiles();
    }

    @Override
    public void moveItemsToClassify(long toDirectory, HashMap<String, ChatMessage> chosen) {
        List<Long> seqNos = new ArrayList<>();
        for (ChatMessage m : chosen.values()) {
            if (m.getmSeqNO() != null) {
                seqNos.add(m.getmSeqNO());
            }
        }
        // Without sequence numbers, or when moving into the folder already shown, only the view is
        // refreshed and the server is not called.
        if (seqNos.isEmpty() || toDirectory == directoryId) {
            view.onlyRefreshSelectView();
            return;
        }
        view.showLoading(true);
        disposables.add(MessageManager.getInstance().resetMsgsDirectory(toDirectory, seqNos)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    view.showLoading(false);
                    // A refused move still refreshes the list after its toast.
                    view.showToast(ok ? StringRes.utils_moved : StringRes.request_failed);
                    view.refreshViewAfterDeleteFiles();
                }, e -> {
                    view.showLoading(false);
                    Log.w(TAG, "move failed: " + e.getMessage());
                    view.showToast(StringRes.request_failed);
                }));
    }

    @Override
    public int getCurrentCount() {
        return shown.size();
    }

    @Override
    public int getTotalCount() {
        return matching.size();
    }

    @Override
    public void destroy() {
        // Disposes of the pending loads, deletions and moves; the container can still take new
        // work afterwards.
        disposables.clear();
    }
}
