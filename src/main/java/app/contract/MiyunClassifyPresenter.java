package app.contract;

import ak.im.module.ChatMessage;
import java.util.List;

/**
 * Sorts messages into the user's classes: querying the class of messages and moving them to one.
 */
public interface MiyunClassifyPresenter {
    void queryMiyunClassify(ChatMessage message);

    void queryMiyunClassify(List<ChatMessage> messages);

    void destory();

    void moveItemToClassify(long classifyId, ChatMessage message);

    void moveItemsToClassify(long classifyId, List<ChatMessage> messages);
}

