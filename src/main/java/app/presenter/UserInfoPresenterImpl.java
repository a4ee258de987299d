/*
 * Shares a contact's card and switches that contact's push notifications. shareCard2Friends builds
 * a single card message, stores it in MessageManager's temporary messages and opens the recent
 * chat list with only its unique id. switchRecvMessage reads the switch, sends a PushStatusIq on
 * an io thread and waits for the reply with the same stanza id. On success it stores the state on
 * the user; on refusal, timeout or error it flips the switch back without firing its listener.
 */
package app.presenter;

import android.content.Intent;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.User;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.RecentChatListActivity;
import app.contract.UserInfoPresenter;
import app.ids.StringRes;
import app.view.ReceiveMessageSettingView;
import app.xmpp.iq.PushStatusIq;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Shares a friend's card through the recent chat list, which sends it to the chat chosen there,
 * and sends the friend's push switch to the server; a refused switch is turned back.
 */
public class UserInfoPresenterImpl implements UserInfoPresenter {
    private static final String TAG = "UserInfoPresenterImpl";
    // the recent chat list's purpose for forwarding a new message
    private static final String PURPOSE_TRANSMIT_NEW_MESSAGE = "dHJhbnNtaXQtbmV3LW1zZw==";

    private final String userId;
    private final ReceiveMessageSettingView view;

    public UserInfoPresenterImpl(String userId, ReceiveMessageSettingView view) {
        this.userId = userId;
        this.view = view;
    }

    private User getUser() {
        // The assistant is looked up under the contact name "customerservice"; every other user is
        // looked up by userId.
        return UserManager.getInstance().getUserIncontacters(AkeyChatUtils.isAKeyAssistant(userId) ? "customerservice" : userId);
    }

    @Override
    public void shareCard2Friends() {
        ChatMessageBuilder builder = MessageManager.generateDefaultCardMessageBuilder(userId, null);
        builder.setCardType("single");
        ChatMessage card = MessageManager.generateOneCardMessage(builder);
        // The card must be in the temporary store before the activity starts, because only its
        // unique id is passed on.
        MessageManager.addOneMsgIntoTmp(card);
        IBaseActivity iBase = view.getIBaseActivity();
        Intent intent = new Intent(iBase.getContext(), RecentChatListActivity.class);
        intent.putExtra("purpose", PURPOSE_TRANSMIT_NEW_MESSAGE);
        intent.putExtra("message.im.key", card.getUniqueId());
        intent.putExtra("message_type", "card");
        iBase.getActivity().startActivity(intent);
    }

    /**
     * The switch shows the state asked for; it is turned back when the server does not take it.
     */
    @Override
    public void switchRecvMessage() {
        User user = getUser();
        if (user == null) {
            Log.w(TAG, "no user:" + userId);
            // With no contact found, the switch is flipped back at once and nothing is sent.
            view.setCheckedImmediatelyNoEvent(!view.isChecked4ReceiveMessage());
            return;
        }
        // The requested state is read on the main thread before the background work, and the
        // lambdas use this value.
        boolean open = view.isChecked4ReceiveMessage();
        Observable.fromCallable(() -> sendPushStatus(user.getJID(), open))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> {
                    if (success) {
                        // Only the local user object is updated, and only after the server
                        // accepted the change.
                        user.setPushStatus(open);
                    } else {
                        view.setCheckedImmediatelyNoEvent(!open);
                        view.getIBaseActivity().showToast(StringRes.net_err_op_failed);
                    }
                }, e -> {
                    Log.w(TAG, "switch push status failed:" + e.getMessage());
                    // An exception flips the switch back without a toast, unlike a refused reply.
                    view.setCheckedImmediatelyNoEvent(!open);
                });
    }

    private boolean sendPushStatus(String jid, boolean open) throws Exception {
        // Without an effective connection the result is false, which is handled like a refusal.
        if (!XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) return false;
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        PushStatusIq iq = new PushStatusIq(jid, open ? "open" : "close");
        // The collector is created before sending so that a fast reply matching the stanza id is
        // not missed.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
            // Waits up to Smack's default reply timeout; a timeout gives null and therefore false.
            PushStatusIq result = (PushStatusIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            return result != null && result.isSuccess();
        } finally {
            // Cancelling in finally releases the collector even when sending throws.
            collector.cancel();
        }
    }
}
