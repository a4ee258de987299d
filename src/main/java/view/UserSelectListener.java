package view;

import ak.im.module.ChatMessage;
import ak.im.ui.activity.IBaseActivity;

/**
 * The broadcast screen as BroadcastPresenterImpl sees it.
 */
public interface UserSelectListener {
    IBaseActivity getIBaseActivity();

    void intentToNoShotPreview(ChatMessage msg);

    void refreshUIAfterSendSuccess();
}
