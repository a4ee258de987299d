/*
 * Runs the search screen's lookups and keeps what each one found. Every search runs inside
 * Observable.fromCallable, so nothing happens until a subscriber subscribes, and it runs on that
 * subscriber's thread. Each kind's rows go through keep into a two-level map (search id, then
 * kind), which getSearchedData later reads back as copies. Local searches read friends, groups,
 * followed channels and bots from their managers, and read messages from the im_msg_his table.
 * Server searches send query IQs and wrap the reply entries as rows.
 * searchUserFromOtherServerWithRx appends to the "stg_user_search" list, while
 * searchPublicUserFromServerWithRx replaces it, so the order in which the two finish decides what
 * stays stored.
 */
package ak.im.sdk.manager;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.Stanza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.BotSearchResultModel;
import ak.im.module.ChannelSearchResultModel;
import ak.im.module.ChatMessage;
import ak.im.module.GSearchResultModel;
import ak.im.module.Group;
import ak.im.module.MSearchResultModel;
import ak.im.module.SearchResultModel;
import ak.im.module.StgBotSearchResultModel;
import ak.im.module.StgChannelSearchResultModel;
import ak.im.module.StgGSearchResultModel;
import ak.im.module.StgUSearchResultModel;
import ak.im.module.USearchResultModel;
import ak.im.module.User;
import app.xmpp.iq.PublicGroupQueryIQ;
import app.xmpp.iq.PublicUserQueryIQ;
import im.utils.StringUtils;
import io.reactivex.Observable;

/**
 * The search screen's data: local searches over friends, groups, followed channels and bots and
 * stored messages, and searches on the server (public users and groups, channels, bots, users of
 * a linked server). Results are kept by search id (the search's start time) and by kind
 * ("user_search", "group_search", "single_msg_search", ...) until the screen clears them.
 */
public class SearchManager {
    private static final String TAG = "SearchManager";
    /**
     * Passed as the third argument to both public query IQs, after 0. The reply is used as one
     * batch, and no further request is made for more entries.
     */
    private static final int SERVER_PAGE = 20;

    /**
     * Search id to kind to rows. It is concurrent because each Observable may run on its own
     * thread, and several of them write under the same id.
     */
    private final ConcurrentHashMap<Long, ConcurrentHashMap<String, ArrayList<SearchResultModel>>> searched =
            new ConcurrentHashMap<>();

    private static class Holder {
        static final SearchManager INSTANCE = new SearchManager();
    }

    public static SearchManager getInstance() {
        return Holder.INSTANCE;
    }

    private SearchManager() {
    }

    /**
     * The result is never null. An unknown id or kind gives an empty list, and any other list is a
     * copy, so callers can change it without touching the stored rows.
     */
    public ArrayList<SearchResultModel> getSearchedData(long searchId, String kind) {
        Map<String, ArrayList<SearchResultModel>> byKind = searched.get(searchId);
        ArrayList<SearchResultModel> list = byKind == null ? null : byKind.get(kind);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Forgets what the search found (the screen that started it closes). */
    public void clearSearchedData(long searchId, String searchType) {
        // Every kind stored under the id is dropped at once, and searchType does not narrow what
        // is removed.
        searched.remove(searchId);
    }

    /**
     * Replaces any earlier list of the same kind under the id. It returns the list it was given,
     * so callers can pass the result straight to addAll.
     */
    private ArrayList<SearchResultModel> keep(long searchId, String kind, ArrayList<SearchResultModel> list) {
        searched.computeIfAbsent(searchId, k -> new ConcurrentHashMap<>()).put(kind, list);
        return list;
    }

    /**
     * The key must already be lower-cased, because only text is lowered here. For example, "Alice"
     * hits "ali" but not "Ali", and null text never hits.
     */
    private static boolean hit(String text, String key) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(key);
    }

    // ---- local ----

    /**
     * Searches what the search type covers ("global_search" all, "u_g_search" users and groups,
     * "msg_search" messages, or one kind); message searches keep to targetJid when it is given.
     */
    public Observable<ArrayList<SearchResultModel>> searchDataBySearchType(String keyword, long searchId,
                                                                            String searchType, String targetJid) {
        return Observable.fromCallable(() -> {
            ArrayList<SearchResultModel> all = new ArrayList<>();
            // An empty or null keyword returns before anything is stored, so getSearchedData then
            // gives empty lists for this id.
            if (TextUtils.isEmpty(keyword)) {
                return all;
            }
            // The lowered key is used for contacts, groups, channels and bots. Messages get the
            // keyword as typed, since SQLite's LIKE already ignores ASCII case.
            String key = keyword.toLowerCase(Locale.getDefault());
            boolean global = "global_search".equals(searchType);
            // Global implies both groupings. For example, "u_g_search" searches friends and groups
            // only, and "msg_search" searches only the four message kinds.
            boolean userGroup = global || "u_g_search".equals(searchType);
            boolean msg = global || "msg_search".equals(searchType);
            if (userGroup || "user_search".equals(searchType)) {
                all.addAll(keep(searchId, "user_search", searchUsers(key)));
            }
            if (userGroup || "group_search".equals(searchType)) {
                all.addAll(keep(searchId, "group_search", searchGroups(key)));
            }
            if (global || "l_c_search".equals(searchType)) {
                all.addAll(keep(searchId, "l_c_search", searchChannels(key, 19, false)));
            }
            if (global || "l_b_search".equals(searchType)) {
                all.addAll(keep(searchId, "l_b_search", searchBots(key, 23, false)));
            }
            // Each pair is the kind name the rows are stored under, followed by the chatType value
            // the message query filters on.
            String[][] kinds = {{"single_msg_search", "single"}, {"group_msg_search", "group"},
                    {"ch-m-s", "channel"}, {"b-m-s", "bot"}};
            for (String[] kind : kinds) {
                // Outside the msg groupings, only the pair whose kind equals searchType runs. For
                // example, "ch-m-s" searches channel messages alone.
                if (msg || kind[0].equals(searchType)) {
                    all.addAll(keep(searchId, kind[0], searchMessages(keyword, kind[1], targetJid)));
                }
            }
            if (global || "calllog_search".equals(searchType)) {
                // The call log kind is stored as an empty list and adds nothing to the combined
                // result.
                keep(searchId, "calllog_search", new ArrayList<>());
            }
            return all;
        });
    }

    private ArrayList<SearchResultModel> searchUsers(String key) {
        ArrayList<SearchResultModel> list = new ArrayList<>();
        // Only friends are searched here. Strangers appear only through the server searches.
        for (User u : UserManager.getInstance().getFriendList()) {
            USearchResultModel m = new USearchResultModel(1, u, 1, u.getDisplayName());
            putHits(m, u, key);
            // A friend becomes a row when any of its nickname, id or phone holds the key, or when
            // its display name does. So a match on the phone alone still yields a row, listing
            // just the phone.
            if (m.getmContentArray().size() > 0 || hit(u.getDisplayName(), key)) {
                list.add(m);
            }
        }
        return list;
    }

    private ArrayList<SearchResultModel> searchGroups(String key) {
        ArrayList<SearchResultModel> list = new ArrayList<>();
        for (Group g : GroupManager.getInstance().getGroups().values()) {
            GSearchResultModel m = new GSearchResultModel(3, g.getSimpleName(), 1, g.getNickName());
            // Groups match on akeyId or nickname. The simple name, which names the row, is not
            // searched.
            if (hit(g.getAkeyId(), key)) {
                m.getmContentArray().put(4353, g.getAkeyId());
            }
            if (m.getmContentArray().size() > 0 || hit(g.getNickName(), key)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Followed channels matching the key, as local (type 19) or server (type 20) rows. */
    private ArrayList<SearchResultModel> searchChannels(String key, int type, boolean server) {
        ArrayList<SearchResultModel> list = new ArrayList<>();
        // blockingFirst holds the calling thread until the channel list emits. The server flavour
        // reads this same followed list, and only the row type and class differ.
        for (AKChannel c : ChannelManager.getSingleton().getSortedChannelListByNickname().blockingFirst()) {
            // A channel is skipped unless its nick, id or description holds the key. The id and
            // description are then listed only when they hit.
            if (!hit(c.nick, key) && !hit(c.channelID, key) && !hit(c.description, key)) {
                continue;
            }
            SearchResultModel m = server ? new StgChannelSearchResultModel(type, c.name, 1, c.nick)
                    : new ChannelSearchResultModel(type, c.name, 1, c.nick);
            if (hit(c.channelID, key)) {
                m.getmContentArray().put(5377, c.channelID);
            }
            if (hit(c.description, key)) {
                m.getmContentArray().put(5379, c.description);
            }
            list.add(m);
        }
        return list;
    }

    /** Followed bots matching the key, as local (type 23) or server (type 24) rows. */
    private ArrayList<SearchResultModel> searchBots(String key, int type, boolean server) {
        ArrayList<SearchResultModel> list = new ArrayList<>();
        for (AKBot b : BotManager.getSingleton().getFollowedBots()) {
            // Bots match on nick or id. Only an id hit is listed as content.
            if (!hit(b.nick, key) && !hit(b.botID, key)) {
                continue;
            }
            SearchResultModel m = server ? new StgBotSearchResultModel(type, b.name, 1, b.nick)
                    : new BotSearchResultModel(type, b.name, 1, b.nick);
            if (hit(b.botID, key)) {
                m.getmContentArray().put(5381, b.botID);
            }
            list.add(m);
        }
        return list;
    }

    /** Stored visible messages of the chat type (tips aside, which a search row cannot show) whose text holds the keyword, newest first. */
    private ArrayList<SearchResultModel> searchMessages(String keyword, String chatType, String targetJid) {
        MessageManager mm = MessageManager.getInstance();
        // The with clause is appended only when targetJid is given. The args below must follow the
        // same rule: 4 values without it, 5 with it.
        String sql = "SELECT * FROM im_msg_his WHERE chatType=? AND status!=? AND type!=? AND content LIKE ?"
                + (TextUtils.isEmpty(targetJid) ? "" : " AND with=?") + " ORDER BY timestamp DESC";
        String like = "%" + keyword + "%";
        String[] args = TextUtils.isEmpty(targetJid) ? new String[]{chatType, "hide", "tips", like}
                : new String[]{chatType, "hide", "tips", like, targetJid};
        ArrayList<SearchResultModel> list = new ArrayList<>();
        for (ChatMessage c : mm.queryForList(mm.getChatMessageRowMapper(), sql, args)) {
            // The row's name is the user part of the peer's jid. getMessageModelGroup and
            // filterMessageModel group and filter by that name, and each hit starts with a count
            // of 1.
            MSearchResultModel m = new MSearchResultModel(5, StringUtils.getUserNameByJid(c.getWith()), c.getUniqueId(), 1, displayNameOf(c));
            m.setmChatType(chatType);
            m.setmSrc(c.getFrom());
            m.setmDestroy(c.getDestroy());
            m.setmSecurity(c.getSecurity());
            m.setmMsgCount(1);
            m.getmContentArray().put(4609, c.getContent());
            list.add(m);
        }
        return list;
    }

    private static String displayNameOf(ChatMessage c) {
        if ("group".equals(c.getChatType())) {
            // The part before "@" looks up the group or user. When neither is known locally, the
            // raw jid is shown as the display name.
            Group g = GroupManager.getInstance().getGroupBySimpleName(c.getWith() == null ? null : c.getWith().split("@")[0]);
            return g == null ? c.getWith() : g.getNickName();
        }
        User u = UserManager.getInstance().getUserInfoByName(c.getWith() == null ? null : c.getWith().split("@")[0]);
        return u == null ? c.getWith() : u.getDisplayName();
    }

    /** One row a chat: its first hit, with the number of hits in it. */
    public ArrayList<SearchResultModel> getMessageModelGroup(ArrayList<SearchResultModel> messages) {
        // Insertion order keeps the chats in the order first seen. With newest-first input, each
        // chat shows its newest hit, and the chats are ordered by their newest hit. For example,
        // hits A, B, A give rows A with count 2, then B with count 1.
        LinkedHashMap<String, MSearchResultModel> byWith = new LinkedHashMap<>();
        HashMap<String, Integer> counts = new HashMap<>();
        for (SearchResultModel m : messages) {
            // Every model with the name is counted, although only MSearchResultModel entries can
            // become a chat's row.
            counts.merge(m.getName(), 1, Integer::sum);
            if (!byWith.containsKey(m.getName()) && m instanceof MSearchResultModel) {
                byWith.put(m.getName(), (MSearchResultModel) m);
            }
        }
        ArrayList<SearchResultModel> list = new ArrayList<>();
        for (Map.Entry<String, MSearchResultModel> e : byWith.entrySet()) {
            MSearchResultModel first = e.getValue();
            // A new row is built rather than reusing the first hit, so the per-hit models in the
            // stored list keep their count of 1.
            MSearchResultModel row = new MSearchResultModel(first.getType(), first.getName(), first.getUniqueId(),
                    counts.get(e.getKey()), first.getDisplayName());
            row.setmChatType(first.getmChatType());
            row.setmSrc(first.getmSrc());
            row.setmDestroy(first.getmDestroy());
            row.setmSecurity(first.getmSecurity());
            row.setmContentArray(first.getmContentArray());
            row.setmMsgCount(counts.get(e.getKey()));
            list.add(row);
        }
        return list;
    }

    /** The hits in the chat with the given peer or group. */
    public ArrayList<SearchResultModel> filterMessageModel(String with, ArrayList<SearchResultModel> messages) {
        ArrayList<SearchResultModel> list = new ArrayList<>();
        for (SearchResultModel m : messages) {
            // A null with matches nothing. The comparison is with the row name, which is the user
            // part of the jid, not the full jid.
            if (with != null && with.equals(m.getName())) {
                list.add(m);
            }
        }
        return list;
    }

    // ---- server ----

    public Observable<ArrayList<SearchResultModel>> searchPublicUserFromServerWithRx(String key, long searchId) {
        return Observable.fromCallable(() -> {
            // The IQ round trip blocks the callable. A reply of any other type leaves the list
            // empty, and that empty list still replaces what was stored for "stg_user_search".
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(
                    new PublicUserQueryIQ(key, 0, SERVER_PAGE, true, UserManager.getIQFromTo()));
            ArrayList<SearchResultModel> list = new ArrayList<>();
            if (reply instanceof PublicUserQueryIQ && ((PublicUserQueryIQ) reply).getPublicUsers() != null) {
                // The lowered key only picks which fields are listed. Every user in the reply
                // becomes a row, even one whose fields show no hit.
                String lower = key.toLowerCase(Locale.getDefault());
                for (User u : ((PublicUserQueryIQ) reply).getPublicUsers()) {
                    list.add(remoteUser(u, lower));
                }
            }
            return keep(searchId, "stg_user_search", list);
        });
    }

    /** A server's user as a row; like a friend's, it lists only the fields the key is found in (the row highlights it). */
    private static SearchResultModel remoteUser(User u, String key) {
        StgUSearchResultModel m = new StgUSearchResultModel(13, u.getName(), 1, u.getDisplayName());
        putHits(m, u, key);
        return m;
    }

    /** The user's fields that hold the key (nickname, id, phone), as the row's content. */
    private static void putHits(SearchResultModel m, User u, String key) {
        // Each matching field is stored under its own fixed key in the content array, and the row
        // reads the field from that key.
        if (hit(u.getNickName(), key)) {
            m.getmContentArray().put(4099, u.getNickName());
        }
        if (hit(u.getAkeyId(), key)) {
            m.getmContentArray().put(4098, u.getAkeyId());
        }
        if (hit(u.getPhone(), key)) {
            m.getmContentArray().put(4097, u.getPhone());
        }
    }

    public Observable<ArrayList<SearchResultModel>> searchPublicGroupFromServerWithRx(String key, long searchId) {
        return Observable.fromCallable(() -> {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(
                    new PublicGroupQueryIQ(key, 0, SERVER_PAGE, true));
            ArrayList<SearchResultModel> list = new ArrayList<>();
            if (reply instanceof PublicGroupQueryIQ && ((PublicGroupQueryIQ) reply).getmPublicGroups() != null) {
                for (Group g : ((PublicGroupQueryIQ) reply).getmPublicGroups()) {
                    // A group the user is in is a local group row (type 3), which opens its chat.
                    // Another group is a temporary one, named by its simple name as the row's preview and join read it.
                    SearchResultModel m = g.isMember() ? new GSearchResultModel(3, g.getSimpleName(), 1, g.getNickName())
                            : new StgGSearchResultModel(14, g.getSimpleName(), 1, g.getNickName());
                    // Every returned group is added to the temporary groups, whether or not the
                    // user is a member.
                    GroupManager.getInstance().addOneIntoTempGroup(g);
                    // Unlike the local group search, the id is listed whenever it is present,
                    // without checking it against the key.
                    if (!TextUtils.isEmpty(g.getAkeyId())) {
                        m.getmContentArray().put(4353, g.getAkeyId());
                    }
                    list.add(m);
                }
            }
            return keep(searchId, "stg_group_search", list);
        });
    }

    public Observable<ArrayList<SearchResultModel>> searchChannelFromServerWithRx(String key, long searchId) {
        // No request is sent here. The followed channels are filtered as in the local search, but
        // as type 20 Stg rows under their own kind.
        return Observable.fromCallable(() -> keep(searchId, "stg_channel_search",
                searchChannels(key.toLowerCase(Locale.getDefault()), 20, true)));
    }

    public Observable<ArrayList<SearchResultModel>> searchBotFromServerWithRx(String key, long searchId) {
        // As with channels, the followed bots are filtered locally, then stored as type 24 rows
        // under "stg_bot_search".
        return Observable.fromCallable(() -> keep(searchId, "stg_bot_search",
                searchBots(key.toLowerCase(Locale.getDefault()), 24, true)));
    }

    /** Users of the linked server (serverId) matching the key. */
    public Observable<ArrayList<SearchResultModel>> searchUserFromOtherServerWithRx(String serverId, long searchId, String key) {
        return Observable.fromCallable(() -> {
            ArrayList<SearchResultModel> list = new ArrayList<>();
            // A null map means the linked server gave no users, which leaves the list empty.
            HashMap<String, User> users = UserManager.getInstance().getStrangerFromOtherServer(key, serverId);
            if (users != null) {
                String lower = key.toLowerCase(Locale.getDefault());
                for (User u : users.values()) {
                    list.add(remoteUser(u, lower));
                }
            }
            // The rows are appended to whatever "stg_user_search" already holds, but only the new
            // rows are emitted. For example, 3 stored public users plus 2 found here leave 5
            // stored and emit 2.
            List<SearchResultModel> kept = getSearchedData(searchId, "stg_user_search");
            kept.addAll(list);
            keep(searchId, "stg_user_search", new ArrayList<>(kept));
            return list;
        });
    }
}
