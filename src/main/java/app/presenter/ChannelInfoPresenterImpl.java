/*
 * Backs a channel's information screen. It loads the channel from ChannelManager, follows or
 * unfollows it by sending an IQ over the XMPP connection, and pins, clears or shares the channel's
 * session. Follow, unfollow and the avatar check do nothing until inflateChannelInfo has cached
 * the channel. Requests run on the io scheduler and report to the view on the main thread, with a
 * wait dialog shown until they finish. Success posts an AKChannelEvent, which handleAKChannelEvent
 * answers by reloading when the name matches.
 */
package app.presenter;

import android.content.Intent;
import android.text.TextUtils;

import org.jivesoftware.smack.packet.Stanza;

import ak.im.module.AKChannel;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.UserListActivity;
import app.event.AKChannelEvent;
import app.view.ChannelInfoView;
import app.xmpp.iq.SubscribeChannelIQ;
import app.xmpp.iq.UnsubscribeChannelIQ;
import ids.StringRes;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import presenter.ChannelInfoPresenter;

/**
 * A channel's information screen: the channel as ChannelManager knows it, following and
 * unfollowing it on the server, its session's pin and history, recommending it to friends.
 */
public class ChannelInfoPresenterImpl extends BasePresenter implements ChannelInfoPresenter {
    private static final String TAG = "ChannelInfoPresenterImpl";
    private final ChannelInfoView view;
    private final IBaseActivity iBase;
    private final String name;
    /**
     * Null until inflateChannelInfo finds the channel, and set back to null if a later lookup
     * fails.
     */
    private AKChannel channel;

    public ChannelInfoPresenterImpl(ChannelInfoView view, String channelName, IBaseActivity iBase) {
        this.view = view;
        this.iBase = iBase;
        // Keeps only the part before the first @, e.g. news@host becomes news; a null name stays
        // null.
        this.name = channelName == null ? null : channelName.split("@")[0];
    }

    @Override
    public void inflateChannelInfo() {
        channel = ChannelManager.getSingleton().getChannelAnyway(name);
        if (channel == null) {
            Log.w(TAG, "unknown channel " + name);
            view.showToast(StringRes.utils_not_found);
            return;
        }
        view.inflateChannelView(channel);
        // A positive stick time means the session is pinned.
        view.refreshStickChannelSwitch(channel.stickTime > 0);
    }

    @Override
    public AKChannel getChannelInfo() {
        return channel;
    }

    @Override
    public String getChannelName() {
        return name;
    }

    /** The result code of a (un)subscribe answer; -1 when none came. */
    private static int subscribeResult(Stanza reply) {
        // Reads the return code from whichever IQ type answered; a null reply, another type, or an
        // answer without a response gives -1.
        if (reply instanceof SubscribeChannelIQ && ((SubscribeChannelIQ) reply).getmProtoResponse() != null) {
            return ((SubscribeChannelIQ) reply).getmProtoResponse().getResult().getReturnCode();
        }
        if (reply instanceof UnsubscribeChannelIQ && ((UnsubscribeChannelIQ) reply).getmProtoResponse() != null) {
            return ((UnsubscribeChannelIQ) reply).getmProtoResponse().getResult().getReturnCode();
        }
        return -1;
    }

    @Override
    public void followChannel() {
        if (!beginSubscription()) {
            return;
        }
        // The subscribe IQ goes first. ChannelManager's follow request runs only when that IQ
        // returns 0, and its own return code becomes the result, so code 0 means both steps
        // succeeded. Any other IQ code is passed on unchanged and leads to the failure toast.
        runSubscription(Observable.fromCallable(() -> subscribeResult(XMPPConnectionManager.getInstance()
                .sendIQDirectly(new SubscribeChannelIQ(channel.channelID))))
                .flatMap(code -> code == 0 ? ChannelManager.getSingleton().followChannel(name).map(r -> r.getReturnCode())
                        : Observable.just(code)), "follow", () -> view.enterChannelChat(name));
    }

    @Override
    public void unfollowChannel() {
        if (!beginSubscription()) {
            return;
        }
        // Unfollow sends only the IQ and, on success, closes the screen.
        runSubscription(Observable.fromCallable(() -> subscribeResult(XMPPConnectionManager.getInstance()
                .sendIQDirectly(new UnsubscribeChannelIQ(channel.channelID)))), "unfollow", view::finishActivity);
    }

    /** With a known channel and a connection: shows the wait dialog and says true. */
    private boolean beginSubscription() {
        // Returns false when the channel is not loaded or there is no connection, so the caller
        // sends nothing.
        if (channel == null || !AkeyChatUtils.checkIsConnected()) {
            return false;
        }
        view.showPGDialog(null, iBase.getContext().getString(StringRes.please_wait));
        return true;
    }

    /** Runs a (un)follow request off the main thread; on code 0 posts the event and runs onDone. */
    private void runSubscription(Observable<Integer> request, String eventType, Runnable onDone) {
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(code -> {
                    view.dismissPGDialog();
                    if (code == 0) {
                        EventBusUtils.sendEvent(new AKChannelEvent(eventType, name));
                        onDone.run();
                    } else {
                        view.showToast(StringRes.request_failed);
                    }
                }, e -> {
                    view.dismissPGDialog();
                    AkeyChatUtils.logException(e);
                    view.showToast(StringRes.request_failed);
                });
    }

    @Override
    public void clearHistory() {
        MessageManager.getInstance().deleteSessionMessage(AkeyChatUtils.getChannelJid(name));
        view.showToast(StringRes.utils_history_cleared);
    }

    @Override
    public void stickChannelSwitch(boolean on) {
        // Pinning stores the current time and unpinning stores 0, matching the stickTime > 0 test
        // in inflateChannelInfo.
        ChannelManager.getSingleton().stickChannel(name, on ? System.currentTimeMillis() : 0L);
        view.refreshStickChannelSwitch(on);
    }

    @Override
    public void checkChannelAvatar() {
        // Does nothing until the channel is loaded, or when the channel has no avatar key.
        if (channel != null && !TextUtils.isEmpty(channel.avatarKey)) {
            view.checkChannelAvatar(FileUtil.getDownloadUrlByKey(channel.avatarKey));
        }
    }

    @Override
    public void recommendToFriend() {
        Intent intent = new Intent(iBase.getContext(), UserListActivity.class);
        intent.putExtra("purpose", "recommend_channel");
        // The friend picker's result comes back to the activity under request code 20.
        iBase.getActivity().startActivityForResult(intent, 20);
    }

    @Override
    public ChatMessage getCardMessage() {
        return MessageManager.generateOneCardMessage(MessageManager.generateDefaultCardMessageBuilder(name, "channel"));
    }

    @Override
    public void handleAKChannelEvent(AKChannelEvent event) {
        // Compares short names, so an event naming news@host reloads a screen opened for news;
        // events for other channels, or without a name, are ignored.
        if (event != null && name != null && name.equals(event.name == null ? null : event.name.split("@")[0])) {
            inflateChannelInfo();
        }
    }
}
