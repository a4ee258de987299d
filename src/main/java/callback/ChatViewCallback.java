package callback;

import android.content.Context;

import java.util.List;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.ui.view.MessageListAdapter;

/**
 * A group chat screen (GroupChatActivity) as its GroupMessagePresenter sees it: the message list
 * and title, the blackboard that shows the top @ or attention message, and progress and toast
 * hints.
 */
public interface ChatViewCallback {

    void inflateAdapter(List<ChatMessageItem> list);

    void bindListViewAdapter(MessageListAdapter adapter);

    void inflateTitle();

    void refreshTitle();

    String getDisplayName();

    /** True while the screen writes attention (blackboard) messages. */
    boolean isBlackBord();

    /** Shows the message on the blackboard above the list. */
    void generateAtTextView(ChatMessage message);

    void clearAtMessageHint();

    /** The attention state of the message at this list position changed. */
    void updateUIAttentionAfterModifiedIt(int position);

    void showPGDialog(String title, String message);

    void showPGDialog(String title, String message, boolean cancelable);

    void dismissPGDialog();

    void showToast(int messageId);

    Context getContext();

    void finish();
}
