// Stand-in for the app's server: the accounts, friends, groups, stored messages and settings it keeps.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** All server state, in memory; every reply is computed from it. */
public final class State {
    public static final class Account {
        public final String name;
        public String password;
        public String nickname;
        public String phone;
        /** The public info's version (UserPublicSyncResponse); the private info has its own (privateVersion). */
        public long version = 1;
        /** The private info's version (UserPrivateSyncResponse, the app's my_private_info). */
        public long privateVersion = 1;
        public final Map<String, String> settings = new ConcurrentHashMap<>();
        /** The resource of the first device that logged in: the account's trusted (master) device. */
        public volatile String trustedResource;
        /** resource -> what it registered (reliable delivery, push): "assurance" / "xiaomipush" -> operation. */
        public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
        /** Bare JIDs of the peers this account exchanged one-to-one messages with. */
        public final Set<String> peers = ConcurrentHashMap.newKeySet();
        /** Private properties (userpropertiesset, user#setsearchswitch): key as sent -> value ("on"/"off", a number). */
        public final Map<String, String> privateProps = new ConcurrentHashMap<>();
        /** The account's remarks of its contacts and special-attention lists of its groups (userexproperties): name -> value. */
        public final Map<String, String> aliases = new ConcurrentHashMap<>();
        public final Map<String, String> focusLists = new ConcurrentHashMap<>();
        /** The account's push switches (pushstatus) by the contact's JID or group's name as sent: true = its push closed. */
        public final Map<String, Boolean> pushClosed = new ConcurrentHashMap<>();
        /** The devices that logged in: resource -> what its login said. */
        public final Map<String, Device> devices = new ConcurrentHashMap<>();
        /** The token of the last password check (checkpassword), which a phone change must carry. */
        public volatile String opToken;
        /** The key (Base64, AES) that the contents of the account's complaints are sent under. */
        public final String complaintKey = java.util.Base64.getEncoder().encodeToString(new java.security.SecureRandom().generateSeed(16));
        /** When the account's cancellation was applied for (ms; 0: none pending), and its reason. */
        public volatile long cancelApplied;
        public volatile String cancelReason = "";
        /** The account's cloud folders (miyundirectory*): id -> name. */
        public final Map<Long, String> directories = new ConcurrentHashMap<>();
        /** The sequence numbers of the messages the account sent or got (stamped by the server). */
        public final Set<Long> messageSeqs = ConcurrentHashMap.newKeySet();
        /** The messages kept in the account's cloud folders (miyunmessageset): sequence number -> folder id. */
        public final Map<Long, Long> folderOf = new ConcurrentHashMap<>();
        /** The account's complaints, newest last. */
        public final List<Complaint> complaints = new CopyOnWriteArrayList<>();
        /** The account's identity key pair (keysbundlequery): 32 random bytes of private key, made once. */
        public final byte[] identityPrivateKey = new byte[32];
        /** The account's favourite images (favouriteimages#add), oldest first: id, saved at (ms), source key, version added in. */
        public final List<String[]> favourites = new CopyOnWriteArrayList<>();
        public volatile long favouritesVersion = 1;

        Account(String name, String password, String nickname, String phone) {
            this.name = name;
            this.password = password;
            this.nickname = nickname;
            this.phone = phone;
            new java.security.SecureRandom().nextBytes(identityPrivateKey);
        }

        /** What the client sends as its password: the MD5 (lower-case hex) of the typed one. */
        public String md5Password() {
            return md5Hex(password);
        }
    }

    /** A device of an account, as its login named it. */
    public static final class Device {
        public final String resource;
        public String name = "";
        public String appVersion = "";
        public String ip = "127.0.0.1";
        public long loginTime;
        /** false once the account took its authorisation back (cancelauthdevice). */
        public boolean authorised = true;

        Device(String resource) {
            this.resource = resource;
        }
    }

    /** A complaint filed through /app/complain. */
    public static final class Complaint {
        public String id;
        public String key;
        public String type;
        public String content;
        public long time;
        public final List<String> images = new ArrayList<>();
    }

    /** A vote in a group (mucvote#create); its ballots by voter. */
    public static final class Vote {
        public long id;
        public String creator;
        public String subject;
        public final List<String> options = new ArrayList<>();
        public int maxChoices = 1;
        public boolean closed;
        public final Map<String, List<Integer>> ballots = new ConcurrentHashMap<>();
    }

    /** A workflow (approval) started through /app/workflow/create, with its steps. */
    public static final class Workflow {
        public String id;
        public String defineId;
        public String author;
        /** processing, accepted, rejected or canceled. */
        public volatile String status = "processing";
        public volatile long updateTime;
        /** sequence / serial: the approvers in turn; parallel: any of them, all must accept. */
        public String approveType;
        /** The form as sent (field id -> value). */
        public com.google.gson.JsonObject data;
        public final List<String> approvers = new ArrayList<>();
        public final List<String> cc = new ArrayList<>();
        /** The approvers that have not accepted yet. */
        public final List<String> pending = new CopyOnWriteArrayList<>();
        /** The steps: operator, nextoperator, operate, operatetime (ms), reason, signatureImgKey. */
        public final List<Map<String, String>> opRecord = new CopyOnWriteArrayList<>();
    }

    public static final class Group {
        public final String name;
        public String nickname;
        public String owner;
        public final Set<String> members = ConcurrentHashMap.newKeySet();
        /** nick -> full JID of the occupants that joined the room. */
        public final Map<String, String> occupants = new ConcurrentHashMap<>();
        /** The room's properties set through mucroom#updatenew, by their field name in MucRoomInfo. */
        public final Map<String, Object> props = new ConcurrentHashMap<>();
        /** The group's reviews (MucReviewInfo) by id. */
        public final Map<Long, com.google.protobuf.Message> reviews = new ConcurrentHashMap<>();
        /** The answers to each review (mucreview#review): review id -> reviewer -> UserMucReviewResult. */
        public final Map<Long, Map<String, com.google.protobuf.Message>> reviewAnswers = new ConcurrentHashMap<>();
        /** The group's votes by id. */
        public final Map<Long, Vote> votes = new ConcurrentHashMap<>();
        /** Who checked in (mucsignin#set) on which days: member -> the days. */
        public final Map<String, java.util.SortedSet<java.time.LocalDate>> checkIns = new ConcurrentHashMap<>();
        /** Requests to join (mucroom#subscribe) waiting for the owner's answer: requester -> note. */
        public final Map<String, String> joinRequests = new ConcurrentHashMap<>();
        /** The group's messages marked for attention (attentionmessagemanagement), by sequence number. */
        public final Set<Long> attention = ConcurrentHashMap.newKeySet();
        /** Who sent each group message, by its id (the stanza's, the app's unique id). */
        public final Map<String, String> senders = new ConcurrentHashMap<>();
        /** Who read each group message (the app's read_receipts), by its id: reader -> when (ms). */
        public final Map<String, Map<String, Long>> readers = new ConcurrentHashMap<>();
        /** The members' own nicknames in the group (mucroom#nickname). */
        public final Map<String, String> nicknames = new ConcurrentHashMap<>();
        public long version = 1;

        Group(String name, String owner) {
            this.name = name;
            this.nickname = name;
            this.owner = owner;
        }
    }

    public final Properties settings;
    public final String domain;
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> friends = new ConcurrentHashMap<>();
    public final Map<String, Group> groups = new ConcurrentHashMap<>();
    /** Messages for users that were offline, in arrival order. */
    public final Map<String, List<String>> offline = new ConcurrentHashMap<>();
    /** The last sequence number stamped on a routed message (one series for the whole server, which goes on past a
     *  restart as a server's does: it starts from the start time, so a client's stored numbers are not given again). */
    public final java.util.concurrent.atomic.AtomicLong lastSeq = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());
    /** The text (body) of each stamped message, by its sequence number. */
    public final Map<Long, String> messageBodies = new ConcurrentHashMap<>();
    /** Files uploaded over HTTP: key -> bytes. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** File key -> the account that uploaded it (its storage use). */
    public final Map<String, String> fileOwners = new ConcurrentHashMap<>();
    /** Keys of the files given out for the app's logs (freeseaweedfschunksuploadtoken of type LogRecord). */
    public final Set<String> logFiles = ConcurrentHashMap.newKeySet();
    /** Form-upload tokens (freeqiniuuploadtoken) -> the account they were given to. */
    public final Map<String, String> uploadTokens = new ConcurrentHashMap<>();
    /** Access tokens given at sign-in (the X-Access-Token of the app's HTTP calls) -> the account. */
    public final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** The workflows started, oldest first. */
    public final List<Workflow> workflows = new CopyOnWriteArrayList<>();
    /** Friend requests (a subscribe to one who is not a friend) waiting for an answer: "<requester> <asked>". */
    public final Set<String> friendRequests = ConcurrentHashMap.newKeySet();
    public long friendsVersion = 1;
    /** Raised by every change of a group or its members. */
    public long groupsVersion = 1;
    /** The server keeps no channels or roles: their lists stay at their first version. */
    public final long channelsVersion = 1;
    public final long rolesVersion = 1;

    public State(Properties settings) {
        this.settings = settings;
        this.domain = settings.getProperty("domain", "standin.local");
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("account.")) {
                String[] f = (settings.getProperty(key) + ",,,").split(",", -1);
                addAccount(key.substring(8), f[0], f[1], f[2]);
            }
        }
        for (String pair : settings.getProperty("friends", "").split("[,\\s]+")) {
            String[] ab = pair.split(":");
            if (ab.length == 2) befriend(ab[0], ab[1]);
        }
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("group.")) {
                String[] members = settings.getProperty(key).split(",");
                Group g = new Group(key.substring(6), members[0].trim());
                for (String m : members) g.members.add(m.trim());
                groups.put(g.name, g);
            }
        }
    }

    public synchronized Account addAccount(String name, String password, String nickname, String phone) {
        Account a = new Account(name, password, nickname == null || nickname.isEmpty() ? name : nickname, phone == null ? "" : phone);
        accounts.put(name, a);
        friends.putIfAbsent(name, ConcurrentHashMap.newKeySet());
        for (String folder : settings.getProperty("miyun.directories", "").split(",")) {
            if (!folder.isBlank()) a.directories.put((long) a.directories.size(), folder.trim());
        }
        return a;
    }

    /** The account named by a login key: its name, its phone number or its JID. */
    public Account findAccount(String key) {
        if (key == null || key.isEmpty()) return null;
        if (accessTokens.containsKey(key)) return accounts.get(accessTokens.get(key));
        String k = key.contains("@") ? key.substring(0, key.indexOf('@')) : key;
        Account a = accounts.get(k);
        if (a != null) return a;
        for (Account x : accounts.values()) if (k.equals(x.phone)) return x;
        return null;
    }

    /** A new access token for a sign-in of the account. */
    public String newAccessToken(String name) {
        String token = Long.toHexString(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
        accessTokens.put(token, name);
        return token;
    }

    /** Names of the accounts that were cancelled (removed). */
    public final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    /** Removes the account: from its friends' lists and its groups; its name is kept as cancelled. */
    public synchronized void removeAccount(String name) {
        if (accounts.remove(name) == null) return;
        cancelled.add(name);
        for (String f : new ArrayList<>(friendsOf(name))) unfriend(name, f);
        friends.remove(name);
        for (Group g : groupsOf(name)) {
            g.members.remove(name);
            g.occupants.remove(name);
            changed(g);
        }
        offline.remove(name);
    }

    public synchronized void befriend(String a, String b) {
        friends.computeIfAbsent(a, k -> ConcurrentHashMap.newKeySet()).add(b);
        friends.computeIfAbsent(b, k -> ConcurrentHashMap.newKeySet()).add(a);
        friendsVersion++;
    }

    public synchronized void unfriend(String a, String b) {
        friends.getOrDefault(a, Set.of()).remove(b);
        friends.getOrDefault(b, Set.of()).remove(a);
        friendsVersion++;
    }

    /** A new group owned by owner with the given members; null when the name is taken. */
    public synchronized Group createGroup(String name, String owner, String subject, Iterable<String> members) {
        if (groups.containsKey(name)) return null;
        Group g = new Group(name, owner);
        if (subject != null && !subject.isEmpty()) g.nickname = subject;
        g.members.add(owner);
        for (String m : members) if (accounts.containsKey(m)) g.members.add(m);
        groups.put(name, g);
        groupsVersion++;
        return g;
    }

    public synchronized void changed(Group g) {
        g.version++;
        groupsVersion++;
    }

    public Set<String> friendsOf(String user) {
        return friends.getOrDefault(user, Set.of());
    }

    public List<Group> groupsOf(String user) {
        List<Group> out = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.contains(user)) out.add(g);
        return out;
    }

    public void storeOffline(String user, String stanza) {
        offline.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(stanza);
    }

    /** Drops the user's kept messages that the test picks (a deleted chat's or message's). */
    public void dropOffline(String user, java.util.function.Predicate<Xml> drop) {
        List<String> l = offline.get(user);
        if (l == null) return;
        l.removeIf(stanza -> {
            try {
                org.xmlpull.v1.XmlPullParser p = new org.xmlpull.mxp1.MXParser();
                p.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(new java.io.StringReader(stanza));
                p.nextTag();
                return drop.test(Xml.read(p));
            } catch (Exception e) {
                return false;
            }
        });
    }

    public List<String> takeOffline(String user) {
        List<String> l = offline.remove(user);
        return l == null ? List.of() : l;
    }

    public static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "k=v,k2="v 2"" pairs (as DIGEST-MD5 and the app's login response write them). */
    public static Map<String, String> parsePairs(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = 0;
        while (i < s.length()) {
            int eq = s.indexOf('=', i);
            if (eq < 0) break;
            String key = s.substring(i, eq).trim();
            int j = eq + 1;
            String value;
            if (j < s.length() && s.charAt(j) == '"') {
                int end = s.indexOf('"', j + 1);
                if (end < 0) end = s.length();
                value = s.substring(j + 1, end);
                j = end + 1;
                int comma = s.indexOf(',', j);
                j = comma < 0 ? s.length() : comma + 1;
            } else {
                int comma = s.indexOf(',', j);
                int end = comma < 0 ? s.length() : comma;
                value = s.substring(j, end);
                j = end + 1;
            }
            out.putIfAbsent(key, value);
            i = j;
        }
        return out;
    }
}
