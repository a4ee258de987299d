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
            case "userbasic":
                result = userBasic(user, request("UserBasicGetRequest", payload));
                break;
            case "get_user_status":
                result = userStatus(request("UserStatusResquest", payload));
                break;
            case "seaweedfschunksuploadtoken":
                result = uploadToken(user, request("GetSeaweedfsUploadTokenRequest", payload));
                break;
            case "onlinedesktopsessions":
                result = otherSessions(user, resource);
                break;
            case "device_status_list":
                result = desktopStatusList(user, resource);
                break;
            case "deletedesktopsession":
                result = deleteDesktopSession(user, resource, string(request("SessionID", payload), "sessionid"));
                break;
            case "session#delete":
                result = deleteSession(user, resource, string(request("ChatSessionDeleteRequest", payload), "sessionId"));
                break;
            case "singlechatmessage#delete":
                result = deleteMessages(user, request("ChatMessageDeleteRequest", payload));
                break;
            case "cancelsecurityphone":
                return cancelSecurityPhone(user, payload);
            case "allinfocheck":
                result = allInfoCheck(user, request("AllInfoCheckRequest", payload));
                break;
            case "keysbundlequery":
                result = keyBundle(state.accounts.get(user));
                break;
            case "favouriteimages#add":
                result = addFavourite(state.accounts.get(user), string(request("FavouriteImageAddRequest", payload), "sourcekey"));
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
            case "publicmuc":
                result = publicGroups(user, request("PublicMucGetRequest", payload));
                break;
            case "publicuserbatch":
                result = publicUserBatch(request("PublicUserBatchGetRequest", payload));
                break;
            case "publicuser":
                result = publicUsers(user, request("PublicUserGetRequest", payload));
                break;
            case "mucroom#joinall":
                return joinAll(user, resource, payload);
            case "mucroom#updatenew":
                result = updateRoom(user, request("MucRoomSetPropertiesRequest", payload));
                break;
            case "checkpassword":
                result = checkPassword(user, request("PasswordCheckRequest", payload));
                break;
            case "phonenumberchangerequest":
                result = phoneChangeRequest(user, request("PhoneNumberChangeReqRequest", payload));
                break;
            case "phonenumberchange":
                result = phoneChange(user, request("PhoneNumberChangeSubRequest", payload));
                break;
            case "userpropertiesset":
            case "userprop#setpushsoundswitch": // {"pushsoundswitch":"on"/"off"}, synced back as the private info's pushsoundswitch
                return setPrivateProperties(user, payload);
            case "userexpropertiesset":
                return setExProperties(user, payload);
            case "securityphone":
                return securityPhone(user, payload);
            case "user#setsearchswitch":
                return searchSwitch(user, payload);
            case "pushstatus":
                return pushStatus(user, payload);
            case "seaweedfscapacity":
                result = capacity(user);
                break;
            case "freeseaweedfschunksuploadtoken":
                result = uploadToken(user, request("GetFreeSeaweedfsUploadTokenRequest", payload));
                break;
            case "freeqiniuuploadtoken":
                result = qiniuToken(user, request("GetFreeQiniuUploadTokenRequest", payload));
                break;
            case "deviceauthlist":
                result = deviceList(user);
                break;
            case "offlinetrustdevice":
                result = offlineDevice(user, resource, string(request("OfflienTrustDeviceRequest", payload), "deviceId"), false);
                break;
            case "cancelauthdevice":
                result = offlineDevice(user, resource, string(request("CancelAuthDeviceRequest", payload), "deviceId"), true);
                break;
            case "mucvote#create":
            case "mucvote#vote":
            case "mucvote#list":
            case "mucvote#query":
            case "mucvote#optionresult":
            case "mucvote#close":
            case "mucvote#delete":
                result = vote(user, kind.substring(8), payload);
                break;
            case "mucsignin#set":
            case "mucsignin#record":
            case "mucsignin#ranking":
            case "mucsignin#reset":
                result = checkIn(user, kind.substring(10), payload);
                break;
            case "subscribechannel":
            case "unsubscribechannel":
                // the stand-in keeps no channels: no channel of the id exists
                result = withResult(kind.equals("subscribechannel") ? "SubscribeChannelResponse" : "UnSubscribeChannelResponse", fail(404, "no such channel"));
                break;
            case "complain_key":
                result = complaintKey(user);
                break;
            case "complain_history":
                result = complaintHistory(user, request("ComplainHistoryRequest", payload));
                break;
            case "cancelusersmscoderequest":
                result = cancelCode(user);
                break;
            case "cancelusersubrequest":
                result = cancelSubmit(user, request("CancelUserSubRequest", payload));
                break;
            case "canceluserapplyinfo":
                result = cancelInfo(user);
                break;
            case "canceluserapplycancel":
                result = cancelRevoke(user);
                break;
            case "externalapplications":
                result = externalApps();
                break;
            case "mucreview#create":
                result = reviewCreate(user, request("MucReviewCreateRequest", payload));
                break;
            case "miyundirectoryquery":
                result = directories(user);
                break;
            case "miyundirectorycreate":
                result = directoryChange(user, "MiyunDirectoryCreateResponse", null, string(request("MiyunDirectoryCreateRequest", payload), "name"));
                break;
            case "miyundirectorymodify": {
                DynamicMessage req = request("MiyunDirectoryModifyRequest", payload);
                result = directoryChange(user, "MiyunDirectoryModifyResponse", Long.parseLong(string(req, "directoryId")), string(req, "name"));
                break;
            }
            case "miyundirectorydelete":
                result = directoryChange(user, "MiyunDirectoryDeleteResponse", Long.parseLong(string(request("MiyunDirectoryDeleteRequest", payload), "directoryId")), null);
                break;
            case "miyunmessagedirectoryquery":
                result = folderMessages(user, request("MiyunMessageDirectoryQueryRequest", payload));
                break;
            case "miyunmessageset":
                result = messageSet(user, request("MiyunMessageSetRequest", payload));
                break;
            case "mucreview#review":
                result = reviewAnswer(user, request("MucReviewRequest", payload));
                break;
            case "mucreview#query": {
                DynamicMessage req = request("MucReviewInfoQueryRequest", payload);
                State.Group g = groupOf(user, string(req, "mucroomname"));
                // an unknown (or deleted) review is refused: ReviewInfoActivity then shows its empty area
                if (g == null || !g.reviews.containsKey(Long.parseLong(string(req, "mucReviewId")))) return errorText("item-not-found", 404, "no such review: " + string(req, "mucReviewId"));
                result = reviewQuery(user, req);
                break;
            }
            case "mucroom#nickname":
                return groupNickname(user, payload);
            case "mucroomownerchange":
                return ownerChange(user, payload);
            case "mucroom":
            case "mucroom#quit":
            case "mucroom#invitemember":
                return groupChange(user, resource, kind, payload);
            case "mucroom#kickmember":
                return kickMembers(user, resource, payload);
            case "mucroom#roomdestroy":
                return destroyGroup(user, resource, payload);
            case "mucroom#copy":
                result = copyGroup(user, payload);
                break;
            case "mucroombasic":
                result = groupBasics(user, request("MucroomBasicGetRequest", payload));
                break;
            case "mucroom#subscribe":
                return joinRequest(user, payload);
            case "mucroom#reply":
                return joinReply(user, payload);
            case "attentionmessagemanagement":
                result = attention(user, request("AttentionMessageManagementRequest", payload));
                break;
            case "mucmessagestatus":
                return readStatus(user, payload);
            case "mucreview#close":
            case "mucreview#delete":
                result = reviewEnd(user, kind.endsWith("close"), request(kind.endsWith("close") ? "MucReviewCloseRequest" : "MucReviewDeleteRequest", payload));
                break;
            case "assurance":
            case "xiaomipush":
                return register(user, resource, kind, payload);
            default:
                return null;
        }
        return answer(payload, result);
    }

    /** The account's private key bundle: its identity key pair. */
    private Message keyBundle(State.Account me) {
        DynamicMessage.Builder pair = builder("E2EKeyPair");
        pair.setField(pair.getDescriptorForType().findFieldByName("privateKey"), com.google.protobuf.ByteString.copyFrom(me.identityPrivateKey));
        DynamicMessage.Builder bundle = builder("E2EKeysPrivateBundle");
        set(bundle, "identityKey", pair.build());
        DynamicMessage.Builder resp = builder("E2EKeyBundleQueryResponse");
        set(resp, "result", ok());
        set(resp, "keybundle", bundle.build());
        return resp.build();
    }

    /**
     * A favourite image kept under its source key in a new version of the account's list; the account's sessions get
     * a presence whose presence.prop.favouriteimages.info is the Base64 of FavouriteImagesPresenceMessage (the version).
     */
    private Message addFavourite(State.Account me, String key) {
        long version = ++me.favouritesVersion;
        me.favourites.add(new String[]{UUID.randomUUID().toString(), String.valueOf(System.currentTimeMillis()), key, String.valueOf(version)});
        DynamicMessage.Builder msg = builder("FavouriteImagesPresenceMessage");
        set(msg, "versioncode", version);
        Xml props = XmppServer.properties(new String[][]{{"presence.prop.favouriteimages.info", Base64.getEncoder().encodeToString(msg.build().toByteArray())}});
        toOwnSessions(me.name, props);
        Log.log("favourite image of " + me.name + ": " + key + " (version " + version + ")");
        DynamicMessage.Builder resp = builder("FavouriteImageAddResponse");
        set(resp, "result", ok());
        return resp.build();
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
        if (has(req, "akeyXiaomiSync")) set(resp, "akeyXiaomiSyncResponse", assistant());
        if (has(req, "friendsSyncRequest")) set(resp, "friendsSyncResponse", friendsInfo(user));
        if (has(req, "mucroomsSyncRequest")) set(resp, "mucRoomSyncResponse", roomsInfo(user));
        if (has(req, "rolesSyncRequest")) {
            DynamicMessage.Builder r = builder("RolesSyncResponse");
            set(r, "versioncode", state.rolesVersion);
            // role.<id>=<name>; <field of RoleSyncResponse>=<value>; ...
            for (String key : state.settings.stringPropertyNames()) {
                if (!key.startsWith("role.")) continue;
                String[] parts = state.settings.getProperty(key).split(";");
                DynamicMessage.Builder role = builder("RoleSyncResponse");
                set(role, "id", key.substring("role.".length()));
                set(role, "name", parts[0].trim());
                for (int i = 1; i < parts.length; i++) {
                    String[] kv = parts[i].split("=", 2);
                    if (kv.length == 2) set(role, kv[0].trim(), kv[1].trim());
                }
                set(r, "addRoles", role.build());
            }
            set(resp, "rolesSyncResponse", r.build());
        }
        if (has(req, "serversSyncRequest")) set(resp, "serversSyncResponseV2", builder("ServersSyncResponseV2").build());
        if (has(req, "channelsSync")) {
            DynamicMessage.Builder c = builder("ChannelsSyncResponse");
            set(c, "versioncode", state.channelsVersion);
            set(resp, "channelsSyncResponse", c.build());
        }
        if (has(req, "globalParamsSync")) {
            set(resp, "globalParamsSyncResponse", globalParams());
        }
        if (has(req, "favouriteImagesSyncRequest")) {
            // the images added since the client's version
            long since = ((Number) ((DynamicMessage) req.getField(req.getDescriptorForType().findFieldByName("favouriteImagesSyncRequest")))
                    .getField(builder("FavouriteImagesSyncRequest").getDescriptorForType().findFieldByName("versioncode"))).longValue();
            DynamicMessage.Builder f = builder("FavouriteImagesSyncResponse");
            set(f, "versioncode", me.favouritesVersion);
            for (String[] image : me.favourites) {
                if (Long.parseLong(image[3]) > since) {
                    DynamicMessage.Builder info = builder("FavouriteImageInfo");
                    set(info, "id", image[0]);
                    set(info, "saveTimestamp", Long.parseLong(image[1]));
                    set(info, "sourcekey", image[2]);
                    set(f, "addImages", info.build());
                }
            }
            set(resp, "favouriteImagesSyncResponse", f.build());
        }
        return resp.build();
    }

    /**
     * The server's global parameters: supportPlainMode from plain.mode, and each setting
     * global.<field>=<value> that names a field of GlobalParamsSyncResponse, set by that name.
     */
    private final java.util.Set<String> unknownGlobals = ConcurrentHashMap.newKeySet();

    private Message globalParams() {
        DynamicMessage.Builder g = builder("GlobalParamsSyncResponse");
        set(g, "supportPlainMode", Boolean.parseBoolean(state.settings.getProperty("plain.mode", "true")));
        for (String key : state.settings.stringPropertyNames()) {
            if (!key.startsWith("global.")) continue;
            FieldDescriptor f = g.getDescriptorForType().findFieldByName(key.substring(7));
            String value = state.settings.getProperty(key).trim();
            if (f == null) {
                if (unknownGlobals.add(key)) Log.log("setting " + key + " names no field of GlobalParamsSyncResponse");
            } else if (f.isRepeated()) {
                for (String v : value.split(",")) set(g, f.getName(), v.trim());
            } else {
                set(g, f.getName(), value);
            }
        }
        return g.build();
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
        if (bool(req, "akeyXiaomiInfo")) set(resp, "akeyXiaomiInfoMessageMd5", digest(assistant()));
        if (bool(req, "friends")) set(resp, "friendsMessageMd5", digest(friendsInfo(user)));
        if (bool(req, "mucrooms")) set(resp, "mucroomsMessageMd5", digest(roomsInfo(user)));
        return resp.build();
    }

    /**
     * The server's assistant (the app's fixed contact customerservice, AboutAPPActivity's "It needs work" chat), as
     * the sync's AkeyXiaomiSyncResponse: its name, nickname (setting assistant.nickname) and version 1; messages to it
     * are logged (XmppServer feedbackMessage).
     */
    private Message assistant() {
        DynamicMessage.Builder a = builder("AkeyXiaomiSyncResponse");
        set(a, "versioncode", 1L);
        set(a, "username", XmppServer.ASSISTANT);
        set(a, "nickname", state.settings.getProperty("assistant.nickname", "Customer service"));
        set(a, "sex", "Male");
        return a.build();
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
    private Xml groupChange(String user, String resource, String kind, Xml payload) {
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
            // the owner is told who left
            if (!g.owner.equals(user)) xmpp.notifyUser(g.owner, "mucroom_quit", Map.of("operator", user, "requester", user, "requesterJid", user + "@" + state.domain,
                    "requesterNickName", state.accounts.get(user).nickname, "mucroom", g.name + "@" + xmpp.mucDomain(),
                    "groupNickName", g.nickname, "exitGroupType", "quit"));
            memberGone(g, user, user + "@" + state.domain + "/" + resource, "quit");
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

    /**
     * A member gone from the group (reason quit or kick), to every session of the remaining members and of the one gone:
     * the room's unavailable presence from <group>@conference/<gone> whose muc#user item names him (jid), who did it
     * (actor, a full JID), the reason and the group's and the group list's new versions (MessageListenerManger's
     * presence listener drops the member; the one gone loses the group, GroupRemovalAction).
     */
    private void memberGone(State.Group g, String gone, String actorJid, String reason) {
        List<String> told = new ArrayList<>(g.members);
        told.add(gone);
        for (String m : told) {
            for (String r : xmpp.online.getOrDefault(m, Map.of()).keySet()) {
                Xml item = new Xml("item", null).attr("affiliation", "none").attr("role", "none").attr("jid", gone + "@" + state.domain);
                item.add(new Xml("actor", null).attr("jid", actorJid));
                item.add("reason", reason);
                item.add("nickname", g.nicknames.getOrDefault(gone, state.accounts.containsKey(gone) ? state.accounts.get(gone).nickname : gone));
                item.add("versioncode", String.valueOf(g.version));
                item.add("mucroomlistversioncode", String.valueOf(state.groupsVersion));
                xmpp.deliver(m, r, new Xml("presence", null).attr("type", "unavailable").attr("from", g.name + "@" + xmpp.mucDomain() + "/" + gone)
                        .attr("to", m + "@" + state.domain + "/" + r).add(new Xml("x", XmppServer.MUC_USER).add(item)).toString());
            }
        }
    }

    /**
     * Members removed by the owner or a manager (JSON in req: name, membersToRemove): each gone is told to the group as
     * memberGone (reason kick) and gets the mucroom_quit notice (exitGroupType kick); the answer as groupChange's. A
     * name not in the group: an error whose text says it is not in the room.
     */
    private Xml kickMembers(String user, String resource, Xml payload) {
        JsonObject req = JsonParser.parseString(payload.childText("req") == null ? "{}" : payload.childText("req")).getAsJsonObject();
        State.Group g = groupOf(user, req.has("name") ? req.get("name").getAsString() : null);
        Xml answer = new Xml(payload.name, payload.ns);
        if (g == null) return answer.add("result", "group not found");
        List<?> managers = (List<?>) g.props.getOrDefault("mucroomManagers", List.of());
        if (!g.owner.equals(user) && !managers.contains(user)) return answer.add("result", "only the owner or a manager can remove members");
        List<String> gone = new ArrayList<>();
        for (JsonElement m : req.has("membersToRemove") ? req.getAsJsonArray("membersToRemove") : new com.google.gson.JsonArray()) {
            String name = m.getAsString().contains("@") ? XmppServer.local(m.getAsString()) : m.getAsString();
            if (!g.members.contains(name) || name.equals(g.owner)) return errorText("item-not-found", 404, name + " is not in the room " + g.name);
            gone.add(name);
        }
        for (String name : gone) {
            g.members.remove(name);
            g.occupants.remove(name);
            state.changed(g);
            Log.log(name + " removed from " + g.name + " by " + user);
            memberGone(g, name, user + "@" + state.domain + "/" + resource, "kick");
            xmpp.notifyUser(name, "mucroom_quit", Map.of("operator", user, "requester", name, "requesterJid", name + "@" + state.domain,
                    "receiver", name, "requesterNickName", state.accounts.get(name).nickname, "mucroom", g.name + "@" + xmpp.mucDomain(),
                    "groupNickName", g.nickname, "exitGroupType", "kick"));
        }
        answer.add("result", "success");
        answer.add("versioncode", String.valueOf(g.version));
        return answer.add("mucroomlistversioncode", String.valueOf(state.groupsVersion));
    }

    /**
     * The group dissolved by its owner (JSON in req: name, notifying_group_members): gone from the state; every member
     * (kept while offline) gets, once the owner has the answer, a message from the group with a muc#user item whose
     * actor is the owner's full JID,
     * whose reason is the JSON {"reason":"destory","subject"} the app reads (its spelling) and the group list's version, on which the group
     * leaves his Groups and Messages; with notifying_group_members the others also get the mucroom_destroyed notice.
     */
    private Xml destroyGroup(String user, String resource, Xml payload) {
        JsonObject req = JsonParser.parseString(payload.childText("req") == null ? "{}" : payload.childText("req")).getAsJsonObject();
        State.Group g = groupOf(user, req.has("name") ? req.get("name").getAsString() : null);
        if (g == null) return errorText("item-not-found", 404, (req.has("name") ? req.get("name").getAsString() : "") + " is not exists");
        Xml answer = new Xml(payload.name, payload.ns);
        if (!g.owner.equals(user)) return answer.add("result", "only the owner can dissolve the group");
        state.groups.remove(g.name);
        state.changed(g);
        JsonObject reason = new JsonObject();
        reason.addProperty("reason", "destory");
        reason.addProperty("subject", g.nickname);
        for (String m : g.members) {
            Xml item = new Xml("item", null).attr("affiliation", "none").attr("role", "none").attr("jid", user + "@" + state.domain);
            item.add(new Xml("actor", null).attr("jid", user + "@" + state.domain + "/" + resource));
            item.add("reason", reason.toString());
            item.add("versioncode", String.valueOf(g.version));
            item.add("mucroomlistversioncode", String.valueOf(state.groupsVersion));
            String message = new Xml("message", null).attr("from", g.name + "@" + xmpp.mucDomain()).attr("to", m + "@" + state.domain)
                    .attr("id", UUID.randomUUID().toString()).add(new Xml("x", XmppServer.MUC_USER).add(item)).toString();
            xmpp.afterAnswer.get().add(() -> { if (!xmpp.deliver(m, null, message)) state.storeOffline(m, message); });
            if (!m.equals(user) && req.has("notifying_group_members") && req.get("notifying_group_members").getAsBoolean()) {
                xmpp.notifyUser(m, "mucroom_destroyed", Map.of("operator", user, "receiver", m, "mucroom", g.name + "@" + xmpp.mucDomain(), "groupNickName", g.nickname));
            }
        }
        Log.log("group " + g.name + " dissolved by " + user);
        answer.add("result", "success");
        answer.add("versioncode", String.valueOf(g.version));
        return answer.add("mucroomlistversioncode", String.valueOf(state.groupsVersion));
    }

    /**
     * A copy of a group (JSON in req: roomname, type = the new group's name) by one of its members: a new group
     * <user>_<ms> of his with the same members; each member (kept while offline) gets the room's muc#user invite, on which
     * the app syncs its groups and lists it. The answer is a bare OpBaseResult.
     */
    private Message copyGroup(String user, Xml payload) {
        JsonObject req = JsonParser.parseString(payload.childText("req") == null ? "{}" : payload.childText("req")).getAsJsonObject();
        State.Group g = groupOf(user, req.has("roomname") ? req.get("roomname").getAsString() : null);
        if (g == null) return fail(404, "group not found");
        String subject = req.has("type") && !req.get("type").getAsString().isBlank() ? req.get("type").getAsString() : g.nickname + " copy";
        State.Group copy = state.createGroup(user + "_" + System.currentTimeMillis(), user, subject, g.members);
        if (copy == null) return fail(409, "try again");
        for (String m : copy.members) {
            Xml x = new Xml("x", XmppServer.MUC_USER).add(new Xml("invite", null).attr("from", user + "@" + state.domain).add("reason", "copy"));
            String message = new Xml("message", null).attr("from", copy.name + "@" + xmpp.mucDomain()).attr("to", m + "@" + state.domain)
                    .attr("id", UUID.randomUUID().toString()).add(x).add(XmppServer.properties(new String[][]{
                            {"message.prop.timestamp", String.valueOf(System.currentTimeMillis())}, {"message.prop.mucinviter", user + "@" + state.domain}})).toString();
            if (!xmpp.deliver(m, null, message)) state.storeOffline(m, message);
        }
        Log.log("group " + g.name + " copied by " + user + " as " + copy.name + " (" + subject + ")");
        return fail(0, "copied: " + copy.name); // with its text: an empty OpBaseResult would be an empty answer
    }

    /** The group found by its simple name (or its id, akeyid), as the search's preview shows it; none found: empty. */
    private Message groupBasics(String user, DynamicMessage req) {
        String filter = string(req, "filter");
        DynamicMessage.Builder resp = builder("MucroomBasicGetResponse");
        for (State.Group g : state.groups.values()) {
            if (!g.name.equals(filter) && !filter.equals(String.valueOf(g.props.get("akeyid")))) continue;
            DynamicMessage.Builder info = builder("MucroomBasicSearchInfo");
            set(info, "mucroom", roomInfo(g));
            if (state.accounts.containsKey(g.owner)) set(info, "owner", stranger(state.accounts.get(g.owner)));
            set(info, "isMember", g.members.contains(user));
            set(resp, "mucrooms", info.build());
        }
        set(resp, "result", ok());
        return resp.build();
    }

    /** The group named by its simple name or id (akeyid), or null. */
    private State.Group groupByNameOrId(String key) {
        if (key == null) return null;
        State.Group g = state.groups.get(key.contains("@") ? key.substring(0, key.indexOf('@')) : key);
        if (g != null) return g;
        for (State.Group x : state.groups.values()) if (key.equals(String.valueOf(x.props.get("akeyid")))) return x;
        return null;
    }

    /**
     * A request to join a group (plain children: akeyid = the group's simple name or id, remark = the note), kept until
     * answered; its owner and managers get the mucroom_request notice (News: Approve, Reject), the requester too.
     */
    private Xml joinRequest(String user, Xml payload) {
        State.Group g = groupByNameOrId(payload.childText("akeyid"));
        Xml answer = new Xml(payload.name, payload.ns);
        if (g == null) return answer.add("result", "group not found");
        if (g.members.contains(user)) return answer.add("result", "already a member");
        String note = payload.childText("remark") == null ? "" : payload.childText("remark");
        g.joinRequests.put(user, note);
        List<String> told = new ArrayList<>(List.of(g.owner, user));
        for (Object m : (List<?>) g.props.getOrDefault("mucroomManagers", List.of())) if (!told.contains(String.valueOf(m))) told.add(String.valueOf(m));
        for (String to : told) {
            xmpp.notifyUser(to, "mucroom_request", Map.of("operator", user, "requester", user, "requesterJid", user + "@" + state.domain,
                    "requesterNickName", state.accounts.get(user).nickname, "receiver", g.owner, "reason", note, "mucroom", g.name,
                    "groupNickName", g.nickname, "groupAvatarUrl", "", "status", "pending"));
        }
        Log.log(user + " asks to join " + g.name + ": " + note);
        return answer.add("result", "success");
    }

    /**
     * The owner's (or a manager's) answer to a join request (<item mucroom akeyid=requester action=allow|reject/>): allowed,
     * the requester is a member (the group's online members get the group update, the requester the mucroom_reply
     * message that makes his app sync and join it) and both get mucroom_request_accepted; rejected, the requester gets
     * mucroom_request_rejected. No such request: jid-malformed, MucRoomRequestNotFoundException.
     */
    private Xml joinReply(String user, Xml payload) {
        Xml item = payload.child("item");
        State.Group g = item == null ? null : groupOf(user, item.attr("mucroom"));
        String requester = item == null ? null : item.attr("akeyid");
        List<?> managers = g == null ? List.of() : (List<?>) g.props.getOrDefault("mucroomManagers", List.of());
        if (g == null || requester == null || !(g.owner.equals(user) || managers.contains(user)) || g.joinRequests.remove(requester) == null) {
            return errorText("jid-malformed", 404, "MucRoomRequestNotFoundException: no request of " + requester);
        }
        boolean allow = "allow".equals(item.attr("action"));
        Xml answer = new Xml(payload.name, payload.ns).add("result", "success");
        Map<String, String> fields = Map.of("operator", user, "requester", requester, "requesterJid", requester + "@" + state.domain,
                "receiver", g.owner, "mucroom", g.name, "groupNickName", g.nickname);
        if (allow) {
            g.members.add(requester);
            state.changed(g);
            answer.add(new Xml("item", null).attr("mucroom", g.name).attr("versioncode", String.valueOf(g.version)));
            answer.add("mucroomlistversioncode", String.valueOf(state.groupsVersion));
            JsonObject body = new JsonObject();
            body.addProperty("mucroomname", g.name);
            body.addProperty("reply", "allow");
            body.addProperty("requester", requester);
            body.addProperty("ownerjid", g.owner + "@" + state.domain);
            body.addProperty("ownernickname", state.accounts.get(g.owner).nickname);
            body.addProperty("subject", g.nickname);
            body.addProperty("description", "{}");
            Xml m = new Xml("message", null).attr("from", state.domain).attr("to", requester + "@" + state.domain).attr("id", UUID.randomUUID().toString());
            m.add("body", body.toString());
            m.add(XmppServer.properties(new String[][]{{"message.prop.ctrl.msgtype", "mucroom_reply"}, {"message.prop.timestamp", String.valueOf(System.currentTimeMillis())}}));
            if (!xmpp.deliver(requester, null, m.toString())) state.storeOffline(requester, m.toString());
            DynamicMessage.Builder fieldsSet = builder("MucRoomSetPropertiesRequest");
            set(fieldsSet, "mucroommname", g.name);
            pushRoomUpdate(user, g, fieldsSet.build(), null);
            for (String to : List.of(requester, user)) xmpp.notifyUser(to, "mucroom_request_accepted", fields);
        } else {
            xmpp.notifyUser(requester, "mucroom_request_rejected", fields);
        }
        Log.log("join request of " + requester + " to " + g.name + (allow ? " approved" : " rejected") + " by " + user);
        return answer;
    }

    /**
     * A group message marked for attention, or the mark taken back (cancel), by its sequence number, in the user's
     * session with the group (sessionId: the group's and the user's names, sorted, joined by "_"); kept per group. The
     * user's sessions get the attentionmessagemanagement presence.
     */
    private Message attention(String user, DynamicMessage req) {
        String session = string(req, "sessionId");
        State.Group g = null;
        for (State.Group x : state.groupsOf(user)) {
            List<String> names = new ArrayList<>(List.of(x.name, user));
            Collections.sort(names);
            if (String.join("_", names).equals(session)) g = x;
        }
        List<?> seqs = list(req, "seqNos");
        State.Account me = state.accounts.get(user);
        if (g == null || seqs.isEmpty() || !seqs.stream().allMatch(me.messageSeqs::contains)) {
            return withResult("AttentionMessageManagementResponse", fail(404, "no such message in your groups: " + seqs));
        }
        for (Object n : seqs) if (bool(req, "cancel")) g.attention.remove(n); else g.attention.add((Long) n);
        Xml x = new Xml("x", "http://akey.im/protocol/xmpp/presence/attentionmessagemanagement");
        x.text = Base64.getEncoder().encodeToString(builder("AttentionMessageManagementPresence").build().toByteArray());
        xmpp.deliver(user, null, new Xml("presence", null).attr("from", user + "@" + state.domain).attr("to", user + "@" + state.domain).add(x).toString());
        Log.log("attention " + (bool(req, "cancel") ? "taken from " : "on ") + seqs + " in " + g.name + " by " + user);
        return withResult("AttentionMessageManagementResponse", ok());
    }

    /**
     * Who of a group read (or destroyed) one of its messages (JSON in req, keys unquoted: mucroom, messageid,
     * messagetype) -> JSON: return_code, description, mucmemstatus (username, status read/unread or
     * destroyed/undestroyed, timestamp) of each member but its sender.
     */
    private Xml readStatus(String user, Xml payload) {
        com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new java.io.StringReader(payload.childText("req") == null ? "{}" : payload.childText("req")));
        reader.setLenient(true);
        JsonObject req = JsonParser.parseReader(reader).getAsJsonObject();
        State.Group g = groupOf(user, req.has("mucroom") ? req.get("mucroom").getAsString() : null);
        String id = req.has("messageid") ? req.get("messageid").getAsString() : "";
        JsonObject out = new JsonObject();
        String sender = g == null ? null : g.senders.get(id);
        if (sender == null) {
            out.addProperty("return_code", 404);
            out.addProperty("description", "no such message in your groups: " + id);
        } else {
            boolean read = !req.has("messagetype") || "read".equals(req.get("messagetype").getAsString());
            Map<String, Long> readers = read ? g.readers.getOrDefault(id, Map.of()) : Map.of(); // the stand-in keeps no destroy receipts
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            List<String> members = new ArrayList<>(g.members);
            Collections.sort(members);
            for (String m : members) {
                if (m.equals(sender)) continue;
                JsonObject one = new JsonObject();
                one.addProperty("username", m);
                one.addProperty("status", readers.containsKey(m) ? (read ? "read" : "destroyed") : (read ? "unread" : "undestroyed"));
                if (readers.containsKey(m)) one.addProperty("timestamp", readers.get(m));
                list.add(one);
            }
            out.addProperty("return_code", 0);
            out.addProperty("description", "ok");
            out.add("mucmemstatus", list);
        }
        return new Xml(payload.name, payload.ns).add("result", out.toString());
    }

    /**
     * A review closed (status Closed: no more answers) or deleted (gone with its answers) by its originator or the group's
     * owner.
     */
    private Message reviewEnd(String user, boolean close, DynamicMessage req) {
        State.Group g = groupOf(user, string(req, "mucroomname"));
        long id = Long.parseLong(string(req, "mucReviewId"));
        Message info = g == null ? null : g.reviews.get(id);
        String type = close ? "MucReviewCloseResponse" : "MucReviewDeleteResponse";
        if (info == null) return withResult(type, fail(404, "no such review in your groups: " + id));
        if (!user.equals(string((DynamicMessage) info, "originator")) && !user.equals(g.owner)) {
            return withResult(type, fail(403, "only its originator or the group's owner"));
        }
        if (close) {
            DynamicMessage.Builder b = ((DynamicMessage) info).toBuilder();
            set(b, "status", "Closed");
            g.reviews.put(id, b.build());
        } else {
            g.reviews.remove(id);
            g.reviewAnswers.remove(id);
        }
        Log.log("review " + id + " in " + g.name + (close ? " closed" : " deleted") + " by " + user);
        return withResult(type, ok());
    }

    /**
     * A member's own nickname in a group (JSON in req: mucroom, nickname; none or empty: the account's nickname again),
     * kept and sent in the group's member list; the answer as groupChange's.
     */
    private Xml groupNickname(String user, Xml payload) {
        JsonObject req = JsonParser.parseString(payload.childText("req") == null ? "{}" : payload.childText("req")).getAsJsonObject();
        State.Group g = groupOf(user, req.has("mucroom") ? req.get("mucroom").getAsString() : null);
        Xml answer = new Xml(payload.name, payload.ns);
        if (g == null) return answer.add("result", "group not found");
        String nickname = req.has("nickname") ? req.get("nickname").getAsString().trim() : "";
        if (nickname.isEmpty()) g.nicknames.remove(user); else g.nicknames.put(user, nickname);
        state.changed(g);
        answer.add("versioncode", String.valueOf(g.version));
        answer.add("mucroomlistversioncode", String.valueOf(state.groupsVersion));
        return answer.add("result", "success");
    }

    /**
     * The group handed on by its owner (MucRoomOwnerChangeIq: JSON in req {mucroom, owner}) to another member, who
     * leaves the managers; the old owner stays a member. The members get the group update with the new owner.
     */
    private Xml ownerChange(String user, Xml payload) {
        JsonObject req = JsonParser.parseString(payload.childText("req") == null ? "{}" : payload.childText("req")).getAsJsonObject();
        State.Group g = groupOf(user, req.has("mucroom") ? req.get("mucroom").getAsString() : null);
        String owner = req.has("owner") ? req.get("owner").getAsString() : "";
        Xml answer = new Xml(payload.name, payload.ns);
        if (g == null) return answer.add("result", "group not found");
        if (!g.owner.equals(user)) return answer.add("result", "only the owner hands the group on");
        if (!g.members.contains(owner) || owner.equals(user)) return answer.add("result", owner + " is not another member of the group");
        g.owner = owner;
        List<?> managers = (List<?>) g.props.get("mucroomManagers");
        if (managers != null) g.props.put("mucroomManagers", managers.stream().filter(m -> !owner.equals(m)).toList());
        state.changed(g);
        pushRoomUpdate(user, g, builder("MucRoomSetPropertiesRequest").build(), owner);
        Log.log("group " + g.name + " handed by " + user + " to its new owner " + owner);
        return answer.add("result", "success");
    }

    /**
     * The accounts whose name, nickname, id or phone number holds the filter (all for an empty
     * one), a page of them from index; with checkPublicSwitch, an account that turned off being
     * found by its id or phone number (user#setsearchswitch) is not found by it.
     */
    private Message publicUsers(String user, DynamicMessage req) {
        String filter = string(req, "filter");
        boolean check = bool(req, "checkPublicSwitch");
        List<State.Account> found = new ArrayList<>();
        for (State.Account a : state.accounts.values()) {
            String id = a.settings.getOrDefault("akeyid", a.name);
            boolean byName = a.name.contains(filter) || a.nickname.contains(filter);
            boolean byId = id.contains(filter) && !(check && "off".equals(a.privateProps.get("akeyidsearch")));
            boolean byPhone = !filter.isEmpty() && a.phone.contains(filter) && !(check && "off".equals(a.privateProps.get("phonesearch")));
            if (byName || byId || byPhone) found.add(a);
        }
        found.sort(Comparator.comparing(a -> a.name));
        DynamicMessage.Builder resp = builder("PublicUserGetResponse");
        for (State.Account a : page(found, req)) set(resp, "publicUserList", stranger(a));
        set(resp, "totalCount", found.size());
        return resp.build();
    }

    /**
     * The groups whose name (or simple name) holds the filter, a page of them from index; with checkPublicSwitch, a
     * group that is not public (isPublic of mucroom#updatenew) is found only by its members.
     */
    private Message publicGroups(String user, DynamicMessage req) {
        String filter = string(req, "filter");
        List<State.Group> found = new ArrayList<>();
        for (State.Group g : state.groups.values()) {
            boolean listed = !bool(req, "checkPublicSwitch") || Boolean.TRUE.equals(g.props.get("isPublic")) || g.members.contains(user);
            if (listed && (g.nickname.contains(filter) || g.name.contains(filter))) found.add(g);
        }
        found.sort(Comparator.comparing(g -> g.name));
        DynamicMessage.Builder resp = builder("PublicMucGetResponse");
        for (State.Group g : page(found, req)) {
            DynamicMessage.Builder info = builder("MucroomBasicSearchInfo");
            set(info, "mucroom", roomInfo(g));
            if (state.accounts.containsKey(g.owner)) set(info, "owner", stranger(state.accounts.get(g.owner)));
            set(info, "isMember", g.members.contains(user));
            set(resp, "publicMucList", info.build());
        }
        set(resp, "totalCount", found.size());
        set(resp, "result", ok());
        return resp.build();
    }

    /** The public info of each account named (a name of none is left out), as publicuser gives it. */
    private Message publicUserBatch(DynamicMessage req) {
        DynamicMessage.Builder resp = builder("PublicUserBatchGetResponse");
        for (Object name : list(req, "usernames")) {
            State.Account a = state.findAccount(String.valueOf(name));
            if (a != null) set(resp, "publicUserList", stranger(a));
        }
        set(resp, "result", ok());
        return resp.build();
    }

    /** The page of the list that the request's index and len ask for (len 0 or less: all from index). */
    private static <T> List<T> page(List<T> all, DynamicMessage req) {
        int index = (int) Math.max(0, Long.parseLong(string(req, "index")));
        long len = Long.parseLong(string(req, "len"));
        int end = len <= 0 ? all.size() : (int) Math.min(all.size(), index + len);
        return all.subList(Math.min(index, end), end);
    }

    private Message stranger(State.Account a) {
        DynamicMessage.Builder u = builder("StrangerInfo");
        Message pub = publicInfo(a);
        for (FieldDescriptor f : pub.getDescriptorForType().getFields()) {
            if (u.getDescriptorForType().findFieldByName(f.getName()) == null) continue;
            if (f.isRepeated()) {
                for (Object item : (List<?>) pub.getField(f)) set(u, f.getName(), item);
            } else if (pub.hasField(f)) {
                set(u, f.getName(), pub.getField(f));
            }
        }
        set(u, "jID", a.name + "@" + state.domain);
        set(u, "name", a.name);
        return u.build();
    }

    /** Puts the user's device in each of its groups' rooms (the app joins its rooms only so). */
    private Xml joinAll(String user, String resource, Xml payload) {
        String jid = user + "@" + state.domain + "/" + resource;
        for (State.Group g : state.groupsOf(user)) g.occupants.put(user, jid);
        Xml answer = new Xml(payload.name, payload.ns);
        answer.add("result", "success");
        return answer;
    }

    /** The group's properties that the owner (or a manager) sets; each kept under its name. */
    private Message updateRoom(String user, DynamicMessage req) {
        String name = string(req, "mucroommname");
        if (name.contains("@")) name = name.substring(0, name.indexOf('@'));
        State.Group g = state.groups.get(name);
        DynamicMessage.Builder resp = builder("MucRoomSetPropertiesResponse");
        List<?> managers = g == null ? List.of() : (List<?>) g.props.getOrDefault("mucroomManagers", List.of());
        if (g == null || !g.members.contains(user)) {
            set(resp, "result", fail(404, "group not found: " + name));
        } else if (!g.owner.equals(user) && !managers.contains(user)) {
            set(resp, "result", fail(403, "only the owner or a manager changes the group"));
        } else {
            for (Map.Entry<FieldDescriptor, Object> e : req.getAllFields().entrySet()) {
                String field = e.getKey().getName();
                if (field.equals("subject")) g.nickname = String.valueOf(e.getValue());
                else if (field.equals("emptyMucroomManagers")) g.props.remove("mucroomManagers");
                else if (field.equals("emptyBanSpeakMembers")) g.props.remove("banSpeakMembers");
                else if (!field.equals("mucroommname")) g.props.put(field, e.getValue());
            }
            state.changed(g);
            Log.log("group " + g.name + " changed by " + user + ": " + req.getAllFields().keySet().stream().map(FieldDescriptor::getName).toList());
            pushRoomUpdate(user, g, req, null);
            set(resp, "result", ok());
            set(resp, "versioncode", g.version);
            set(resp, "listversioncode", state.groupsVersion);
        }
        return resp.build();
    }

    /**
     * A change of a group, to its online members' sessions (MessageListenerManger's group update; the others sync it): a
     * message from <group>@conference.<domain>/<changer> whose x (muc#roomupdate) is the room's JSON: name,
     * modify_segment (the fields set) and protoinfo, the Base64 MucRoomUpdatePresenceMessage (the group's and the group
     * list's new versions, the fields as set, and a new owner when there is one).
     */
    private void pushRoomUpdate(String changer, State.Group g, DynamicMessage fields, String newOwner) {
        DynamicMessage.Builder msg = builder("MucRoomUpdatePresenceMessage");
        set(msg, "owner", newOwner);
        set(msg, "versioncode", g.version);
        set(msg, "listversioncode", state.groupsVersion);
        set(msg, "updateFields", fields);
        set(msg, "username", changer);
        set(msg, "nickname", state.accounts.get(changer).nickname);
        com.google.gson.JsonArray segments = new com.google.gson.JsonArray();
        for (FieldDescriptor f : fields.getAllFields().keySet()) if (!f.getName().equals("mucroommname")) segments.add(f.getName());
        if (newOwner != null) segments.add("owner");
        JsonObject room = new JsonObject();
        room.addProperty("name", g.name);
        room.add("modify_segment", segments);
        room.addProperty("protoinfo", Base64.getEncoder().encodeToString(msg.build().toByteArray()));
        Xml x = new Xml("x", "http://jabber.org/protocol/muc#roomupdate");
        x.text = room.toString();
        for (String m : g.members) {
            xmpp.deliver(m, null, new Xml("message", null).attr("from", g.name + "@" + xmpp.mucDomain() + "/" + changer)
                    .attr("to", m + "@" + state.domain).attr("id", UUID.randomUUID().toString()).add(x.copy()).toString());
        }
    }

    /** The user's cloud folders, by id, each with the number of messages kept in it. */
    private Message directories(String user) {
        State.Account me = state.accounts.get(user);
        DynamicMessage.Builder resp = builder("MiyunDirectoryQueryResponse");
        for (Map.Entry<Long, String> d : new java.util.TreeMap<>(me.directories).entrySet()) {
            DynamicMessage.Builder dir = builder("MiyunDirectory");
            set(dir, "name", d.getValue());
            set(dir, "directoryId", d.getKey());
            set(dir, "parentDirectoryId", 0);
            set(dir, "count", me.folderOf.values().stream().filter(d.getKey()::equals).count());
            set(resp, "directories", dir.build());
        }
        set(resp, "result", ok());
        return resp.build();
    }

    /**
     * A cloud folder made (id null), renamed (a name) or removed (no name); a name must be new
     * to the user, and the folders every user starts with (setting miyun.directories) stay.
     */
    private Message directoryChange(String user, String responseType, Long id, String name) {
        Map<Long, String> dirs = state.accounts.get(user).directories;
        Message result;
        synchronized (dirs) {
            if (id != null && !dirs.containsKey(id)) {
                result = fail(404, "no such folder: " + id);
            } else if (name == null && id < 100) {
                result = fail(403, "this folder can't be removed: " + dirs.get(id));
            } else if (name != null && name.isBlank()) {
                result = fail(400, "a folder needs a name");
            } else if (name != null && dirs.containsValue(name.trim())) {
                result = fail(409, "a folder has that name: " + name);
            } else {
                if (name == null) {
                    dirs.remove(id);
                    state.accounts.get(user).folderOf.values().removeIf(id::equals); // its messages leave the folders with it
                }
                // the user's own folders are numbered from 100 on (below 100: the folders every user has, MiYunClassifyActivity)
                else dirs.put(id == null ? Math.max(99, dirs.keySet().stream().mapToLong(Long::longValue).max().orElse(99)) + 1 : id, name.trim());
                Log.log("folder " + (id == null ? "made" : name == null ? "removed" : "renamed") + " for " + user + ": " + (name == null ? id : name));
                result = ok();
            }
        }
        return withResult(responseType, result);
    }

    /**
     * Keeps messages (by their sequence numbers) in one of the user's cloud folders, moving them from the one they
     * were in; each must be a message the user sent or got.
     */
    private Message messageSet(String user, DynamicMessage req) {
        State.Account me = state.accounts.get(user);
        long id = Long.parseLong(string(req, "directoryId"));
        List<?> seqs = list(req, "seqNos");
        Message result;
        if (!me.directories.containsKey(id)) {
            result = fail(404, "no such folder: " + id);
        } else if (seqs.isEmpty()) {
            result = fail(400, "no message named");
        } else if (!seqs.stream().allMatch(me.messageSeqs::contains)) {
            result = fail(404, "not a message of yours: " + seqs.stream().filter(n -> !me.messageSeqs.contains(n)).toList());
        } else {
            for (Object n : seqs) me.folderOf.put((Long) n, id);
            Log.log("messages " + seqs + " kept in folder " + me.directories.get(id) + " of " + user);
            result = ok();
        }
        return withResult("MiyunMessageSetResponse", result);
    }

    /**
     * A page (len from index) of the messages kept in one of the user's cloud folders (miyunmessageset) whose text (an
     * attachment's file name) holds the filter, newest first or, by SortBySizeDesc, largest first: their sequence
     * numbers (the app has the messages by them).
     */
    private Message folderMessages(String user, DynamicMessage req) {
        State.Account me = state.accounts.get(user);
        long id = Long.parseLong(string(req, "directoryId"));
        if (!me.directories.containsKey(id)) return withResult("MiyunMessageDirectoryQueryResponse", fail(404, "no such folder: " + id));
        String filter = string(req, "filter").toLowerCase();
        List<Long> seqs = new ArrayList<>();
        for (Map.Entry<Long, Long> kept : me.folderOf.entrySet()) {
            JsonObject file = attachment(kept.getKey());
            String text = file != null && file.has("filename") ? file.get("filename").getAsString() : state.messageBodies.getOrDefault(kept.getKey(), "");
            if (kept.getValue() == id && text.toLowerCase().contains(filter)) seqs.add(kept.getKey());
        }
        Comparator<Long> newest = Comparator.reverseOrder();
        seqs.sort(string(req, "sortType").endsWith("SortBySizeDesc") ? Comparator.comparing((Long n) -> -size(n)).thenComparing(newest) : newest);
        DynamicMessage.Builder b = builder("MiyunMessageDirectoryQueryResponse");
        set(b, "result", ok());
        for (Long n : page(seqs, req)) set(b, "seqNos", n);
        return b.build();
    }

    /** A kept message's attachment (its body's JSON), or null for a text. */
    private JsonObject attachment(long seq) {
        try {
            JsonElement body = JsonParser.parseString(state.messageBodies.getOrDefault(seq, ""));
            return body.isJsonObject() ? body.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A kept message's size: its attachment's size, else its text's in bytes. */
    private long size(long seq) {
        JsonObject file = attachment(seq);
        if (file != null && file.has("size") && file.get("size").getAsString().matches("[0-9]+")) return Long.parseLong(file.get("size").getAsString());
        return state.messageBodies.getOrDefault(seq, "").getBytes(StandardCharsets.UTF_8).length;
    }

    /** The typed password checked; a right one gets the token that a phone change carries. */
    private Message checkPassword(String user, DynamicMessage req) {
        State.Account me = state.accounts.get(user);
        String pwd = string(req, "password");
        DynamicMessage.Builder resp = builder("PasswordCheckResponse");
        if (pwd.equals(me.password) || pwd.equals(me.md5Password())) {
            me.opToken = UUID.randomUUID().toString();
            set(resp, "opToken", me.opToken);
            set(resp, "result", ok());
        } else {
            set(resp, "result", fail(31, "wrong password"));
        }
        return resp.build();
    }

    /** reqid -> [user, new phone, SMS code] of the pending phone changes. */
    private final Map<String, String[]> phoneChanges = new ConcurrentHashMap<>();

    private Message phoneChangeRequest(String user, DynamicMessage req) {
        State.Account me = state.accounts.get(user);
        String phone = string(req, "phonenumber");
        DynamicMessage.Builder resp = builder("PhoneNumberChangeReqResponse");
        if (me.opToken == null || !me.opToken.equals(string(req, "opToken"))) {
            set(resp, "result", fail(401, "password not checked"));
        } else if (phone.isEmpty()) {
            set(resp, "result", fail(400, "phone number missing"));
        } else if (state.findAccount(phone) != null) {
            set(resp, "result", fail(409, "phone number already registered"));
        } else {
            String reqid = UUID.randomUUID().toString();
            String code = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
            phoneChanges.put(reqid, new String[]{user, phone, code});
            Log.log("SMS code for " + phone + ": " + code);
            set(resp, "reqid", reqid);
            set(resp, "result", ok());
        }
        return resp.build();
    }

    private Message phoneChange(String user, DynamicMessage req) {
        String[] pending = phoneChanges.get(string(req, "reqid"));
        DynamicMessage.Builder resp = builder("PhoneNumberChangeSubResponse");
        if (pending == null || !pending[0].equals(user) || !pending[2].equals(string(req, "smscode"))) {
            set(resp, "result", fail(401, "wrong verification code"));
        } else {
            State.Account me = state.accounts.get(user);
            me.phone = pending[1];
            me.opToken = null;
            me.version++;
            phoneChanges.remove(string(req, "reqid"));
            Log.log("phone of " + user + " is now " + me.phone);
            DynamicMessage.Builder fields = builder("UserPublicSetRequest");
            set(fields, "phonenumber", me.phone);
            pushPublicInfo(me, fields.build());
            set(resp, "result", ok());
        }
        return resp.build();
    }

    /** reqid -> [user, phone, SMS code] of the pending security phones. */
    private final Map<String, String[]> securityPhones = new ConcurrentHashMap<>();

    /**
     * The security phone (JSON in req): {"phonenum"} sends an SMS code (answer {"reqid"});
     * {"smscode","reqid"} with the right code keeps the number in the private info ("success" and its new version).
     */
    private Xml securityPhone(String user, Xml payload) {
        JsonObject req = JsonParser.parseString(payload.childText("req")).getAsJsonObject();
        Xml answer = new Xml(payload.name, payload.ns);
        if (req.has("phonenum")) {
            String phone = req.get("phonenum").getAsString();
            if (phone.isBlank()) return errorText("bad-request", 400, "phone number missing");
            String reqid = UUID.randomUUID().toString();
            String code = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
            securityPhones.put(reqid, new String[]{user, phone, code});
            Log.log("SMS code for " + phone + ": " + code);
            JsonObject result = new JsonObject();
            result.addProperty("reqid", reqid);
            answer.add("result", result.toString());
            return answer;
        }
        String reqid = req.has("reqid") ? req.get("reqid").getAsString() : "";
        String[] pending = securityPhones.get(reqid);
        if (pending == null || !pending[0].equals(user) || !req.has("smscode") || !pending[2].equals(req.get("smscode").getAsString())) {
            return errorText("not-authorized", 401, "wrong verification code");
        }
        securityPhones.remove(reqid);
        State.Account me = state.accounts.get(user);
        me.privateProps.put("securityphone", pending[1]);
        me.privateVersion++;
        Log.log("security phone of " + user + " is now " + pending[1]);
        answer.add("result", "success");
        answer.add("versioncode", String.valueOf(me.privateVersion));
        return answer;
    }

    /** reqid -> [user, SMS code] of the pending unbindings of security phones. */
    private final Map<String, String[]> securityPhoneCancels = new ConcurrentHashMap<>();

    /**
     * Unbinding the security phone (JSON): a get without req sends an SMS code to the bound number (the log; answer
     * {"reqid"}), none bound: 404; a set {"smscode","reqid"} with that code removes the number from the private info
     * ("success"), a wrong code 401 (both refusals as internal-server-error with the JSON text the app shows).
     */
    private Xml cancelSecurityPhone(String user, Xml payload) {
        State.Account me = state.accounts.get(user);
        Xml answer = new Xml(payload.name, payload.ns);
        String text = payload.childText("req");
        if (text == null || text.isBlank()) {
            String phone = me.privateProps.get("securityphone");
            if (phone == null || phone.isEmpty()) return errorText("internal-server-error", 404, "no security phone bound");
            String reqid = UUID.randomUUID().toString();
            String code = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
            securityPhoneCancels.put(reqid, new String[]{user, code});
            Log.log("SMS code for " + phone + " (unbind the security phone of " + user + "): " + code);
            JsonObject result = new JsonObject();
            result.addProperty("reqid", reqid);
            return answer.add("result", result.toString());
        }
        JsonObject req = JsonParser.parseString(text).getAsJsonObject();
        String reqid = req.has("reqid") ? req.get("reqid").getAsString() : "";
        String[] pending = securityPhoneCancels.get(reqid);
        if (pending == null || !pending[0].equals(user) || !req.has("smscode") || !pending[1].equals(req.get("smscode").getAsString())) {
            return errorText("internal-server-error", 401, "wrong verification code");
        }
        securityPhoneCancels.remove(reqid);
        me.privateProps.remove("securityphone");
        me.privateVersion++;
        Log.log("security phone of " + user + " unbound");
        return answer.add("result", "success");
    }

    /** Private properties as JSON in req ("on"/"off" or a number); the answer: "success" and the new version. */
    private Xml setPrivateProperties(String user, Xml payload) {
        JsonObject req = JsonParser.parseString(payload.childText("req") == null ? "{}" : payload.childText("req")).getAsJsonObject();
        State.Account me = state.accounts.get(user);
        for (Map.Entry<String, JsonElement> e : req.entrySet()) me.privateProps.put(e.getKey(), e.getValue().getAsString());
        me.privateVersion++;
        Xml answer = new Xml(payload.name, payload.ns);
        answer.add("result", "success");
        answer.add("versioncode", String.valueOf(me.privateVersion));
        return answer;
    }

    /**
     * A contact's remark ({"name", "alias"}) or a group's special-attention list ({"name", "focusList"}), JSON in req,
     * kept for the user: answered "success" and the new version as userpropertiesset is; the private info, which holds
     * them in withProperties, goes to the user's sessions (presence.privateprop.update.info) and comes with each sync.
     */
    private Xml setExProperties(String user, Xml payload) {
        JsonObject req = JsonParser.parseString(payload.childText("req") == null ? "{}" : payload.childText("req")).getAsJsonObject();
        String name = req.has("name") ? req.get("name").getAsString() : "";
        if (name.isEmpty()) return errorText("bad-request", 400, "no name");
        State.Account me = state.accounts.get(user);
        if (req.has("alias")) me.aliases.put(name, req.get("alias").getAsString());
        if (req.has("focusList")) me.focusLists.put(name, req.get("focusList").getAsString());
        me.privateVersion++;
        Log.log("properties of " + user + " for " + name + ": " + req);
        Xml props = XmppServer.properties(new String[][]{{"presence.privateprop.update.info", Base64.getEncoder().encodeToString(privateInfo(me).toByteArray())}});
        toOwnSessions(user, props);
        Xml answer = new Xml(payload.name, payload.ns);
        answer.add("result", "success");
        answer.add("versioncode", String.valueOf(me.privateVersion));
        return answer;
    }

    /**
     * The push switch of one chat (plain children: with = a contact's JID or a group's name, status open / close), kept
     * for the user and sent in the private info's withProperties.pushstatus (value true: closed; the app keeps the
     * opposite as its pushStatus, SyncManager.doPushStatus), which goes at once to the user's sessions as
     * setExProperties' does; the answer "success" (PushStatusIq.isSuccess).
     */
    private Xml pushStatus(String user, Xml payload) {
        String with = payload.childText("with");
        String status = payload.childText("status");
        if (with == null || with.isBlank() || !("open".equals(status) || "close".equals(status))) {
            return errorText("bad-request", 400, "pushstatus needs with and status open or close");
        }
        State.Account me = state.accounts.get(user);
        me.pushClosed.put(with, "close".equals(status));
        me.privateVersion++;
        Log.log("push of " + user + " for " + with + ": " + status);
        toOwnSessions(user, XmppServer.properties(new String[][]{{"presence.privateprop.update.info", Base64.getEncoder().encodeToString(privateInfo(me).toByteArray())}}));
        Xml answer = new Xml(payload.name, payload.ns);
        answer.add("result", "success");
        return answer;
    }

    /** A presence from the user to his own sessions, carrying the properties (his data changed on the server). */
    private void toOwnSessions(String user, Xml props) {
        xmpp.deliver(user, null, new Xml("presence", null).attr("from", user + "@" + state.domain).attr("to", user + "@" + state.domain).add(props).toString());
    }

    /** Being found by phone number or id: set (JSON, the one non-empty key) or asked (get: JSON of both). */
    private Xml searchSwitch(String user, Xml payload) {
        State.Account me = state.accounts.get(user);
        Xml answer = new Xml(payload.name, payload.ns);
        String text = payload.childText("req");
        if (text == null || text.isBlank()) {
            JsonObject both = new JsonObject();
            both.addProperty("phonesearch", me.privateProps.getOrDefault("phonesearch", "on"));
            both.addProperty("akeyidsearch", me.privateProps.getOrDefault("akeyidsearch", "on"));
            answer.add("result", both.toString());
            return answer;
        }
        JsonObject req = JsonParser.parseString(text).getAsJsonObject();
        for (String key : new String[]{"phonesearch", "akeyidsearch"}) {
            String v = req.has(key) ? req.get(key).getAsString() : "";
            if (!v.isEmpty()) me.privateProps.put(key, v);
        }
        me.privateVersion++;
        answer.add("result", "success");
        answer.add("versioncode", String.valueOf(me.privateVersion));
        return answer;
    }

    /** The bytes the user's uploads hold in the file store, and the limit of the settings. */
    private Message capacity(String user) {
        long used = 0;
        for (Map.Entry<String, byte[]> f : state.files.entrySet()) {
            if (user.equals(state.fileOwners.get(f.getKey()))) used += f.getValue().length;
        }
        long max = Long.parseLong(state.settings.getProperty("capacity.max.bytes", "1073741824"));
        DynamicMessage.Builder resp = builder("GetSeaweedfsCapacityResponse");
        set(resp, "currentcapacity", used);
        set(resp, "maxcapacity", max);
        set(resp, "isCapacityLimit", max > 0); // whether a limit applies (capacity.max.bytes 0: none)
        return resp.build();
    }

    /** A token for the form upload (/qiniu/upload): the user and the size it allows, checked there. */
    private Message qiniuToken(String user, DynamicMessage req) {
        long size = Long.parseLong(string(req, "size"));
        long max = Long.parseLong(state.settings.getProperty("upload.max.bytes", "104857600"));
        DynamicMessage.Builder resp = builder("GetUploadToketResponse");
        if (size < 0 || size > max) {
            set(resp, "result", fail(413, "file size " + size + " not in 0.." + max));
        } else {
            String token = UUID.randomUUID().toString();
            state.uploadTokens.put(token, user);
            set(resp, "uploadToken", token);
            set(resp, "result", ok());
        }
        return resp.build();
    }

    /** The devices that logged in to the account; the first is its main trusted one. */
    private Message deviceList(String user) {
        State.Account me = state.accounts.get(user);
        DynamicMessage.Builder resp = builder("DeviceAuthListResponse");
        for (State.Device d : me.devices.values()) {
            DynamicMessage.Builder i = builder("AuthDeviceInfo");
            set(i, "authDeviceType", !d.authorised ? "UnTrustDevice" : d.resource.equals(me.trustedResource) ? "MainTrustDevice" : "AuthDeviceType_NONE");
            set(i, "devicename", d.name);
            set(i, "currentlogintime", d.loginTime);
            set(i, "ip", d.ip);
            set(i, "appversion", d.appVersion);
            set(i, "isOnline", xmpp.online.getOrDefault(user, Map.of()).containsKey(d.resource));
            set(i, "deviceid", d.resource);
            set(resp, "authDeviceList", i.build());
        }
        set(resp, "result", ok());
        return resp.build();
    }

    /**
     * Signs another device of the account out (and with cancel, takes its authorisation back): its session gets a
     * conflict stream error whose text the app shows on that device (XMPPConnectionManager: login code 901). The
     * device in use may take back only its own authorisation (the app then signs itself out).
     */
    private Message offlineDevice(String user, String resource, String deviceId, boolean cancel) {
        State.Account me = state.accounts.get(user);
        State.Device d = me.devices.get(deviceId);
        DynamicMessage.Builder resp = builder(cancel ? "CancelAuthDeviceResponse" : "OfflienTrustDeviceResponse");
        String refused = d == null ? "no such device: " + deviceId : deviceId.equals(resource) && !cancel ? "this is the device in use" : null;
        if (refused != null) {
            Log.log((cancel ? "cancelauthdevice" : "offlinetrustdevice") + " of " + user + "/" + deviceId + " from " + user + "/" + resource + " refused: " + refused);
            set(resp, "result", fail(d == null ? 404 : 400, refused));
        } else {
            if (cancel) d.authorised = false;
            if (cancel && deviceId.equals(me.trustedResource)) me.trustedResource = null;
            XmppServer.Session s = deviceId.equals(resource) ? null : xmpp.online.getOrDefault(user, Map.of()).get(deviceId);
            if (s != null) {
                s.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/><text xmlns='urn:ietf:params:xml:ns:xmpp-streams'>"
                        + (cancel ? "This device's authorization was removed" : "This device was signed out") + " from another device of "
                        + user + "</text></stream:error></stream:stream>");
                s.close();
            }
            Log.log((cancel ? "authorisation taken back from " : "signed out: ") + user + "/" + deviceId + " (" + d.name + ", "
                    + (s != null ? "its session ended" : "not online") + ") by " + user + "/" + resource);
            set(resp, "result", ok());
        }
        return resp.build();
    }

    private static final String[] VOTE_REQUESTS = {"create", "MucVoteCreateRequest", "vote", "MucVoteRequest", "list", "MucVoteInfoListRequest",
            "query", "MucVoteInfoQueryRequest", "optionresult", "MucVoteOptionResultRequest", "close", "MucVoteCloseRequest", "delete", "MucVoteDeleteRequest"};
    private static final String[] VOTE_RESPONSES = {"create", "MucVoteCreateResponse", "vote", "MucVoteResponse", "list", "MucVoteInfoListResponse",
            "query", "MucVoteInfoQueryResponse", "optionresult", "MucVoteOptionResultResponse", "close", "MucVoteCloseResponse", "delete", "MucVoteDeleteResponse"};

    private static String pick(String[] pairs, String key) {
        for (int i = 0; i < pairs.length; i += 2) if (pairs[i].equals(key)) return pairs[i + 1];
        return null;
    }

    /**
     * The votes of a group: made by the owner (or any member when the group allows members to
     * vote), one ballot each with at most the vote's number of choices, closed or deleted by their
     * maker or the owner. The answers the app reads are the result's code and description; the
     * description tells the vote's state.
     */
    private Message vote(String user, String op, Xml payload) throws Exception {
        DynamicMessage req = request(pick(VOTE_REQUESTS, op), payload);
        DynamicMessage.Builder resp = builder(pick(VOTE_RESPONSES, op));
        String name = string(req, "mucroomname");
        if (name == null) name = "";
        if (name.contains("@")) name = name.substring(0, name.indexOf('@'));
        State.Group g = state.groups.get(name);
        if (op.equals("optionresult") && g == null) {
            // asked without a group name: the vote is found by its id among the user's groups
            for (State.Group x : state.groupsOf(user)) if (x.votes.containsKey(Long.parseLong(string(req, "mucVoteId")))) g = x;
        }
        if (g == null || !g.members.contains(user)) {
            set(resp, "result", fail(404, "group not found: " + name));
            return resp.build();
        }
        if (op.equals("create")) {
            if (!g.owner.equals(user) && !Boolean.TRUE.equals(g.props.get("allowMembersVote"))) {
                set(resp, "result", fail(403, "only the owner starts a vote in " + g.nickname));
                return resp.build();
            }
            List<?> options = list(req, "optionList");
            if (string(req, "subject").isBlank() || options.size() < 2) {
                set(resp, "result", fail(400, "a vote needs a subject and two options"));
                return resp.build();
            }
            State.Vote v = new State.Vote();
            v.id = g.votes.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
            v.creator = user;
            v.subject = string(req, "subject");
            for (Object o : options) v.options.add(String.valueOf(o));
            v.maxChoices = Math.max(1, Integer.parseInt(string(req, "maxUserOptionCount")));
            g.votes.put(v.id, v);
            Log.log("vote " + v.id + " in " + g.name + " by " + user + ": " + v.subject + " " + v.options);
            DynamicMessage.Builder info = builder("MucVoteMessageInfo");
            for (String o : v.options) set(info, "optionList", o);
            set(info, "subject", v.subject);
            set(info, "mucVoteId", v.id);
            xmpp.voteMessage(user, g, "muc_vote", Base64.getEncoder().encodeToString(info.build().toByteArray()));
            set(resp, "mucVoteId", v.id);
            set(resp, "result", ok());
            return resp.build();
        }
        if (op.equals("list")) {
            StringBuilder sb = new StringBuilder();
            for (State.Vote v : new java.util.TreeMap<>(g.votes).values()) sb.append(sb.length() == 0 ? "" : "\n").append(describe(v));
            set(resp, "result", fail(0, sb.toString()));
            return resp.build();
        }
        State.Vote v = g.votes.get(Long.parseLong(string(req, "mucVoteId")));
        if (v == null) {
            set(resp, "result", fail(404, "no such vote: " + string(req, "mucVoteId")));
            return resp.build();
        }
        switch (op) {
            case "vote": {
                List<Integer> chosen = new ArrayList<>();
                Object mine = req.getField(req.getDescriptorForType().findFieldByName("myVotedResult"));
                for (Object i : list((DynamicMessage) mine, "optionIndex")) chosen.add(((Number) i).intValue());
                if (v.closed) set(resp, "result", fail(409, "the vote is closed"));
                else if (v.ballots.containsKey(user)) set(resp, "result", fail(409, "already voted"));
                else if (chosen.isEmpty() || chosen.size() > v.maxChoices || chosen.stream().anyMatch(i -> i < 0 || i >= v.options.size()))
                    set(resp, "result", fail(400, "choose 1 to " + v.maxChoices + " of the " + v.options.size() + " options"));
                else {
                    v.ballots.put(user, chosen);
                    set(resp, "result", fail(0, describe(v)));
                }
                break;
            }
            case "query":
                set(resp, "result", fail(0, describe(v)));
                break;
            case "optionresult": {
                int option = Integer.parseInt(string(req, "optionIndex"));
                List<String> voters = new ArrayList<>();
                for (Map.Entry<String, List<Integer>> b : v.ballots.entrySet()) if (b.getValue().contains(option)) voters.add(b.getKey());
                Collections.sort(voters);
                set(resp, "result", fail(0, String.join(",", voters)));
                break;
            }
            default: // close, delete
                if (!user.equals(v.creator) && !user.equals(g.owner)) {
                    set(resp, "result", fail(403, "only the vote's maker or the owner"));
                } else {
                    if (op.equals("close")) v.closed = true; else g.votes.remove(v.id);
                    set(resp, "result", ok());
                }
        }
        return resp.build();
    }

    private static final String[] CHECK_IN_REQUESTS = {"set", "MucSignInRequest", "record", "MucSignInRecordRequest",
            "ranking", "MucSignInRankingQueryRequest", "reset", "MucSignInResetRequest"};
    private static final String[] CHECK_IN_RESPONSES = {"set", "MucSignInResponse", "record", "MucSignInRecordResponse",
            "ranking", "MucSignInRankingResult", "reset", "MucSignInResetResponse"};

    /**
     * A group's check-in, from its setting (signInSwitch on; signInAuto for an automatic one): a member checks in once a
     * day (set); record tells a member's days, ranking lists the members by their days (where the check-in is not
     * public, a member who is not the owner or a manager sees only his own), reset (the owner or a manager) clears them.
     */
    private Message checkIn(String user, String op, Xml payload) throws Exception {
        DynamicMessage req = request(pick(CHECK_IN_REQUESTS, op), payload);
        DynamicMessage.Builder resp = builder(pick(CHECK_IN_RESPONSES, op));
        State.Group g = groupOf(user, string(req, "mucroomname"));
        if (g == null) {
            set(resp, "result", fail(404, "group not found: " + string(req, "mucroomname")));
            return resp.build();
        }
        boolean manager = g.owner.equals(user) || ((List<?>) g.props.getOrDefault("mucroomManagers", List.of())).contains(user);
        boolean open = Boolean.TRUE.equals(g.props.get("signInPublic")) || manager;
        java.time.LocalDate today = java.time.LocalDate.now();
        switch (op) {
            case "set":
                if (!Boolean.TRUE.equals(g.props.get("signInSwitch"))) {
                    set(resp, "result", fail(403, "check-in is off in " + g.nickname));
                } else if (bool(req, "isAutoSignin") && !Boolean.TRUE.equals(g.props.get("signInAuto"))) {
                    set(resp, "result", fail(403, "automatic check-in is off in " + g.nickname));
                } else if (!g.checkIns.computeIfAbsent(user, k -> new java.util.concurrent.ConcurrentSkipListSet<>()).add(today)) {
                    set(resp, "result", fail(409, "already checked in today"));
                } else {
                    Log.log("check-in of " + user + " in " + g.name + ": " + checkInDays(g, user));
                    set(resp, "result", fail(0, checkInDays(g, user)));
                }
                break;
            case "record": {
                String who = string(req, "username").isEmpty() ? user : string(req, "username");
                set(resp, "result", open || who.equals(user) ? fail(0, checkInDays(g, who)) : fail(403, "the check-in of " + g.nickname + " is not public"));
                break;
            }
            case "ranking": {
                List<String> ranked = new ArrayList<>();
                for (String m : g.members) if (!g.checkIns.getOrDefault(m, Collections.emptySortedSet()).isEmpty() && (open || m.equals(user))) ranked.add(m);
                ranked.sort(Comparator.comparing((String m) -> -g.checkIns.get(m).size()).thenComparing(m -> -inARow(g.checkIns.get(m))).thenComparing(m -> m));
                for (String m : ranked) {
                    DynamicMessage.Builder info = builder("UserMucSignInInfo");
                    set(info, "username", m);
                    set(info, "allSigninCount", g.checkIns.get(m).size());
                    set(info, "continuousSigninCount", inARow(g.checkIns.get(m)));
                    set(info, "userNickname", state.accounts.containsKey(m) ? state.accounts.get(m).nickname : m);
                    set(resp, "userRankingList", info.build());
                }
                set(resp, "result", ok());
                break;
            }
            default: // reset
                if (!manager) {
                    set(resp, "result", fail(403, "only the owner or a manager resets the check-in"));
                } else {
                    g.checkIns.clear();
                    Log.log("check-in of " + g.name + " reset by " + user);
                    set(resp, "result", ok());
                }
        }
        return resp.build();
    }

    /** "<n> days in a row, <m> in all": a member's check-in days. */
    private static String checkInDays(State.Group g, String member) {
        java.util.SortedSet<java.time.LocalDate> days = g.checkIns.getOrDefault(member, Collections.emptySortedSet());
        return member + ": " + inARow(days) + " days in a row, " + days.size() + " in all";
    }

    /** The days checked in one after another up to today (or yesterday, before today's check-in). */
    private static long inARow(java.util.SortedSet<java.time.LocalDate> days) {
        java.time.LocalDate d = days.contains(java.time.LocalDate.now()) ? java.time.LocalDate.now() : java.time.LocalDate.now().minusDays(1);
        long n = 0;
        for (; days.contains(d); d = d.minusDays(1)) n++;
        return n;
    }

    /** reqid -> [user, SMS code] of the pending account cancellations. */
    private final Map<String, String[]> cancelCodes = new ConcurrentHashMap<>();

    /** The SMS code that confirms cancelling the account, "sent" to its phone (the log). */
    private Message cancelCode(String user) {
        State.Account me = state.accounts.get(user);
        String reqid = UUID.randomUUID().toString();
        String code = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
        cancelCodes.put(reqid, new String[]{user, code});
        Log.log("SMS code for " + me.phone + " (cancel account " + user + "): " + code);
        DynamicMessage.Builder resp = builder("CancelUserSmscodeResponse");
        set(resp, "reqid", reqid);
        set(resp, "result", ok());
        return resp.build();
    }

    /**
     * The cancellation applied for with the request's SMS code: kept as the account's pending
     * application, and the account removed once setting cancel.wait.seconds (default 0) passed,
     * unless the application was withdrawn (canceluserapplycancel) by then.
     */
    private Message cancelSubmit(String user, DynamicMessage req) {
        String[] pending = cancelCodes.get(string(req, "reqid"));
        DynamicMessage.Builder resp = builder("CancelUserSubResponse");
        if (pending == null || !pending[0].equals(user) || !pending[1].equals(string(req, "smscode"))) {
            set(resp, "result", fail(401, "wrong verification code"));
            return resp.build();
        }
        cancelCodes.remove(string(req, "reqid"));
        State.Account me = state.accounts.get(user);
        me.cancelReason = string(req, "reason");
        long applied = System.currentTimeMillis();
        me.cancelApplied = applied;
        long wait = Long.parseLong(state.settings.getProperty("cancel.wait.seconds", "0"));
        Log.log("cancellation of " + user + " applied for (" + me.cancelReason + "), removal in " + wait + " s");
        java.util.concurrent.CompletableFuture.delayedExecutor(Math.max(wait * 1000, 500), java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
            if (me.cancelApplied == applied) xmpp.removeAccount(user);
        });
        set(resp, "result", ok());
        return resp.build();
    }

    /** The account's pending cancellation: whether one is applied for, its reason and time. */
    private Message cancelInfo(String user) {
        State.Account me = state.accounts.get(user);
        DynamicMessage.Builder resp = builder("CancelUserApplyInfoResponse");
        set(resp, "isApplying", me.cancelApplied > 0);
        if (me.cancelApplied > 0) {
            set(resp, "applyReason", me.cancelReason);
            set(resp, "applyTimestamp", me.cancelApplied);
        }
        set(resp, "result", ok());
        return resp.build();
    }

    /** Withdraws the pending cancellation. */
    private Message cancelRevoke(String user) {
        State.Account me = state.accounts.get(user);
        if (me.cancelApplied == 0) return withResult("CancelUserApplyCancelResponse", fail(404, "no cancellation applied for"));
        me.cancelApplied = 0;
        Log.log("cancellation of " + user + " withdrawn");
        return withResult("CancelUserApplyCancelResponse", ok());
    }

    /**
     * The workspace's applications: a workflow application (type 1) for each workflow definition of the settings, then a
     * web application (type 0) for each setting webapp.<id>=<name>; <url> (a flutter:// url opens a Flutter page).
     */
    private Message externalApps() {
        DynamicMessage.Builder resp = builder("ExternalApplicationsResponse");
        int order = 0;
        for (String prefix : new String[]{"workflow.", "webapp."}) {
            for (String key : new java.util.TreeSet<>(state.settings.stringPropertyNames())) {
                if (!key.startsWith(prefix)) continue;
                String id = key.substring(prefix.length());
                String[] value = state.settings.getProperty(key).split(";");
                DynamicMessage.Builder a = builder("ExternalApplication");
                set(a, "id", id);
                set(a, "appType", prefix.equals("workflow.") ? 1 : 0);
                set(a, "name", value[0].trim());
                if (prefix.equals("workflow.")) set(a, "workflowType", id); else set(a, "appUrl", value.length > 1 ? value[1].trim() : "");
                set(a, "order", order++);
                set(resp, "applications", a.build());
            }
        }
        set(resp, "result", ok());
        return resp.build();
    }

    /** A review (scored items) in a group, made by a member; its id numbers the group's reviews. */
    private Message reviewCreate(String user, DynamicMessage req) {
        State.Group g = groupOf(user, string(req, "mucroomname"));
        DynamicMessage.Builder resp = builder("MucReviewCreateResponse");
        if (g == null) {
            set(resp, "result", fail(404, "group not found: " + string(req, "mucroomname")));
        } else if (string(req, "subject").isBlank() || list(req, "mucReviewItemList").isEmpty()) {
            set(resp, "result", fail(400, "a review needs a subject and an item"));
        } else {
            long id = g.reviews.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
            DynamicMessage.Builder info = builder("MucReviewInfo");
            set(info, "mucReviewId", id);
            set(info, "originator", user);
            set(info, "subject", string(req, "subject"));
            set(info, "status", "Running");
            for (Object item : list(req, "mucReviewItemList")) set(info, "mucReviewItemList", item);
            for (Object att : list(req, "attachmentList")) set(info, "attachmentList", string((DynamicMessage) att, "key"));
            FieldDescriptor scope = req.getDescriptorForType().findFieldByName("visiblePersonnel");
            if (req.hasField(scope)) info.setField(info.getDescriptorForType().findFieldByName("visiblePersonnel"), req.getField(scope));
            g.reviews.put(id, info.build());
            Log.log("review " + id + " in " + g.name + " by " + user + ": " + string(req, "subject"));
            DynamicMessage.Builder message = builder("MucReviewMessageInfo");
            set(message, "subject", string(req, "subject"));
            for (Object att : list(req, "attachmentList")) set(message, "attachmentList", att);
            set(message, "mucReviewId", id);
            xmpp.voteMessage(user, g, "muc_review", Base64.getEncoder().encodeToString(message.build().toByteArray()));
            set(resp, "mucReviewId", id);
            set(resp, "result", ok());
        }
        return resp.build();
    }

    /** A member's answer (scores, feedback) to a review of his group, once; kept with him as reviewer. */
    private Message reviewAnswer(String user, DynamicMessage req) {
        State.Group g = groupOf(user, string(req, "mucroomname"));
        long id = Long.parseLong(string(req, "mucReviewId"));
        DynamicMessage.Builder resp = builder("MucReviewResponse");
        if (g == null || !g.reviews.containsKey(id)) {
            set(resp, "result", fail(404, "no such review in your groups: " + id));
            return resp.build();
        }
        DynamicMessage review = (DynamicMessage) g.reviews.get(id);
        if ("Closed".equals(((com.google.protobuf.Descriptors.EnumValueDescriptor) review.getField(review.getDescriptorForType().findFieldByName("status"))).getName())) {
            set(resp, "result", fail(409, "the review is closed"));
            return resp.build();
        }
        Map<String, Message> answers = g.reviewAnswers.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
        DynamicMessage.Builder answer = ((DynamicMessage) req.getField(req.getDescriptorForType().findFieldByName("myReviewedResult"))).toBuilder();
        set(answer, "reviewer", user);
        if (answers.putIfAbsent(user, answer.build()) != null) {
            set(resp, "result", fail(409, "you have answered this review"));
        } else {
            Log.log("review " + id + " in " + g.name + " answered by " + user);
            set(resp, "result", ok());
        }
        return resp.build();
    }

    /** A review of the user's group by its id, with the answers given so far (his own as myReviewResult). */
    private Message reviewQuery(String user, DynamicMessage req) {
        State.Group g = groupOf(user, string(req, "mucroomname"));
        long id = Long.parseLong(string(req, "mucReviewId"));
        Message info = g == null ? null : g.reviews.get(id);
        DynamicMessage.Builder resp = builder("MucReviewInfoQueryResponse");
        if (info != null) {
            Map<String, Message> answers = g.reviewAnswers.getOrDefault(id, Collections.emptyMap());
            DynamicMessage.Builder result = builder("MucReviewResult");
            set(result, "myReviewResult", answers.get(user));
            List<String> reviewers = new ArrayList<>(answers.keySet());
            Collections.sort(reviewers);
            for (String r : reviewers) set(result, "userReviewResultList", answers.get(r));
            set(result, "totalCount", answers.size());
            DynamicMessage.Builder full = ((DynamicMessage) info).toBuilder();
            set(full, "result", result.build());
            set(resp, "mucReviewInfo", full.build());
        }
        return resp.build();
    }

    /** The group named (simple name or JID) when the user is one of its members, else null. */
    private State.Group groupOf(String user, String name) {
        if (name == null) return null;
        if (name.contains("@")) name = name.substring(0, name.indexOf('@'));
        State.Group g = state.groups.get(name);
        return g != null && g.members.contains(user) ? g : null;
    }

    /** "subject: option 2, option 1 (3 voters, open)". */
    private static String describe(State.Vote v) {
        StringBuilder sb = new StringBuilder(v.subject).append(":");
        for (int i = 0; i < v.options.size(); i++) {
            final int index = i;
            long n = v.ballots.values().stream().filter(b -> b.contains(index)).count();
            sb.append(i == 0 ? " " : ", ").append(v.options.get(i)).append(" ").append(n);
        }
        return sb.append(" (").append(v.ballots.size()).append(" voters, ").append(v.closed ? "closed" : "open").append(")").toString();
    }

    private Message complaintKey(String user) {
        DynamicMessage.Builder resp = builder("ComplainKeyResponse");
        set(resp, "key", state.accounts.get(user).complaintKey);
        set(resp, "result", ok());
        return resp.build();
    }

    /**
     * The user's complaints about one target (id "<user>:<target>"), 20 from the 1-based index;
     * their contents under the user's complaint key (AES/ECB, Base64), pictures under /files/.
     */
    private Message complaintHistory(String user, DynamicMessage req) throws Exception {
        State.Account me = state.accounts.get(user);
        String id = string(req, "id");
        List<State.Complaint> mine = new ArrayList<>();
        for (State.Complaint c : me.complaints) if (c.key.equals(id)) mine.add(0, c);
        int from = Math.max(1, Integer.parseInt(string(req, "index"))) - 1;
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(Base64.getDecoder().decode(me.complaintKey), "AES"));
        DynamicMessage.Builder resp = builder("ComplainHistoryResponse");
        for (State.Complaint c : mine.subList(Math.min(from, mine.size()), Math.min(from + 20, mine.size()))) {
            DynamicMessage.Builder i = builder("ComplainInfo");
            set(i, "id", c.id);
            set(i, "phone", me.phone);
            set(i, "submittime", c.time);
            set(i, "complainType", c.type);
            set(i, "content", Base64.getEncoder().encodeToString(aes.doFinal(c.content.getBytes(StandardCharsets.UTF_8))));
            if (!c.images.isEmpty()) set(i, "firstImageFile", c.images.get(0));
            for (String img : c.images) set(i, "imageFile", img);
            set(resp, "info", i.build());
        }
        set(resp, "id", id);
        set(resp, "downloadPrefix", "/files/");
        set(resp, "totalCount", mine.size());
        set(resp, "result", ok());
        return resp.build();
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
        pushPublicInfo(me, req);
        DynamicMessage.Builder resp = builder("UserPublicSetResponse");
        set(resp, "versioncode", me.version);
        set(resp, "result", ok());
        return resp.build();
    }

    /**
     * A change of the account's public info, to its sessions and its friends': a presence from it whose property
     * presence.prop.update.info is the Base64 of UserPublicPresenceMessage (the changed fields, its new version).
     */
    private void pushPublicInfo(State.Account me, Message fields) {
        DynamicMessage.Builder msg = builder("UserPublicPresenceMessage");
        set(msg, "username", me.name);
        set(msg, "userversioncode", me.version);
        set(msg, "friendsversioncode", state.friendsVersion);
        set(msg, "updateFields", fields);
        Xml props = XmppServer.properties(new String[][]{{"presence.prop.update.info", Base64.getEncoder().encodeToString(msg.build().toByteArray())}});
        List<String> to = new ArrayList<>(state.friendsOf(me.name));
        to.add(me.name);
        for (String u : to) {
            xmpp.deliver(u, null, new Xml("presence", null).attr("from", me.name + "@" + state.domain).attr("to", u + "@" + state.domain).add(props).toString());
        }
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
            pushSubscribed(state.accounts.get(user), other, null);
        }
        return resp.build();
    }

    /**
     * A friendship ended by remover (a roster remove), to the other one's sessions (kept while he is offline): a
     * presence of type unsubscribed from the remover with the newsubscribe x, whose SubscribedMessage (type
     * UnSubscribed) names the remover as the subscriber; the app removes the friend of subscriberUserinfo.
     */
    void pushUnsubscribed(State.Account remover, State.Account other) {
        String presence = new Xml("presence", null).attr("type", "unsubscribed").attr("from", remover.name + "@" + state.domain)
                .attr("to", other.name + "@" + state.domain).add(newSubscribe("UnSubscribed", remover, other)).toString();
        if (!xmpp.deliver(other.name, null, presence)) state.storeOffline(other.name, presence);
    }

    /**
     * A friendship made, to both users' sessions: a presence from the other one carrying the newsubscribe x (both
     * users' public info, the new friends version), which the app reads to add the new friend to its contacts. The
     * authorizer's copy carries answerId, the id of his subscribed presence that it answers (null: none).
     */
    void pushSubscribed(State.Account subscriber, State.Account authorizer, String answerId) {
        Xml x = newSubscribe("Subscribed", subscriber, authorizer);
        for (State.Account[] pair : new State.Account[][] {{subscriber, authorizer}, {authorizer, subscriber}}) {
            xmpp.deliver(pair[0].name, null, new Xml("presence", null).attr("from", pair[1].name + "@" + state.domain)
                    .attr("to", pair[0].name + "@" + state.domain).attr("id", pair[0] == authorizer ? answerId : null).add(x).toString());
        }
    }

    /** {@code <x xmlns=".../presence/newsubscribe">}: the Base64 of a SubscribedMessage of that type between the two. */
    private Xml newSubscribe(String type, State.Account subscriber, State.Account authorizer) {
        DynamicMessage.Builder msg = builder("SubscribedMessage");
        set(msg, "type", type);
        set(msg, "authorizer", authorizer.name);
        set(msg, "authorizerJID", authorizer.name + "@" + state.domain);
        set(msg, "authorizerUserinfo", publicInfo(authorizer));
        set(msg, "subscriber", subscriber.name);
        set(msg, "subscriberJID", subscriber.name + "@" + state.domain);
        set(msg, "subscriberUserinfo", publicInfo(subscriber));
        set(msg, "friendsVersioncode", state.friendsVersion);
        Xml x = new Xml("x", "http://akey.im/protocol/xmpp/presence/newsubscribe");
        x.text = Base64.getEncoder().encodeToString(msg.build().toByteArray());
        return x;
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

    /** The account the filter names (its name, id or phone number), with its public info and whether it is a friend. */
    private Message userBasic(String user, DynamicMessage req) {
        String filter = string(req, "filter");
        State.Account a = state.findAccount(filter);
        for (State.Account x : state.accounts.values()) if (a == null && filter.equals(x.settings.get("akeyid"))) a = x;
        DynamicMessage.Builder resp = builder("UserBasicGetResponse");
        if (a == null) {
            set(resp, "result", fail(404, "user not found: " + filter));
            return resp.build();
        }
        DynamicMessage.Builder info = builder("UserBasicSearchInfo");
        set(info, "user", stranger(a));
        set(info, "isFriend", state.friendsOf(user).contains(a.name));
        set(info, "akeyid", a.settings.getOrDefault("akeyid", a.name));
        set(resp, "users", info.build());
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
    private Message uploadToken(String user, DynamicMessage req) {
        long size = Long.parseLong(string(req, "size"));
        long max = Long.parseLong(state.settings.getProperty("upload.max.bytes", "104857600"));
        DynamicMessage.Builder resp = builder("GetSeaweedfsUploadTokenResponse");
        if (size <= 0 || size > max) {
            set(resp, "result", fail(413, "file size " + size + " not in 1.." + max));
        } else {
            String fid = Long.toHexString(System.nanoTime()) + "," + Long.toHexString(Double.doubleToLongBits(Math.random()));
            state.fileOwners.put(fid, user);
            if ("LogRecord".equals(string(req, "type"))) state.logFiles.add(fid); // the app's log zip: kept on disk when put
            set(resp, "fid", fid);
            set(resp, "result", ok());
        }
        return resp.build();
    }

    /** The user's other online resources, each as DesktopStatusInfo (deviceStatus NONE: online), for the Messages row. */
    private Message desktopStatusList(String user, String resource) {
        DynamicMessage.Builder resp = builder("DesktopStatusListResponse");
        for (String r : xmpp.online.getOrDefault(user, Map.of()).keySet()) if (!r.equals(resource)) set(resp, "desktopStatusInfos", desktopStatus(r));
        set(resp, "result", ok());
        return resp.build();
    }

    static Message desktopStatus(String resource) {
        DynamicMessage.Builder info = builder("DesktopStatusInfo");
        set(info, "deviceStatus", "DeviceStatus_NONE");
        set(info, "resource", resource);
        return info.build();
    }

    /**
     * Signs another online resource of the user out (DeleteDesktopSessionIQ, the answer an OpBaseResult): its session ends
     * (logged) and the user's remaining sessions get its unavailable presence, which drops it from their desktop list.
     */
    private Message deleteDesktopSession(String user, String resource, String target) {
        XmppServer.Session s = target == null || target.equals(resource) ? null : xmpp.online.getOrDefault(user, Map.of()).get(target);
        if (s == null) return fail(404, "no other session " + target + " of " + user);
        s.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/><text xmlns='urn:ietf:params:xml:ns:xmpp-streams'>"
                + "This session was signed out from another device of " + user + "</text></stream:error></stream:stream>");
        s.goOffline();
        s.close();
        Log.log("desktop session " + user + "/" + target + " signed out by " + user + "/" + resource);
        for (String r : xmpp.online.getOrDefault(user, Map.of()).keySet()) {
            xmpp.deliver(user, r, "<presence type='unavailable' from='" + user + "@" + state.domain + "/" + target + "' to='" + user + "@" + state.domain + "/" + r + "'/>");
        }
        return fail(0, "signed out: " + target); // with its text: an empty OpBaseResult would be an empty answer, which the app can't read
    }

    /** The one-to-one peer whose session id (name-based UUID of "user|peer", as the app makes it) is id, or null. */
    private String peerOf(String user, String id) {
        for (String peer : state.accounts.get(user).peers) {
            if (UUID.nameUUIDFromBytes((user + "|" + peer).getBytes(StandardCharsets.UTF_8)).toString().equals(id)) return peer;
        }
        return null;
    }

    /**
     * A chat deleted from the user's Messages (ChatSessionDeleteResponse): the session is gone (getchatsession: 404) until
     * a new message, the peer's messages still kept for him are dropped, and his other sessions get the session#delsession
     * presence (ChatSessionDeletePresence, from the deleting resource), which clears that chat there.
     */
    private Message deleteSession(String user, String resource, String id) {
        String peer = peerOf(user, id);
        if (peer != null) {
            state.accounts.get(user).peers.remove(peer);
            state.dropOffline(user, stanza -> peer.equals(XmppServer.bare(stanza.attr("from"))));
        }
        DynamicMessage.Builder msg = builder("ChatSessionDeletePresence");
        set(msg, "sessionId", id);
        set(msg, "isClearScreen", true);
        Xml x = new Xml("x", "http://akey.im/protocol/xmpp/presence/session#delsession");
        x.text = Base64.getEncoder().encodeToString(msg.build().toByteArray());
        xmpp.deliver(user, null, new Xml("presence", null).attr("from", user + "@" + state.domain + "/" + resource).attr("to", user + "@" + state.domain).add(x).toString());
        Log.log("session " + id + " of " + user + " deleted" + (peer == null ? "" : " (with " + peer + ")"));
        return withResult("ChatSessionDeleteResponse", ok());
    }

    /**
     * Messages deleted by their sequence numbers (a message, a file, a notice): no longer the user's (nor in his cloud
     * folders or his offline messages); every session of his gets the message#delmessage presence (ChatMessageDeletePresence),
     * which deletes the stored copies there. A number not of his messages: 404.
     */
    private Message deleteMessages(String user, DynamicMessage req) {
        State.Account me = state.accounts.get(user);
        List<?> seqs = list(req, "seqNos");
        if (seqs.isEmpty() || !seqs.stream().allMatch(me.messageSeqs::contains)) {
            return withResult("ChatMessageDeleteResponse", fail(404, "not a message of yours: " + seqs));
        }
        for (Object n : seqs) {
            me.messageSeqs.remove(n);
            me.folderOf.remove(n);
        }
        state.dropOffline(user, stanza -> XmppServer.seqNo(stanza) != null && seqs.contains(XmppServer.seqNo(stanza)));
        Xml x = new Xml("x", "http://akey.im/protocol/xmpp/presence/message#delmessage");
        x.text = Base64.getEncoder().encodeToString(req.toByteArray()); // ChatMessageDeletePresence: the same sessionId and seqNos
        xmpp.deliver(user, null, new Xml("presence", null).attr("from", user + "@" + state.domain).attr("to", user + "@" + state.domain).add(x).toString());
        Log.log("messages " + seqs + " of " + user + " deleted (session " + string(req, "sessionId") + ")");
        return withResult("ChatMessageDeleteResponse", ok());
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
        // an account of this server carries no server id (the app adds "#serverId" to the names of other servers' users)
        set(b, "versioncode", a.version);
        set(b, "nickname", a.nickname);
        if (!a.settings.containsKey("akeyid")) set(b, "akeyid", a.name);
        if (!a.settings.containsKey("sex")) set(b, "sex", "Male"); // an account's sex until it sets one, as at sign-up
        set(b, "phonenumber", a.phone);
        if (!a.settings.containsKey("userRoleId")) set(b, "userRoleId", state.settings.getProperty("user.role"));
        return b.build();
    }

    private Message privateInfo(State.Account a) {
        DynamicMessage.Builder p = builder("UserPrivateSyncResponse");
        for (Map.Entry<String, String> e : a.privateProps.entrySet()) {
            FieldDescriptor f = fieldLike(p.getDescriptorForType(), e.getKey());
            if (f != null) set(p, f.getName(), f.getJavaType() == FieldDescriptor.JavaType.BOOLEAN ? onOff(e.getValue()) : e.getValue());
        }
        DynamicMessage.Builder with = builder("UserPrivateWithProperties");
        for (Map.Entry<String, String> e : a.aliases.entrySet()) set(with, "alias", withString(e));
        for (Map.Entry<String, String> e : a.focusLists.entrySet()) set(with, "focusList", withString(e));
        for (Map.Entry<String, Boolean> e : new java.util.TreeMap<>(a.pushClosed).entrySet()) {
            DynamicMessage.Builder w = builder("UserPrivateWithBoolean");
            set(w, "withId", e.getKey());
            set(w, "value", e.getValue());
            set(with, "pushstatus", w.build());
        }
        if (!a.aliases.isEmpty() || !a.focusLists.isEmpty() || !a.pushClosed.isEmpty()) set(p, "withProperties", with.build());
        set(p, "username", a.name);
        set(p, "versioncode", a.privateVersion);
        return p.build();
    }

    /** A remark or attention list of the private info: the contact's or group's name with its value. */
    private Message withString(Map.Entry<String, String> e) {
        DynamicMessage.Builder w = builder("UserPrivateWithString");
        set(w, "withId", e.getKey());
        set(w, "value", e.getValue());
        return w.build();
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

    /** The field named like key, case and underscores aside (noshot_count -> noshotCount). */
    private static FieldDescriptor fieldLike(Descriptor d, String key) {
        String k = key.replace("_", "");
        for (FieldDescriptor f : d.getFields()) if (f.getName().equalsIgnoreCase(k)) return f;
        return null;
    }

    private static boolean onOff(String v) {
        return "on".equals(v) || "true".equals(v) || "open".equals(v) || "pattern".equals(v) || "ABKey".equals(v);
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
        for (Map.Entry<String, Object> p : g.props.entrySet()) {
            if (p.getValue() instanceof List) for (Object v : (List<?>) p.getValue()) set(b, p.getKey(), v); else set(b, p.getKey(), p.getValue());
        }
        for (String m : g.members) {
            DynamicMessage.Builder mi = builder("MucMemberInfo");
            set(mi, "username", m);
            State.Account a = state.accounts.get(m);
            set(mi, "nickname", g.nicknames.getOrDefault(m, a == null ? m : a.nickname));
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
            case ENUM: return v instanceof com.google.protobuf.Descriptors.EnumValueDescriptor ? v : f.getEnumType().findValueByName(s);
            case MESSAGE: return v instanceof Message && ((Message) v).getDescriptorForType() == f.getMessageType() ? v : null;
            default: return null;
        }
    }
}
