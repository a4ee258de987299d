/*
 * Callbacks a channel presenter uses to update its screen: it refreshes the avatar and two
 * switches, fills the view from an AKChannel, shows progress dialogs and toasts, and opens the
 * channel chat or closes the screen.
 */
package app.view;

import ak.im.module.AKChannel;

import android.content.Context;

/**
 * A channel's information screen, driven by its presenter.
 */
public interface ChannelInfoView {
    void checkChannelAvatar(String url);

    void refreshStickChannelSwitch(boolean on);

    void refreshReceivePushSwitch(boolean on);

    void showPGDialog(String title, String message);

    void showPGDialog(String title, String message, boolean cancelable);

    void dismissPGDialog();

    void finishActivity();

    Context getContext();

    void enterChannelChat(String channel);

    void showToast(int res);

    void showToast(String message);

    void inflateChannelView(AKChannel channel);
}
