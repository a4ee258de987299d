package ak.im.sdk.manager;

import im.utils.Log;
import app.xmpp.iq.ChannelUnsubscribeExtension;
import app.xmpp.iq.ChannelSubscribeExtension;
import com.asim.protobuf.Akeychat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.module.AKChannel;
import io.reactivex.Observable;

/**
 * The channels the account follows, by name, and the ones met in a search (temporary).
 */
public class ChannelManager {

    private final ConcurrentHashMap<String, AKChannel> followed = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AKChannel> temp = new ConcurrentHashMap<>();

    private static class Holder {
        static final ChannelManager INSTANCE = new ChannelManager();
    }

    public static ChannelManager getSingleton() {
        return Holder.INSTANCE;
    }

    private ChannelManager() {
    }

    /** Forgets the channels of a previous account. */
    public void init() {
        followed.clear();
        temp.clear();
    }

    private static String simple(String name) {
        return name == null ? null : name.split("@")[0];
    }

    public AKChannel getChannelByName(String name) {
        String key = simple(name);
        return key == null ? null : followed.get(key);
    }

    public boolean isFollowChannel(String name) {
        return getChannelByName(name) != null;
    }

    public AKChannel getTempChannelByName(String name) {
        String key = simple(name);
        return key == null ? null : temp.get(key);
    }

    /** Keeps a channel met in a search until it is followed. */
    public void putChannelIntoMap(AKChannel channel) {
        if (channel != null && channel.name != null) {
            temp.put(channel.name, channel);
        }
    }

    /** The followed channel of the name, else the one met in a search. */
    public AKChannel getChannelAnyway(String name) {
        AKChannel channel = getChannelByName(name);
        return channel != null ? channel : getTempChannelByName(name);
    }

    /** The followed channels by nickname. */
    public Observable<ArrayList<AKChannel>> getSortedChannelListByNickname() {
        return Observable.fromCallable(() -> {
            ArrayList<AKChannel> list = new ArrayList<>(followed.values());
            Collections.sort(list, (a, b) -> String.valueOf(a.nick).compareTo(String.valueOf(b.nick)));
            return list;
        });
    }

    /** The channel list's version from the last sync; the next sync asks from it. */
    private volatile long channelsVersion;

    public long getChannelsVersion() {
        return channelsVersion;
    }

    /** Keeps the channel list's version the sync answered with. */
    public int handleSyncChannelInfoResponse(Akeychat.ChannelsSyncResponse info) {
        if (info == null) {
            return -1;
        }
        channelsVersion = info.getVersioncode();
        SyncManager.getSingleton().updateSyncInfo("channel_info", channelsVersion);
        return 0;
    }

    /** A channel was followed on another device: the next channel sync must fetch the list again. */
    public void handleFollowPresence(ChannelSubscribeExtension extension) {
        if (extension != null) {
            channelsVersion = 0;
            Log.i("ChannelManager", "channel followed on another device");
            MessageManager.addHandlerIntoRecver(() -> SyncManager.getSingleton().syncChannelListInfo(Long.MAX_VALUE));
        }
    }

    /** A channel was unfollowed on another device: the next channel sync must fetch the list again. */
    public void handleUnFollowPresence(ChannelUnsubscribeExtension extension) {
        if (extension != null) {
            channelsVersion = 0;
            Log.i("ChannelManager", "channel unfollowed on another device");
            MessageManager.addHandlerIntoRecver(() -> SyncManager.getSingleton().syncChannelListInfo(Long.MAX_VALUE));
        }
    }

    /** Follows a channel met in a search; it is kept as followed. */
    public Observable<Akeychat.OpBaseResult> followChannel(String name) {
        return Observable.fromCallable(() -> {
            AKChannel channel = getChannelAnyway(name);
            if (channel == null) {
                return Akeychat.OpBaseResult.newBuilder().setReturnCode(-1).setDescription("unknown channel " + name).build();
            }
            followed.put(channel.name, channel);
            temp.remove(channel.name);
            return Akeychat.OpBaseResult.newBuilder().setReturnCode(0).build();
        });
    }

    /** Pins (time > 0) or unpins (0) a followed channel's session. */
    public void stickChannel(String name, long time) {
        AKChannel channel = getChannelByName(name);
        if (channel != null) {
            channel.stickTime = time;
        }
    }

    /** The articles of the followed channels are fetched when a channel is opened; nothing is kept ahead. */
    public void loadArticlesFromServer() {
        Log.i("ChannelManager", "followed channels:" + followed.size());
    }
}
