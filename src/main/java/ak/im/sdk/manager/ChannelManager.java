package ak.im.sdk.manager;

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
}
