package contract;

import android.content.Context;

import java.util.List;

import ak.im.module.ChatMessageItem;
import ak.im.ui.view.MessageListAdapter;

/**
 * What the single and the group chat screens share as their message pools (ChatMessagePool) see
 * them: the message list, the title, and progress and toast hints.
 */
public interface ChatListView {

    void inflateAdapter(List<ChatMessageItem> list);

    void bindListViewAdapter(MessageListAdapter adapter);

    void inflateTitle();

    void refreshTitle();

    String getDisplayName();

    /** True while the screen writes attention (blackboard) messages. */
    boolean isBlackBord();

    void showPGDialog(String title, String message);

    void showPGDialog(String title, String message, boolean cancelable);

    void dismissPGDialog();

    void showToast(int messageId);

    Context getContext();

    void finish();
}
