package presenter;

import com.asim.protobuf.Akeychat;

import java.util.HashMap;

import ak.im.module.ChatMessage;

/**
 * The files of a chat (or of one's own cloud, AKCloud) as the file manager screen asks for them:
 * a page at a time, searched and sorted, selected, deleted, moved into a folder.
 */
public interface FileManagePresenter {

    boolean isAKCloud();

    /** One's own files in a single chat, to clear. */
    boolean isSingleManage();

    /** The files of a single chat, to look at. */
    boolean isSingleCheck();

    boolean isGroupCheck();

    boolean isGroupManage();

    boolean isGroupOwnerOrManager();

    /** The first page of the files whose name holds the keyword. */
    void executeDefaultLoad(String keyword);

    void loadNextPageForCheck();

    void loadNextPageForManage();

    String getCurrentKeyword();

    void changeSortType(Akeychat.ResultSortType type);

    Akeychat.ResultSortType getSortType();

    /** Toggles the selection of the file at the position. */
    void handleSelectAttachFile(int position);

    void addSelectedMessage(ChatMessage message);

    /** True when a selected file is read only (it can't be forwarded). */
    boolean isSelectOtherOnlyReadMsg();

    /** Deletes the selected files of one's cloud, on the server and here. */
    void deleteForAKCloud();

    /** Deletes the selected files of the chat, on the server and here. */
    void deleteForSingleOrGroupManage();

    /** Deletes the downloaded copies of the selected files on this device. */
    void deleteLocal();

    void moveItemsToClassify(long directoryId, HashMap<String, ChatMessage> selected);

    int getCurrentCount();

    int getTotalCount();

    void destroy();
}
