package presenter;

import android.os.Handler;

import ak.im.module.ChatMessage;
import ak.im.ui.activity.IBaseActivity;
import contract.ChatView;

/** The message pool of a single chat (with a contact, a channel, a bot, the feedback service). */
public class MessagePresenterImpl extends ChatMessagePool {
    /** The screen's query thread (set by the screen), that the chat's pages are read on. */
    public Handler queryHandler;
    private ChatMessage bigSendMsg;

    public MessagePresenterImpl(ChatView view, IBaseActivity iBase, String with, String chatType) {
        super(view, iBase, with, chatType);
    }

    @Override
    protected Handler queryHandler() {
        return queryHandler;
    }

    @Override
    protected ChatMessage send(ChatMessage m, String burnMode) {
        bigSendMsg = super.send(m, burnMode);
        return bigSendMsg;
    }

    /** The last message sent from the screen (to a bot: the question whose answer may be stopped). */
    public ChatMessage getBigSendMsg() {
        return bigSendMsg;
    }
}
