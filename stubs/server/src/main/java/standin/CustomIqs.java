// Stand-in for the app's server: the app's own IQs (http://akey.im/protocol/xmpp/iq/<name>), protobuf payloads in Base64.
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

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
            case "mucroom":
            case "mucroom#quit":
            case "mucroom#invitemember":
                return groupChange(user, kind, payload);
            case "assurance":
                return new Xml(payload.name, payload.ns);
            default:
                return null;
        }
        Xml answer = new Xml(payload.name, payload.ns);
        answer.add("result", Base64.getEncoder().encodeToString(result.toByteArray()));
        return answer;
    }

    private Message allInfoSync(String user, DynamicMessage req) {
        State.Account me = state.accounts.get(user);
        DynamicMessage.Builder resp = builder("AllSyncResponse");
        if (has(req, "myPublicSync")) set(resp, "userPublicSyncResponse", publicInfo(me));
        if (has(req, "myPrivateSync")) {
            DynamicMessage.Builder p = builder("UserPrivateSyncResponse");
            set(p, "username", me.name);
            set(p, "versioncode", me.version);
            set(resp, "userPrivateSyncResponse", p.build());
        }
        if (has(req, "akeyXiaomiSync")) set(resp, "akeyXiaomiSyncResponse", builder("AkeyXiaomiSyncResponse").build());
        if (has(req, "friendsSyncRequest")) {
            DynamicMessage.Builder f = builder("FriendsSyncResponse");
            for (String name : state.friendsOf(user)) set(f, "addFriends", publicInfo(state.accounts.get(name)));
            set(f, "versioncode", state.friendsVersion);
            set(f, "friendSize", state.friendsOf(user).size());
            set(resp, "friendsSyncResponse", f.build());
        }
        if (has(req, "mucroomsSyncRequest")) {
            DynamicMessage.Builder m = builder("MucRoomSyncResponse");
            List<State.Group> mine = state.groupsOf(user);
            for (State.Group g : mine) set(m, "addMucRooms", roomInfo(g));
            set(m, "versioncode", state.groupsVersion);
            set(m, "mucSize", mine.size());
            set(resp, "mucRoomSyncResponse", m.build());
        }
        if (has(req, "rolesSyncRequest")) set(resp, "rolesSyncResponse", builder("RolesSyncResponse").build());
        if (has(req, "serversSyncRequest")) set(resp, "serversSyncResponseV2", builder("ServersSyncResponseV2").build());
        return resp.build();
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

    private Message publicInfo(State.Account a) {
        DynamicMessage.Builder b = builder("UserPublicSyncResponse");
        set(b, "username", a.name);
        set(b, "serverId", state.settings.getProperty("server.id", "standin"));
        set(b, "versioncode", a.version);
        set(b, "nickname", a.nickname);
        set(b, "akeyid", a.name);
        set(b, "phonenumber", a.phone);
        for (String key : List.of("remark", "region", "photoThumbUrl", "photoOriginalUrl")) {
            if (a.settings.containsKey(key)) set(b, key, a.settings.get(key));
        }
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
        String s = String.valueOf(v);
        switch (f.getJavaType()) {
            case STRING: return s;
            case LONG: return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(s);
            case INT: return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(s);
            case BOOLEAN: return v instanceof Boolean ? v : Boolean.parseBoolean(s);
            case MESSAGE: return v instanceof Message && ((Message) v).getDescriptorForType() == f.getMessageType() ? v : null;
            default: return null;
        }
    }
}
