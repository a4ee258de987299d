package ak.im.sdk.manager;

import java.util.List;
import java.util.ArrayList;
import io.reactivex.Observable;
import im.utils.Log;
import app.xmpp.iq.BotInfoUpdateExtension;
import app.xmpp.iq.UnsubscribeBotExtension;
import app.xmpp.iq.SubscribeBotExtension;
import app.xmpp.iq.AllBotsInfoSyncIQ;
import com.asim.protobuf.Akeychat;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.module.AKBot;

/**
 * The bots the account follows, by name, and the ones met in a search (temporary).
 */
public class BotManager {

    private final ConcurrentHashMap<String, AKBot> followed = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AKBot> temp = new ConcurrentHashMap<>();

    private static class Holder {
        static final BotManager INSTANCE = new BotManager();
    }

    public static BotManager getSingleton() {
        return Holder.INSTANCE;
    }

    private BotManager() {
    }

    /** Forgets the bots of a previous account. */
    public void init() {
        followed.clear();
        temp.clear();
    }

    private static String simple(String name) {
        return name == null ? null : name.split("@")[0];
    }

    public AKBot getBotByName(String name) {
        String key = simple(name);
        return key == null ? null : followed.get(key);
    }

    /** The followed bots (the search looks through them). */
    public java.util.List<AKBot> getFollowedBots() {
        return new java.util.ArrayList<>(followed.values());
    }

    public boolean isFollowBot(String name) {
        return getBotByName(name) != null;
    }

    public AKBot getTempBotByName(String name) {
        String key = simple(name);
        return key == null ? null : temp.get(key);
    }

    /** Keeps a bot met in a search until it is followed. */
    public void putBotIntoMap(AKBot bot) {
        if (bot != null && bot.name != null) {
            temp.put(bot.name, bot);
        }
    }

    /** Asks the server for the bots this account follows; null when no answer came. */
    public Akeychat.AllBotsInfoSyncResponse syncBot() {
        List<Akeychat.BotSyncInfo> mine = new ArrayList<>();
        for (AKBot bot : followed.values()) {
            mine.add(Akeychat.BotSyncInfo.newBuilder().build());
        }
        org.jivesoftware.smack.packet.Stanza reply = AppConfigManager.getInstance().sendIQ(info -> new AllBotsInfoSyncIQ(mine, info));
        return reply instanceof AllBotsInfoSyncIQ ? ((AllBotsInfoSyncIQ) reply).getSyncResponse() : null;
    }

    /** 0 when the server took the sync, -1 when it refused. */
    public int handleSyncBotInfoResponse(Akeychat.AllBotsInfoSyncResponse response) {
        if (response == null) {
            return -1;
        }
        return response.getResult().getReturnCode() == 0 ? 0 : -1;
    }

    /** A bot was followed, unfollowed or changed on another device: the bots are synced again. */
    public void handleFollowPresence(SubscribeBotExtension extension) {
        if (extension != null) {
            resync();
        }
    }

    public void handleUnFollowPresence(UnsubscribeBotExtension extension) {
        if (extension != null) {
            resync();
        }
    }

    public void handleUpdatePresence(BotInfoUpdateExtension extension) {
        if (extension != null) {
            resync();
        }
    }

    private void resync() {
        new Thread(() -> handleSyncBotInfoResponse(syncBot()), "bot-sync").start();
    }

    /** Follows a bot: the one met in a search is kept as followed. */
    public Observable<Akeychat.OpBaseResult> followBot(String name) {
        return Observable.fromCallable(() -> {
            AKBot bot = getBotByName(name) != null ? getBotByName(name) : getTempBotByName(name);
            if (bot == null) {
                return Akeychat.OpBaseResult.newBuilder().setReturnCode(-1).setDescription("unknown bot " + name).build();
            }
            followed.put(bot.name, bot);
            temp.remove(bot.name);
            return Akeychat.OpBaseResult.newBuilder().setReturnCode(0).build();
        });
    }

    /** Pins (time > 0) or unpins (0) a followed bot's session. */
    public void stickBot(String name, long time) {
        AKBot bot = getBotByName(name);
        if (bot != null) {
            bot.stickTime = time;
        }
    }
}
