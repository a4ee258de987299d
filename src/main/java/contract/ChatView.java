package contract;

import app.view.MiyunClassifyView;

/**
 * A single chat screen (ChatActivity) as its MessagePresenterImpl sees it: the message list,
 * the title, and progress and toast hints (ChatListView). The cloud-folder tool comes from
 * MiyunClassifyView.
 */
public interface ChatView extends ChatListView, MiyunClassifyView {
}
