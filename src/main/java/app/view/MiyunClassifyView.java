package app.view;

import ak.im.module.ChatMessage;

import java.util.List;

/**
 * A chat screen that moves messages into cloud storage folders (MiyunClassifyPresenterImpl):
 * it shows a loading state and the folder tool for the chosen messages.
 */
public interface MiyunClassifyView {
    void showLoading(boolean show);

    void showToolView(boolean isShow, List<ChatMessage> chatList);
}
