package ak.im.sdk.manager;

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
}
