package contract;

import java.util.List;

import ak.im.module.ChatMessage;
import event.SessionRefreshEvent;
import events.SessionRemoteDestroyEvent;

/**
 * What a chat screen asks of its message presenter (MessagePresenterImpl for single chats,
 * GroupMessagePresenter for groups): the message pool that the list shows, loading it from the
 * database, and sending, resending and withdrawing messages.
 */
public interface CallMessageHandler {

    /** Loads the chat's messages from the database into the pool and shows them. */
    void loadMessageFromDatabase(boolean jumpToBottom);

    void loadMessageFromDatabase(boolean jumpToBottom, boolean checkUnread);

    /** Loads the next older page of messages above the first one shown. */
    void pushUpChatRecord();

    void displayAllMessageInPool();

    void jumpToMessageListBottom();

    void handleSyncAllFinishEvent();

    void handleRefreshEvent(SessionRefreshEvent event);

    void handleSessionRemoteDestroy(SessionRemoteDestroyEvent event);

    void addMessageIntoMessagePool(ChatMessage message);

    ChatMessage getOneMessageByUid(String uniqueId);

    /** Replaces the pooled copy of this message and refreshes its row. */
    void justReplaceThisMsg(ChatMessage message);

    void removeMessage(ChatMessage message);

    void refreshMessageReadStatus(ChatMessage message);

    /** The image messages of the pool, oldest first. */
    List<ChatMessage> getAllImageMessage();

    /** The first unread received audio message after the given one, or null. */
    ChatMessage getNextUnreadAudio(ChatMessage current);

    /**
     * False, with a hint shown, when the message's attachment cannot be used yet (not downloaded,
     * or destroyed).
     */
    boolean beforeOpCheckMessageAttach(ChatMessage message, boolean showHint);

    /**
     * Sends a text. quote is the quoted message or null; burnMode the destroy mode of the new
     * message; attention "attention" for a group's attention message, else "".
     */
    void sendTextMessage(String content, ChatMessage quote, String burnMode, boolean fromInput, String attention);

    /** Sends the card of a user or group; cardType is "single" or "group". */
    void sendCardMessage(String name, String cardType, String burnMode);

    void sendAudioMessage(String path, long duration, String burnMode);

    /** Sends the file under path, as an image message when image is set. */
    void sendFileMessage(String path, boolean image, String burnMode);

    /** Sends a saved emoticon (its file under path) as an image message marked emoticon. */
    void sendEmoticonMessage(String path, String burnMode);

    void resendMessage(ChatMessage message);

    /** Withdraws the message from every side of the chat. */
    void destroyRemoteMessage(ChatMessage message);

    /** Deletes the message on this device only. */
    void deleteMessage(ChatMessage message);
}
