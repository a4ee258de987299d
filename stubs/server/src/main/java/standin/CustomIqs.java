// Stand-in for the app's server: the app's own IQs (http://akey.im/protocol/xmpp/iq/<name>), protobuf payloads in Base64.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;

/**
 * Answers the app's IQs from the server's state. Messages are built by field name over the
 * schema's descriptors, so the answers follow src/main/proto/akeychat.proto as it stands.
 * An IQ without a handler gets null (the caller answers service-unavailable).
 */
public final class CustomIqs {
    private final State state;
    private final XmppServer xmpp;

    CustomIqs(State state, XmppServer xmpp) {
        this.state = state;
        this.xmpp = xmpp;
    }

    /** The child element of the result IQ, an "error" element (attr condition), or null. */
    public Xml handle(String user, String resource, Xml payload) throws Exception {
        String ns = payload.ns == null ? "" : payload.ns;
        String kind = ns.substring(ns.lastIndexOf('/') + 1);
        Message result;
        switch (kind) {
            case "allinfosync":
                result = allInfoSync(user, request("AllSyncRequest", payload));
                break;
            case "getfriends":
                result = getFriends(request("FriendsGetRequest", payload));
                break;
            case "mucroomquery":
                result = roomQuery(user, request("AddMucRoomSyncRequest", payload));
                break;
            case "userpublicinfo":
                result = setPublicInfo(user, request("UserPublicSetRequest", payload));
                break;
            case "addfriend":
                result = addFriend(user, request("AddFriendRequest", payload));
                break;
            case "usersearch":
                result = userSearch(request("UserSearchGetRequest", payload));
                break;
            case "get_user_status":
                result = userStatus(request("UserStatusResquest", payload));
                break;
            case "seaweedfschunksuploadtoken":
                result = uploadToken(request("GetSeaweedfsUploadTokenRequest", payload));
                break;
            case "onlinedesktopsessions":
                result = otherSessions(user, resource);
                break;
            case "allinfocheck":
                result = allInfoCheck(user, request("AllInfoCheckRequest", payload));
                break;
            case "keysbundlequery":
                // the stand-in keeps no end-to-end key bundles: the account's (empty) bundle
                result = withResult("E2EKeyBundleQueryResponse", ok());
                break;
            case "allbotsinfosync":
                // the stand-in has no bots: the client's list of followed bots is taken as it is
                result = withResult("AllBotsInfoSyncResponse", ok());
                break;
            case "getlicenseinfo":
                // the stand-in holds no licence for anyone: the query is always refused
                result = withResult("LicenseInfoResponse", fail(403, "no licence on this server"));
                break;
            case "currentrustdevicetype":
                result = trustedDevice(user, resource);
                break;
            case "getotherserverstatus":
                // no other servers are bound to this one
                result = withResult("OtherServersStatusResponse", ok());
                break;
            case "getchatsession":
                return chatSession(user, payload);
            case "mucroom":
            case "mucroom#quit":
            case "mucroom#invitemember":
                return groupChange(user, kind, payload);
            case "assurance":
            case "xiaomipush":
                return register(user, resource, kind, payload);
            default:
                return null;
        }
        return answer(payload, result);
    }

    private static Xml answer(Xml payload, Message result) {
        Xml answer = new Xml(payload.name, payload.ns);
        answer.add("result", Base64.getEncoder().encodeToString(result.toByteArray()));
        return answer;
    }

    /** An error answer with the JSON text the client reads (ErrorTextParser: return_code, description). */
    private static Xml errorText(String condition, int code, String description) {
        Xml e = new Xml("error", null).attr("condition", condition);
        e.text = "{\"return_code\":" + code + ",\"description\":" + HttpApi.q(description) + "}";
        return e;
    }

    private Message allInfoSync(String user, DynamicMessage req) {
        State.Account me = state.accounts.get(user);
        DynamicMessage.Builder resp = builder("AllSyncResponse");
        if (has(req, "myPublicSync")) set(resp, "userPublicSyncResponse", publicInfo(me));
        if (has(req, "myPrivateSync")) set(resp, "userPrivateSyncResponse", privateInfo(me));
        if (has(req, "akeyXiaomiSync")) set(resp, "akeyXiaomiSyncResponse", builder("AkeyXiaomiSyncResponse").build());
        if (has(req, "friendsSyncRequest")) set(resp, "friendsSyncResponse", friendsInfo(user));
        if (has(req, "mucroomsSyncRequest")) set(resp, "mucRoomSyncResponse", roomsInfo(user));
        if (has(req, "rolesSyncRequest")) {
            DynamicMessage.Builder r = builder("RolesSyncResponse");
            set(r, "versioncode", state.rolesVersion);
            set(resp, "rolesSyncResponse", r.build());
        }
        if (has(req, "serversSyncRequest")) set(resp, "serversSyncResponseV2", builder("ServersSyncResponseV2").build());
        if (has(req, "channelsSync")) {
            DynamicMessage.Builder c = builder("ChannelsSyncResponse");
            set(c, "versioncode", state.channelsVersion);
            set(resp, "channelsSyncResponse", c.build());
        }
        if (has(req, "globalParamsSync")) {
            DynamicMessage.Builder g = builder("GlobalParamsSyncResponse");
            set(g, "supportPlainMode", Boolean.parseBoolean(state.settings.getProperty("plain.mode", "true")));
            set(resp, "globalParamsSyncResponse", g.build());
        }
        if (has(req, "favouriteImagesSyncRequest")) {
            DynamicMessage.Builder f = builder("FavouriteImagesSyncResponse");
            set(f, "versioncode", state.favouritesVersion);
            set(resp, "favouriteImagesSyncResponse", f.build());
        }
        return resp.build();
    }

    /**
     * The digest of each asked section: lower-case hex MD5 of the Base64 of the section as
     * allinfosync would send it (the client compares it with the same digest of its own copy).
     */
    private Message allInfoCheck(String user, DynamicMessage req) {
        State.Account me = state.accounts.get(user);
        DynamicMessage.Builder resp = builder("AllInfoCheckResponse");
        if (bool(req, "publicInfo")) set(resp, "publicInfoMessageMd5", digest(publicInfo(me)));
        if (bool(req, "privateInfo")) set(resp, "privateInfoMessageMd5", digest(privateInfo(me)));
        if (bool(req, "akeyXiaomiInfo")) set(resp, "akeyXiaomiInfoMessageMd5", digest(builder("AkeyXiaomiSyncResponse").build()));
        if (bool(req, "friends")) set(resp, "friendsMessageMd5", digest(friendsInfo(user)));
        if (bool(req, "mucrooms")) set(resp, "mucroomsMessageMd5", digest(roomsInfo(user)));
        return resp.build();
    }

    private static String digest(Message m) {
        return State.md5Hex(Base64.getEncoder().encodeToString(m.toByteArray()));
    }

    /** The first device that logged in to the account is its trusted one; others are told so. */
    private Message trustedDevice(String user, String resource) {
        State.Account me = state.accounts.get(user);
        String trusted = me.trustedResource;
        return withResult("CurrentTrustDeviceTypeResponse", resource.equals(trusted) ? ok() : fail(1, "not the trusted device of " + user));
    }

    /**
     * One session of the user by its id, which the client derives from its own name and the
     * peer's JID (name-based UUID of "user|peer"); an id of no known conversation is not found.
     */
    private Xml chatSession(String user, Xml payload) throws Exception {
        String id = string(request("ChatSessionRequest", payload), "sessionId");
        State.Account me = state.accounts.get(user);
        for (String peer : me.peers) {
            if (UUID.nameUUIDFromBytes((user + "|" + peer).getBytes(StandardCharsets.UTF_8)).toString().equals(id)) {
                DynamicMessage.Builder resp = builder("ChatSessionResponse");
                set(resp, "chatSession", builder("ChatSession").build());
                return answer(payload, resp.build());
            }
        }
        return errorText("item-not-found", 404, "no such session: " + id);
    }

    /** Reliable delivery ("assurance") and push ("xiaomipush") registrations of a device: JSON with an operation. */
    private Xml register(String user, String resource, String kind, Xml payload) {
        String req = payload.childText("req");
        if (req == null || req.isBlank()) return errorText("bad-request", 400, "registration without req");
        JsonObject json = JsonParser.parseString(req).getAsJsonObject();
        String operation = json.has("operation") ? json.get("operation").getAsString() : "";
        Map<String, String> mine = state.accounts.get(user).registrations.computeIfAbsent(resource, k -> new ConcurrentHashMap<>());
        if ("remove".equals(operation)) mine.remove(kind); else mine.put(kind, operation);
        Log.log(kind + " " + operation + " for " + user + "/" + resource);
        return new Xml(payload.name, payload.ns);
    }

    /**
     * Creating a group, leaving it and inviting members: JSON in req; the answer carries the
     * group's and the group list's version codes and "success", or the reason it failed.
     */
    private Xml groupChange(String user, String kind, Xml payload) {
        JsonObject req = JsonParser.parseString(payload.childText("req") == null ? "{}" : payload.childText("req")).getAsJsonObject();
        String name = req.has("name") ? req.get("name").getAsString() : "";
        if (name.contains("@")) name = name.substring(0, name.indexOf('@'));
        List<String> members = new ArrayList<>();
        if (req.has("members")) {
            for (JsonElement m : req.getAsJsonArray("members")) {
                String s = m.getAsString();
                members.add(s.contains("@") ? XmppServer.local(s) : s);
            }
        }
        State.Group g = state.groups.get(name);
        String result = "success";
        if (kind.equals("mucroom")) {
            g = state.createGroup(name, user, req.has("subject") ? req.get("subject").getAsString() : name, members);
            if (g == null) result = "group exists: " + name;
        } else if (g == null || !g.members.contains(user)) {
            result = "group not found: " + name;
            g = null;
        } else if (kind.equals("mucroom#quit")) {
            g.members.remove(user);
            state.changed(g);
        } else {
            for (String m : members) if (state.accounts.containsKey(m)) g.members.add(m);
            state.changed(g);
        }
        Xml answer = new Xml(payload.name, payload.ns);
        if (g != null && !kind.equals("mucroom#quit")) answer.add("versioncode", String.valueOf(g.version));
        if (g != null) answer.add("mucroomlistversioncode", String.valueOf(state.groupsVersion));
        answer.add("result", result);
        return answer;
    }

    private Message getFriends(DynamicMessage req) {
        DynamicMessage.Builder resp = builder("FriendsGetResponse");
        for (Object name : list(req, "username")) {
            State.Account a = state.findAccount(String.valueOf(name));
            if (a != null) set(resp, "friends", publicInfo(a));
        }
        return resp.build();
    }

    private Message roomQuery(String user, DynamicMessage req) {
        DynamicMessage.Builder resp = builder("AddMucRoomSyncResponse");
        String missing = null;
        for (Object name : list(req, "roomNames")) {
            String room = XmppServer.local(String.valueOf(name)) != null ? XmppServer.local(String.valueOf(name)) : String.valueOf(name);
            State.Group g = state.groups.get(room);
            if (g == null || !g.members.contains(user)) missing = room; else set(resp, "addMucRooms", roomInfo(g));
        }
        set(resp, "result", missing == null ? ok() : fail(404, "group not found: " + missing));
        return resp.build();
    }

    private Message setPublicInfo(String user, DynamicMessage req) {
        State.Account me = state.accounts.get(user);
        String nickname = string(req, "nickname");
        if (nickname != null && !nickname.isEmpty()) me.nickname = nickname;
        for (FieldDescriptor f : req.getDescriptorForType().getFields()) {
            if (!f.isRepeated() && req.hasField(f) && f.getJavaType() != FieldDescriptor.JavaType.MESSAGE) {
                me.settings.put(f.getName(), String.valueOf(req.getField(f)));
            }
        }
        me.version++;
        DynamicMessage.Builder resp = builder("UserPublicSetResponse");
        set(resp, "versioncode", me.version);
        set(resp, "result", ok());
        return resp.build();
    }

    private Message addFriend(String user, DynamicMessage req) {
        String key = string(req, "username");
        if (key == null || key.isEmpty()) key = string(req, "phonenumber");
        State.Account other = state.findAccount(key);
        DynamicMessage.Builder resp = builder("AddFriendResponse");
        if (other == null) {
            set(resp, "result", fail(404, "user not found: " + key));
        } else {
            state.befriend(user, other.name);
            set(resp, "result", ok());
        }
        return resp.build();
    }

    private Message userSearch(DynamicMessage req) {
        String filter = string(req, "filter");
        DynamicMessage.Builder resp = builder("UserSearchGetResponse");
        if (filter == null || filter.isEmpty()) {
            set(resp, "result", fail(400, "empty search"));
            return resp.build();
        }
        for (State.Account a : state.accounts.values()) {
            if (a.name.contains(filter) || a.phone.contains(filter) || a.nickname.contains(filter)) {
                DynamicMessage.Builder u = builder("StrangerInfo");
                set(u, "jID", a.name + "@" + state.domain);
                set(u, "name", a.name);
                set(u, "username", a.name);
                set(u, "nickname", a.nickname);
                set(u, "akeyid", a.name);
                set(resp, "users", u.build());
            }
        }
        set(resp, "result", ok());
        return resp.build();
    }

    private Message userStatus(DynamicMessage req) {
        State.Account a = state.findAccount(string(req, "username"));
        DynamicMessage.Builder resp = builder("UserStatusResponse");
        if (a == null) {
            set(resp, "result", fail(404, "user not found"));
        } else {
            set(resp, "result", ok());
            set(resp, "status", xmpp.isOnline(a.name) ? "online" : "offline");
        }
        return resp.build();
    }

    /** A file id to upload to (/files/<fid>) and download from (/app/seaweedfsdownload?fid=). */
    private Message uploadToken(DynamicMessage req) {
        long size = Long.parseLong(string(req, "size"));
        long max = Long.parseLong(state.settings.getProperty("upload.max.bytes", "104857600"));
        DynamicMessage.Builder resp = builder("GetSeaweedfsUploadTokenResponse");
        if (size <= 0 || size > max) {
            set(resp, "result", fail(413, "file size " + size + " not in 1.." + max));
        } else {
            set(resp, "fid", Long.toHexString(System.nanoTime()) + "," + Long.toHexString(Double.doubleToLongBits(Math.random())));
            set(resp, "result", ok());
        }
        return resp.build();
    }

    /** The user's other online resources (desktop and other devices). */
    private Message otherSessions(String user, String resource) {
        DynamicMessage.Builder resp = builder("DesktopSessionGetResponse");
        set(resp, "result", ok());
        Map<String, XmppServer.Session> mine = xmpp.online.getOrDefault(user, Map.of());
        for (String r : mine.keySet()) if (!r.equals(resource)) set(resp, "desktopsessions", r);
        return resp.build();
    }

    // ---- state to messages ----

    /** The account's public info: its name and nickname, and every public field it set (userpublicinfo). */
    private Message publicInfo(State.Account a) {
        DynamicMessage.Builder b = builder("UserPublicSyncResponse");
        for (Map.Entry<String, String> e : a.settings.entrySet()) set(b, e.getKey(), e.getValue());
        set(b, "username", a.name);
        set(b, "serverId", state.settings.getProperty("server.id", "standin"));
        set(b, "versioncode", a.version);
        set(b, "nickname", a.nickname);
        if (!a.settings.containsKey("akeyid")) set(b, "akeyid", a.name);
        if (!a.settings.containsKey("sex")) set(b, "sex", "Male"); // an account's sex until it sets one, as at sign-up
        set(b, "phonenumber", a.phone);
        return b.build();
    }

    private Message privateInfo(State.Account a) {
        DynamicMessage.Builder p = builder("UserPrivateSyncResponse");
        set(p, "username", a.name);
        set(p, "versioncode", a.version);
        return p.build();
    }

    /** The user's friends, sorted by name (as the client sorts its copy for the digest). */
    private Message friendsInfo(String user) {
        DynamicMessage.Builder f = builder("FriendsSyncResponse");
        List<String> names = new ArrayList<>(state.friendsOf(user));
        Collections.sort(names);
        for (String name : names) {
            State.Account a = state.accounts.get(name);
            if (a != null) set(f, "addFriends", publicInfo(a));
        }
        set(f, "versioncode", state.friendsVersion);
        set(f, "friendSize", names.size());
        return f.build();
    }

    private Message roomsInfo(String user) {
        DynamicMessage.Builder m = builder("MucRoomSyncResponse");
        List<State.Group> mine = state.groupsOf(user);
        mine.sort(Comparator.comparing(g -> g.name));
        for (State.Group g : mine) set(m, "addMucRooms", roomInfo(g));
        set(m, "versioncode", state.groupsVersion);
        set(m, "mucSize", mine.size());
        return m.build();
    }

    private Message withResult(String typeName, Message result) {
        DynamicMessage.Builder b = builder(typeName);
        set(b, "result", result);
        return b.build();
    }

    private Message roomInfo(State.Group g) {
        DynamicMessage.Builder b = builder("MucRoomInfo");
        set(b, "mucroommname", g.name);
        set(b, "versioncode", g.version);
        set(b, "subject", g.nickname);
        set(b, "owner", g.owner);
        set(b, "memberCount", g.members.size());
        for (String m : g.members) {
            DynamicMessage.Builder mi = builder("MucMemberInfo");
            set(mi, "username", m);
            State.Account a = state.accounts.get(m);
            set(mi, "nickname", a == null ? m : a.nickname);
            set(b, "memberinfolist", mi.build());
        }
        return b.build();
    }

    private Message ok() {
        return fail(0, "");
    }

    private Message fail(int code, String description) {
        DynamicMessage.Builder b = builder("OpBaseResult");
        set(b, "returnCode", code);
        set(b, "description", description);
        return b.build();
    }

    // ---- messages by field name ----

    private static Descriptor type(String name) {
        Descriptor d = Akeychat.getDescriptor().findMessageTypeByName(name);
        if (d == null) throw new IllegalStateException("schema has no message " + name);
        return d;
    }

    static DynamicMessage.Builder builder(String typeName) {
        return DynamicMessage.newBuilder(type(typeName));
    }

    private static DynamicMessage request(String typeName, Xml payload) throws Exception {
        String req = payload.childText("req");
        byte[] data = req == null ? new byte[0] : Base64.getMimeDecoder().decode(req.trim());
        return DynamicMessage.parseFrom(type(typeName), data);
    }

    private static boolean has(DynamicMessage m, String field) {
        FieldDescriptor f = m.getDescriptorForType().findFieldByName(field);
        return f != null && m.hasField(f);
    }

    private static boolean bool(DynamicMessage m, String field) {
        FieldDescriptor f = m.getDescriptorForType().findFieldByName(field);
        return f != null && !f.isRepeated() && Boolean.TRUE.equals(m.getField(f));
    }

    private static String string(DynamicMessage m, String field) {
        FieldDescriptor f = m.getDescriptorForType().findFieldByName(field);
        return f == null || f.isRepeated() ? null : String.valueOf(m.getField(f));
    }

    private static List<?> list(DynamicMessage m, String field) {
        FieldDescriptor f = m.getDescriptorForType().findFieldByName(field);
        return f == null || !f.isRepeated() ? List.of() : (List<?>) m.getField(f);
    }

    /** Sets a field that the schema has, converting the value to the field's type. */
    static void set(DynamicMessage.Builder b, String field, Object value) {
        FieldDescriptor f = b.getDescriptorForType().findFieldByName(field);
        if (f == null || value == null) return;
        Object v = convert(f, value);
        if (v != null) {
            if (f.isRepeated()) b.addRepeatedField(f, v); else b.setField(f, v);
        }
    }

    private static Object convert(FieldDescriptor f, Object v) {
        try {
            return convertOrThrow(f, v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object convertOrThrow(FieldDescriptor f, Object v) {
        String s = String.valueOf(v);
        switch (f.getJavaType()) {
            case STRING: return s;
            case LONG: return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(s);
            case INT: return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(s);
            case BOOLEAN: return v instanceof Boolean ? v : Boolean.parseBoolean(s);
            case FLOAT: return v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(s);
            case DOUBLE: return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(s);
            case ENUM: return f.getEnumType().findValueByName(s);
            case MESSAGE: return v instanceof Message && ((Message) v).getDescriptorForType() == f.getMessageType() ? v : null;
            default: return null;
        }
    }
}
