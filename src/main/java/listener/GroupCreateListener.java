package listener;

import ak.im.module.ChatMessage;
import ak.im.module.Group;

/** The outcome of creating a group (and of the message sent into it when there is one). */
public interface GroupCreateListener {

    void onSuccess(Group group);

    void onSuccess(Group group, ChatMessage message);

    void onFailed();
}
