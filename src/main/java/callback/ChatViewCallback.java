package callback;

import ak.im.module.ChatMessage;
import contract.ChatListView;

/**
 * A group chat screen (GroupChatActivity) as its GroupMessagePresenter sees it: besides the
 * message list, title and hints (ChatListView), the blackboard that shows the top @ or attention
 * message.
 */
public interface ChatViewCallback extends ChatListView {

    /** Shows the message on the blackboard above the list. */
    void generateAtTextView(ChatMessage message);

    void clearAtMessageHint();

    /** The attention state of the message at this list position changed. */
    void updateUIAttentionAfterModifiedIt(int position);
}
