package presenter;

import ak.im.module.AKChannel;
import ak.im.module.ChatMessage;
import app.event.AKChannelEvent;

/** What a channel's information screen asks of its presenter. */
public interface ChannelInfoPresenter {

    /** Finds the channel (followed, met in a search) and shows it. */
    void inflateChannelInfo();

    /** The channel, or null before it is known. */
    AKChannel getChannelInfo();

    String getChannelName();

    void followChannel();

    void unfollowChannel();

    /** Deletes the channel's messages on this device. */
    void clearHistory();

    /** Pins the channel's session on top (or not). */
    void stickChannelSwitch(boolean on);

    /** Shows the channel's avatar full size. */
    void checkChannelAvatar();

    /** Picks the friends to recommend the channel to; the choice comes back under request code 20. */
    void recommendToFriend();

    /** The card of the channel that goes to the friends picked. */
    ChatMessage getCardMessage();

    void handleAKChannelEvent(AKChannelEvent event);
}
