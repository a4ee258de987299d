// Stand-in for the app's server: XMPP over TCP (stream, SASL, bind, presence, messages, rosters, rooms, IQs).
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** Accepts XMPP client connections on loopback, one thread per connection. */
public final class XmppServer {
    static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String TLS = "urn:ietf:params:xml:ns:xmpp-tls";
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    static final String SERVER_RECEIPTS = "http://akey.im/protocol/xmpp/extend/server-receipts";
    static final String JIVE_PROPERTIES = "http://www.jivesoftware.com/xmlns/xmpp/properties";
    /** The server's assistant (the app's contact customerservice@<domain>, whose messages go to customerservice.<domain>), no account: its messages are logged. */
    static final String ASSISTANT = "customerservice";

    final State state;
    final CustomIqs customIqs;
    final ServerSocket socket;
    /** Offered as STARTTLS when set (setting xmpp.starttls): the HTTPS key. */
    volatile javax.net.ssl.SSLContext tls;
    /** bare user name -> resource -> session, for the online users. */
    final Map<String, Map<String, Session>> online = new ConcurrentHashMap<>();
    /** What a custom IQ leaves until its answer is sent: run right after it, on the asking session's thread. */
    final ThreadLocal<java.util.List<Runnable>> afterAnswer = ThreadLocal.withInitial(java.util.ArrayList::new);

    public XmppServer(State state, int port) throws IOException {
        this.state = state;
        this.customIqs = new CustomIqs(state, this);
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Thread c = new Thread(new Session(s), "xmpp-" + s.getPort());
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    if (!socket.isClosed()) Log.log("accept failed: " + e);
                }
            }
        }, "xmpp-accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        socket.close();
        for (Map<String, Session> m : online.values()) for (Session s : m.values()) s.close();
    }

    /** Removes a cancelled account: its devices are signed out, its former friends get their new rosters. */
    void removeAccount(String user) {
        java.util.List<String> friends = new java.util.ArrayList<>(state.friendsOf(user));
        state.removeAccount(user);
        Map<String, Session> m = online.remove(user);
        if (m != null) {
            for (Session s : m.values()) {
                s.send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                s.close();
            }
        }
        for (String f : friends) {
            Xml push = new Xml("iq", null).attr("type", "set").attr("id", "push" + System.nanoTime());
            Xml q = new Xml("query", "jabber:iq:roster");
            q.add(new Xml("item", null).attr("jid", user + "@" + state.domain).attr("subscription", "remove"));
            push.add(q);
            deliver(f, null, push.toString());
        }
        Log.log("account " + user + " cancelled and removed");
    }

    boolean isOnline(String user) {
        Map<String, Session> m = online.get(user);
        return m != null && !m.isEmpty();
    }

    /** Sends the stanza to every available resource of the user; false when none is online. */
    boolean deliver(String user, String resource, String stanza) {
        Map<String, Session> m = online.get(user);
        if (m == null || m.isEmpty()) return false;
        if (resource != null && m.containsKey(resource)) {
            m.get(resource).send(stanza);
            return true;
        }
        for (Session s : m.values()) s.send(stanza);
        return true;
    }

    static String bare(String jid) {
        if (jid == null) return null;
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String local(String jid) {
        String b = bare(jid);
        if (b == null) return null;
        int at = b.indexOf('@');
        return at < 0 ? null : b.substring(0, at);
    }

    static String resource(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    static String domainOf(String jid) {
        String b = bare(jid);
        return b.contains("@") ? b.substring(b.indexOf('@') + 1) : b;
    }

    String mucDomain() {
        return "conference." + state.domain;
    }

    static Xml error(Xml stanza, String type, String condition) {
        Xml e = stanza.copy();
        if (e.name.equals("iq")) e.children.clear(); // a refused IQ carries only its error, which the app reads as a refusal
        String from = e.attr("from");
        e.attrs.put("from", e.attr("to") == null ? "" : e.attr("to"));
        if (from != null) e.attrs.put("to", from); else e.attrs.remove("to");
        e.attrs.put("type", "error");
        Xml err = new Xml("error", null).attr("type", type);
        err.add(new Xml(condition, STANZAS));
        e.add(err);
        if (e.attr("from").isEmpty()) e.attrs.remove("from");
        return e;
    }

    /** One client connection. */
    final class Session implements Runnable {
        Socket sock;
        OutputStream out;
        /** Set by a STARTTLS: the TLS socket the stream goes on over. */
        javax.net.ssl.SSLSocket upgraded;
        String user;
        String resource;
        boolean available;
        String nonce;
        /** What the client's login response said about its device (ASIM-E: app_device_name, version_code). */
        Map<String, String> loginInfo = Map.of();

        Session(Socket sock) throws IOException {
            this.sock = sock;
            this.out = sock.getOutputStream();
        }

        String fullJid() {
            return user + "@" + state.domain + "/" + resource;
        }

        synchronized void send(String xml) {
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                XmlPullParser p = new MXParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
                while (true) {
                    int ev = p.next();
                    if (ev == XmlPullParser.END_DOCUMENT) break;
                    if (ev == XmlPullParser.START_TAG) {
                        if ("stream".equals(p.getName()) && "http://etherx.jabber.org/streams".equals(p.getNamespace())) {
                            openStream();
                        } else {
                            Xml stanza = Xml.read(p);
                            try {
                                handle(stanza);
                            } catch (RuntimeException e) {
                                // a stanza the stand-in can't deal with is answered with an error; the stream goes on
                                Log.log("<" + stanza.name + "> from " + user + " not handled: " + e);
                                if (user != null && !"error".equals(stanza.attr("type"))) send(error(stanza, "wait", "internal-server-error").toString());
                            }
                            if (upgraded != null) {
                                // the stream starts again over TLS
                                sock = upgraded;
                                out = upgraded.getOutputStream();
                                upgraded = null;
                                p = new MXParser();
                                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                                p.setInput(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
                            }
                        }
                    } else if (ev == XmlPullParser.END_TAG && "stream".equals(p.getName())) {
                        send("</stream:stream>");
                        break;
                    }
                }
            } catch (Exception e) {
                if (!sock.isClosed()) Log.log("connection " + (user == null ? "" : user) + " ended: " + e.getMessage());
            } finally {
                goOffline();
                close();
            }
        }

        void openStream() {
            String streamId = Long.toHexString(new SecureRandom().nextLong());
            StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' "
                    + "xmlns:stream='http://etherx.jabber.org/streams' from='" + state.domain + "' id='" + streamId
                    + "' version='1.0' xml:lang='en'><stream:features>");
            if (user == null && tls != null && !(sock instanceof javax.net.ssl.SSLSocket)) {
                sb.append("<starttls xmlns='" + TLS + "'/>");
            }
            if (user == null) {
                sb.append("<mechanisms xmlns='" + SASL + "'><mechanism>ASIM-E</mechanism><mechanism>PLAIN</mechanism></mechanisms>");
            } else {
                sb.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session>");
            }
            send(sb.append("</stream:features>").toString());
        }

        void handle(Xml x) throws Exception {
            if (TLS.equals(x.ns) && x.name.equals("starttls") && tls != null && user == null) {
                send("<proceed xmlns='" + TLS + "'/>");
                javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) tls.getSocketFactory().createSocket(sock, null, true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                upgraded = ssl;
            } else if (SASL.equals(x.ns)) {
                sasl(x);
            } else if (user == null) {
                send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                close();
            } else if (x.name.equals("iq")) {
                iq(x);
            } else if (x.name.equals("message")) {
                message(x);
            } else if (x.name.equals("presence")) {
                presence(x);
            }
        }

        // ---- SASL ----

        void sasl(Xml x) {
            if (x.name.equals("auth") && "PLAIN".equals(x.attr("mechanism"))) {
                String[] f = new String(Base64.getDecoder().decode(x.text.trim()), StandardCharsets.UTF_8).split("\0", -1);
                State.Account a = f.length == 3 ? state.findAccount(f[1]) : null;
                if (a != null && (f[2].equals(a.password) || f[2].equals(a.md5Password()))) {
                    authenticated(a, null);
                } else {
                    Log.log("PLAIN login refused for " + (f.length > 1 ? f[1] : "?"));
                    send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
                }
            } else if (x.name.equals("auth") && "ASIM-E".equals(x.attr("mechanism"))) {
                nonce = Long.toHexString(new SecureRandom().nextLong()) + Long.toHexString(new SecureRandom().nextLong());
                String challenge = "realm=\"" + state.domain + "\",nonce=\"" + nonce + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess";
                send("<challenge xmlns='" + SASL + "'>" + b64(challenge) + "</challenge>");
            } else if (x.name.equals("response") && nonce != null) {
                asimResponse(new String(Base64.getDecoder().decode(x.text.trim()), StandardCharsets.UTF_8));
            } else if (x.name.equals("auth")) {
                send("<failure xmlns='" + SASL + "'><invalid-mechanism/></failure>");
            } else {
                send("<failure xmlns='" + SASL + "'><aborted/></failure>");
            }
        }

        /** The DIGEST-MD5 response with the app's fields; the password is the MD5 that the client stores. */
        void asimResponse(String response) {
            Map<String, String> d = State.parsePairs(response);
            String name = d.get("username");
            State.Account a = state.findAccount(name);
            if (a == null) a = state.findAccount(d.get("akeyid"));
            if (a == null) a = state.findAccount(d.get("phonenumber"));
            if (a == null && state.cancelled.contains(name)) {
                Log.log("ASIM-E login: cancelled account " + name);
                asimError("failed-notauth", 28, "this account was cancelled");
                return;
            }
            if (a == null) {
                Log.log("ASIM-E login: unknown user " + name);
                asimError("failed-notauth", 6, "user does not exist");
                return;
            }
            String uri = d.getOrDefault("digest-uri", "");
            String ha1 = hex(md5(concat(md5((name + ":" + d.getOrDefault("realm", "") + ":" + a.md5Password()).getBytes(StandardCharsets.UTF_8)),
                    (":" + nonce + ":" + d.get("cnonce")).getBytes(StandardCharsets.UTF_8))));
            String expected = kd(ha1, nonce, d.get("nc"), d.get("cnonce"), "AUTHENTICATE:" + uri);
            if (!expected.equals(d.get("response")) || !nonce.equals(d.get("nonce"))) {
                Log.log("ASIM-E login: wrong password for " + a.name);
                asimError("failed-notauth", 31, "wrong password");
                return;
            }
            nonce = null;
            loginInfo = d;
            // the account's own phone (the app keeps it as the device's phone)
            authenticated(a, "{\"username\":\"" + a.name + "\"" + (a.phone.isEmpty() ? "" : ",\"phone\":\"" + a.phone + "\"")
                    + ",\"access_token\":\"" + state.newAccessToken(a.name) + "\"}");
        }

        /** The app reads a refused login from a challenge: result=..., errorinfo='{json}' at its end. */
        void asimError(String result, int code, String description) {
            nonce = null;
            String msg = "result=" + result + ",errorinfo='{\"errorcode\":" + code + ",\"description\":\"" + description + "\",\"remark\":\"\"}'";
            send("<challenge xmlns='" + SASL + "'>" + b64(msg) + "</challenge>");
        }

        void authenticated(State.Account a, String data) {
            user = a.name;
            Log.log("login: " + user);
            send("<success xmlns='" + SASL + "'>" + (data == null ? "" : b64(data)) + "</success>");
        }

        // ---- IQ ----

        void iq(Xml x) throws Exception {
            String type = x.attr("type");
            String to = x.attr("to");
            Xml payload = x.children.isEmpty() ? null : x.children.get(0);
            x.attrs.put("from", fullJid());
            if (to != null && local(to) != null && !domainOf(to).equals(mucDomain())) {
                // addressed to another user: routed to that user's client
                String target = local(to);
                if (state.accounts.containsKey(target) && deliver(target, resource(to), x.toString())) return;
                send(error(x, "cancel", state.accounts.containsKey(target) ? "service-unavailable" : "item-not-found").toString());
                return;
            }
            if ("result".equals(type) || "error".equals(type) || payload == null) return;
            Xml reply = new Xml("iq", null).attr("type", "result").attr("id", x.attr("id"));
            reply.attr("from", to == null ? state.domain : to);
            switch (payload.ns == null ? "" : payload.ns) {
                case "urn:ietf:params:xml:ns:xmpp-bind": {
                    String r = payload.childText("resource");
                    resource = r == null || r.isEmpty() ? Long.toHexString(new SecureRandom().nextLong()) : r;
                    State.Account me = state.accounts.get(user);
                    if (me.trustedResource == null) me.trustedResource = resource;
                    State.Device device = me.devices.computeIfAbsent(resource, State.Device::new);
                    device.name = loginInfo.getOrDefault("app_device_name", resource);
                    device.appVersion = loginInfo.getOrDefault("version_code", "");
                    device.ip = sock.getInetAddress().getHostAddress();
                    device.loginTime = System.currentTimeMillis();
                    device.authorised = true;
                    Session old = online.computeIfAbsent(user, k -> new ConcurrentHashMap<>()).put(resource, this);
                    if (old != null && old != this) {
                        old.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/><text xmlns='urn:ietf:params:xml:ns:xmpp-streams'>"
                                + "logged in elsewhere</text></stream:error></stream:stream>");
                        old.resource = null;
                        old.close();
                    }
                    // the user's other sessions learn of this one (the desktop row of their Messages)
                    Xml status = properties(new String[][]{{"presence.prop.update.desktopstatus",
                            Base64.getEncoder().encodeToString(CustomIqs.desktopStatus(resource).toByteArray())}});
                    for (Session s : online.get(user).values()) {
                        if (s != this) s.send(new Xml("presence", null).attr("from", fullJid()).attr("to", s.fullJid()).add(status.copy()).toString());
                    }
                    Xml bind = new Xml("bind", payload.ns);
                    bind.add("jid", fullJid());
                    reply.add(bind);
                    break;
                }
                case "urn:ietf:params:xml:ns:xmpp-session":
                case "urn:xmpp:ping":
                    break;
                case "jabber:iq:roster":
                    if (!roster(x, payload, reply)) return;
                    break;
                case "jabber:iq:register": {
                    // the password change of the signed-in account (Smack AccountManager.changePassword)
                    String pwd = payload.childText("password");
                    if (!"set".equals(type) || pwd == null || pwd.isEmpty() || payload.child("remove") != null) {
                        Log.log("IQ refused (not-acceptable): <query xmlns='jabber:iq:register'> type " + type + " from " + user);
                        send(error(x, "modify", "not-acceptable").toString());
                        return;
                    }
                    state.accounts.get(user).password = pwd;
                    Log.log("password changed for " + user);
                    break;
                }
                case "http://jabber.org/protocol/disco#info": {
                    Xml q = new Xml("query", payload.ns);
                    q.add(new Xml("identity", null).attr("category", "server").attr("type", "im").attr("name", "stand-in"));
                    for (String f : new String[]{"urn:xmpp:ping", "urn:xmpp:receipts", "jabber:iq:roster", "http://jabber.org/protocol/muc"}) {
                        q.add(new Xml("feature", null).attr("var", f));
                    }
                    reply.add(q);
                    break;
                }
                default: {
                    Xml answer;
                    try {
                        answer = customIqs.handle(user, resource, payload);
                    } catch (Exception e) {
                        Log.log("IQ " + payload.ns + " failed: " + e);
                        send(error(x, "wait", "internal-server-error").toString());
                        return;
                    }
                    if (answer == null) {
                        Log.log("IQ refused (service-unavailable): <" + payload.name + " xmlns='" + payload.ns + "'> type " + type + " from " + user);
                        send(error(x, "cancel", "service-unavailable").toString());
                        return;
                    }
                    if (answer.name.equals("error")) {
                        Log.log("IQ refused (" + answer.attr("condition") + "): <" + payload.name + " xmlns='" + payload.ns + "'> " + answer.text);
                        Xml e = error(x, "cancel", answer.attr("condition"));
                        if (!answer.text.isEmpty()) e.child("error").add(textOf(answer.text));
                        send(e.toString());
                        return;
                    }
                    reply.add(answer);
                }
            }
            reply.attrs.put("to", fullJid());
            send(reply.toString());
            afterAnswer.get().forEach(Runnable::run);
            afterAnswer.get().clear();
        }

        /** Roster get and set; false when the answer was an error already sent. */
        boolean roster(Xml iq, Xml query, Xml reply) {
            if ("get".equals(iq.attr("type"))) {
                reply.add(rosterQuery(user));
                return true;
            }
            Xml item = query.child("item");
            String other = item == null ? null : local(item.attr("jid"));
            if (other == null || !state.accounts.containsKey(other)) {
                send(error(iq, "cancel", "item-not-found").toString());
                return false;
            }
            if ("remove".equals(item.attr("subscription"))) {
                boolean friends = state.friendsOf(user).contains(other);
                state.unfriend(user, other);
                // the remover's roster loses the entry (a roster push of the one item); a friend gets the unsubscribed
                // presence, on which his client drops the entry it still holds
                pushRoster(user, other);
                if (!friends) return true;
                customIqs.pushUnsubscribed(state.accounts.get(user), state.accounts.get(other));
                notifyUser(other, "friend_deleted", Map.of("operator", user, "requester", user, "requesterJid", user + "@" + state.domain,
                        "requesterNickName", state.accounts.get(user).nickname, "receiver", other, "receiverJid", other + "@" + state.domain));
                return true;
            }
            state.befriend(user, other);
            pushRoster(user, other);
            pushRoster(other, user);
            return true;
        }

        Xml rosterQuery(String who) {
            Xml q = new Xml("query", "jabber:iq:roster");
            for (String f : state.friendsOf(who)) q.add(rosterItem(who, f));
            return q;
        }

        /** other's item in who's roster: both while they are friends, else remove. */
        Xml rosterItem(String who, String other) {
            State.Account a = state.accounts.get(other);
            Xml item = new Xml("item", null).attr("jid", other + "@" + state.domain);
            if (!state.friendsOf(who).contains(other)) return item.attr("subscription", "remove");
            return item.attr("name", a == null ? other : a.nickname).attr("subscription", "both");
        }

        /** A roster push of the one item that changed (Smack ignores a push of more than one). */
        void pushRoster(String who, String other) {
            Xml push = new Xml("iq", null).attr("type", "set").attr("id", "push" + System.nanoTime());
            push.add(new Xml("query", "jabber:iq:roster").add(rosterItem(who, other)));
            deliver(who, null, push.toString());
        }

        /**
         * A friend request's notice to the requester and the one asked (friend_request, or its answer _accepted /
         * _rejected): who asked whom, the note as reason, and remoteUser, the other one's profile.
         */
        void friendNotice(String kind, String requester, String asked, String note) {
            for (String[] pair : new String[][]{{requester, asked}, {asked, requester}}) {
                State.Account other = state.accounts.get(pair[1]);
                com.google.gson.JsonObject remote = new com.google.gson.JsonObject();
                remote.addProperty("name", other.name);
                remote.addProperty("nick", other.nickname);
                remote.addProperty("akeyid", other.name);
                Map<String, Object> fields = new java.util.LinkedHashMap<>(Map.of("operator", kind.equals("friend_request") ? requester : asked,
                        "requester", requester, "requesterJid", requester + "@" + state.domain, "receiver", asked,
                        "receiverJid", asked + "@" + state.domain, "remoteUser", remote));
                if (note != null && !note.isEmpty()) fields.put("reason", note);
                notifyUser(pair[0], kind, fields);
            }
        }

        // ---- messages ----

        void message(Xml x) {
            String to = x.attr("to");
            if (to == null) return;
            if (domainOf(to).equals(mucDomain())) {
                groupMessage(x);
                return;
            }
            if (domainOf(to).equals("feedback." + state.domain) || domainOf(to).equals(ASSISTANT + "." + state.domain)) {
                feedbackMessage(x);
                return;
            }
            if (domainOf(to).equals("gremotedestroy." + state.domain)) {
                roomRemoteDestroy(x);
                return;
            }
            String target = local(to);
            if (target == null || !state.accounts.containsKey(target)) {
                send(error(x, "cancel", "item-not-found").toString());
                return;
            }
            x.attrs.put("from", fullJid());
            boolean stamped = stamp(x, java.util.List.of(user, target));
            String stanza = x.toString();
            if (!deliver(target, resource(to), stanza) && x.child("body") != null) {
                state.storeOffline(target, stanza);
            }
            // the sender's copy with the sequence number (the app takes it for its own message: "message from me")
            if (stamped && !target.equals(user)) send(stanza);
            if ("chat".equals(x.attr("type")) && x.child("body") != null) {
                state.accounts.get(user).peers.add(target + "@" + state.domain);
                state.accounts.get(target).peers.add(user + "@" + state.domain);
                // the app's own messages (they carry its properties) are acknowledged by the server
                if (x.attr("id") != null && x.child("properties", JIVE_PROPERTIES) != null) {
                    serverReceipt(target + "@" + state.domain + "_" + x.attr("id"));
                }
            }
        }

        /**
         * Tells the sender that the server took its message (delivered or stored): the app's
         * server-receipts extension, id = the peer's bare JID + "_" + the message id.
         */
        void serverReceipt(String id) {
            Xml m = new Xml("message", null).attr("from", state.domain).attr("to", fullJid()).attr("id", "receipt" + System.nanoTime());
            m.add(new Xml("received", SERVER_RECEIPTS).attr("id", id).attr("type", "message")
                    .attr("timestamp", String.valueOf(System.currentTimeMillis())));
            send(m.toString());
        }

        /**
         * A message to the feedback service (operator@feedback.<domain>) or the assistant (customerservice.<domain>): no
         * account here deals them, so it is logged and acknowledged as an ordinary message is.
         */
        void feedbackMessage(Xml x) {
            Log.log((domainOf(x.attr("to")).startsWith(ASSISTANT + ".") ? "to the assistant from " : "feedback from ") + user + " to " + bare(x.attr("to")) + ": " + x.childText("body"));
            if (x.attr("id") != null && x.child("properties", JIVE_PROPERTIES) != null) {
                serverReceipt(bare(x.attr("to")) + "_" + x.attr("id"));
            }
        }

        /**
         * A member's destroy of a group's messages (the app's room_remote_destroy to gremotedestroy.<domain>, the group in
         * message.prop.with, else the body's mucroom): handed on as he sent it, a groupchat message from him, to the other
         * members (kept for an offline one), whose apps delete the group's messages up to its timestamp; he gets the
         * room_remote_destroy_receipts from the service, body {"mucroom": the group's JID}, with that timestamp.
         */
        void roomRemoteDestroy(Xml x) {
            String with = property(x, "message.prop.with");
            String room = with != null ? local(with) : null;
            if (room == null && x.childText("body") != null) {
                com.google.gson.JsonElement body = com.google.gson.JsonParser.parseString(x.childText("body"));
                if (body.isJsonObject() && body.getAsJsonObject().has("mucroom")) room = body.getAsJsonObject().get("mucroom").getAsString();
            }
            State.Group g = room == null ? null : state.groups.get(room);
            if (g == null || !g.members.contains(user)) {
                send(error(x, "cancel", "item-not-found").toString());
                return;
            }
            String timestamp = property(x, "message.prop.timestamp");
            if (timestamp == null) timestamp = String.valueOf(System.currentTimeMillis());
            x.attrs.put("from", fullJid());
            x.attrs.put("type", "groupchat");
            for (String member : g.members) {
                if (member.equals(user)) continue;
                Xml copy = x.copy();
                copy.attrs.put("to", member + "@" + state.domain);
                if (!deliver(member, null, copy.toString())) state.storeOffline(member, copy.toString());
            }
            com.google.gson.JsonObject body = new com.google.gson.JsonObject();
            body.addProperty("mucroom", g.name + "@" + mucDomain());
            Xml receipt = new Xml("message", null).attr("type", "chat").attr("from", "gremotedestroy." + state.domain).attr("to", fullJid())
                    .attr("id", java.util.UUID.randomUUID().toString());
            receipt.add("body", body.toString());
            receipt.add(properties(new String[][]{{"message.prop.type", "message.prop.type.ctrl"},
                    {"message.prop.ctrl.msgtype", "room_remote_destroy_receipts"}, {"message.prop.timestamp", timestamp}}));
            send(receipt.toString());
            Log.log("messages of " + g.name + " destroyed by " + user + " up to " + timestamp);
        }

        void groupMessage(Xml x) {
            State.Group g = state.groups.get(local(x.attr("to")));
            if (g == null) {
                send(error(x, "cancel", "item-not-found").toString());
                return;
            }
            if (!g.members.contains(user)) {
                send(error(x, "auth", "forbidden").toString());
                return;
            }
            if ("read_receipts".equals(property(x, "message.prop.ctrl.msgtype"))) {
                readReceipt(g, x);
                return;
            }
            if (x.attr("id") != null) g.senders.put(x.attr("id"), user);
            // the app reads the sender from the bare from and the group from its with property
            x.attrs.put("from", fullJid());
            x.attrs.put("type", "groupchat");
            stamp(x, g.members);
            for (String member : g.members) {
                Xml copy = x.copy();
                copy.attrs.put("to", member + "@" + state.domain);
                if (!deliver(member, null, copy.toString()) && x.child("body") != null && !member.equals(user)) {
                    state.storeOffline(member, copy.toString());
                }
            }
        }

        /**
         * A member read a group message (the app's read_receipts ctrl message to the room, its body the message's id): kept
         * as its reader, not handed on; the sender gets the muc receipt from mucmessagestatus@<domain> (ctrl msgtype
         * muc_someone_read_receipts, or muc_all_read_receipts once every other member read it) with body
         * {"mucroom", "messageid":[id]}, which marks his message read (kept for an offline sender).
         */
        void readReceipt(State.Group g, Xml x) {
            String id = x.childText("body");
            String sender = id == null ? null : g.senders.get(id);
            if (sender == null || sender.equals(user)) return;
            Map<String, Long> read = g.readers.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
            read.put(user, System.currentTimeMillis());
            boolean all = g.members.stream().allMatch(m -> m.equals(sender) || read.containsKey(m));
            com.google.gson.JsonObject body = new com.google.gson.JsonObject();
            body.addProperty("mucroom", g.name);
            com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
            ids.add(id);
            body.add("messageid", ids);
            Xml m = new Xml("message", null).attr("type", "chat").attr("from", "mucmessagestatus@" + state.domain).attr("to", sender + "@" + state.domain)
                    .attr("id", java.util.UUID.randomUUID().toString());
            m.add("body", body.toString());
            m.add(properties(new String[][]{{"message.prop.type", "message.prop.type.ctrl"},
                    {"message.prop.ctrl.msgtype", all ? "muc_all_read_receipts" : "muc_someone_read_receipts"},
                    {"message.prop.timestamp", String.valueOf(System.currentTimeMillis())}}));
            if (!deliver(sender, null, m.toString())) state.storeOffline(sender, m.toString());
            Log.log(user + " read " + id + " of " + sender + " in " + g.name);
        }

        String nickIn(State.Group g) {
            for (Map.Entry<String, String> o : g.occupants.entrySet()) if (o.getValue().equals(fullJid())) return o.getKey();
            return null;
        }

        // ---- presence ----

        void presence(Xml x) {
            String to = x.attr("to");
            String type = x.attr("type");
            x.attrs.put("from", fullJid());
            if (to == null) {
                if ("unavailable".equals(type)) {
                    goOffline();
                    return;
                }
                boolean first = !available;
                available = true;
                for (String f : state.friendsOf(user)) {
                    Xml copy = x.copy();
                    copy.attrs.put("to", f + "@" + state.domain);
                    deliver(f, null, copy.toString());
                    if (first) {
                        Map<String, Session> m = online.get(f);
                        if (m != null) for (Session s : m.values()) {
                            if (s.available) send("<presence from='" + s.fullJid() + "' to='" + fullJid() + "'/>");
                        }
                    }
                }
                if (first) for (String stanza : state.takeOffline(user)) send(stanza);
                return;
            }
            if (domainOf(to).equals(mucDomain())) {
                roomPresence(x);
                return;
            }
            String target = local(to);
            if (target == null || !state.accounts.containsKey(target)) {
                send(error(x, "cancel", "item-not-found").toString());
                return;
            }
            x.attrs.put("from", "subscribe".equals(type) || "subscribed".equals(type) ? user + "@" + state.domain : fullJid());
            if ("subscribe".equals(type) && !state.friendsOf(user).contains(target)) {
                // a friend request (its note the status): kept until the one asked answers it, told to both as the friend notice
                state.friendRequests.add(user + " " + target);
                friendNotice("friend_request", user, target, x.childText("status"));
                return;
            }
            if ("subscribe".equals(type)) {
                // to a friend (as the app's subscribe after an accept): subscribed already, answered for him; handed on,
                // his client's roster would answer by its default mode (reject_all: unsubscribed, which ends the friendship)
                send("<presence type='subscribed' from='" + target + "@" + state.domain + "' to='" + fullJid() + "'/>");
                return;
            }
            if (("subscribed".equals(type) || "unsubscribed".equals(type)) && state.friendRequests.remove(target + " " + user)) {
                // the answer to target's request: accepted, they are friends (the newsubscribe presence answers this one's id)
                boolean accepted = "subscribed".equals(type);
                if (accepted) {
                    state.befriend(user, target);
                    pushRoster(user, target);
                    pushRoster(target, user);
                    customIqs.pushSubscribed(state.accounts.get(target), state.accounts.get(user), x.attr("id"));
                }
                friendNotice(accepted ? "friend_request_accepted" : "friend_request_rejected", target, user, null);
                return;
            }
            if ("subscribed".equals(type)) {
                state.befriend(user, target);
                pushRoster(user, target);
                pushRoster(target, user);
            } else if ("unsubscribed".equals(type) || "unsubscribe".equals(type)) {
                state.unfriend(user, target);
                pushRoster(user, target);
                pushRoster(target, user);
            }
            if (!deliver(target, resource(to), x.toString()) && type != null && type.startsWith("subscribe")) {
                state.storeOffline(target, x.toString());
            }
        }

        /** Joining (or leaving) a group's room: room@conference.domain/nick. */
        void roomPresence(Xml x) {
            String to = x.attr("to");
            State.Group g = state.groups.get(local(to));
            if (g == null) {
                send(error(x, "cancel", "item-not-found").toString());
                return;
            }
            if (!g.members.contains(user)) {
                send(error(x, "auth", "registration-required").toString());
                return;
            }
            String nick = resource(to) == null ? user : resource(to);
            String roomJid = g.name + "@" + mucDomain();
            if ("unavailable".equals(x.attr("type"))) {
                String mine = nickIn(g);
                if (mine == null) return;
                broadcastRoom(g, mine, "unavailable");
                g.occupants.remove(mine);
                return;
            }
            String holder = g.occupants.get(nick);
            if (holder != null && !holder.equals(fullJid())) {
                send(error(x, "cancel", "conflict").toString());
                return;
            }
            for (Map.Entry<String, String> o : g.occupants.entrySet()) {
                send(roomPresence(g, roomJid + "/" + o.getKey(), fullJid(), null, local(o.getValue()), false));
            }
            g.occupants.put(nick, fullJid());
            broadcastRoom(g, nick, null);
        }

        void broadcastRoom(State.Group g, String nick, String type) {
            String from = g.name + "@" + mucDomain() + "/" + nick;
            for (String occupant : g.occupants.values()) {
                String stanza = roomPresence(g, from, occupant, type, user, occupant.equals(fullJid()));
                deliver(local(occupant), resource(occupant), stanza);
            }
        }

        String roomPresence(State.Group g, String from, String to, String type, String who, boolean self) {
            Xml p = new Xml("presence", null).attr("from", from).attr("to", to).attr("type", type);
            Xml x = new Xml("x", MUC_USER);
            String affiliation = who.equals(g.owner) ? "owner" : "member";
            x.add(new Xml("item", null).attr("affiliation", affiliation)
                    .attr("role", "unavailable".equals(type) ? "none" : "participant").attr("jid", who + "@" + state.domain));
            if (self) x.add(new Xml("status", null).attr("code", "110"));
            p.add(x);
            return p.toString();
        }

        void goOffline() {
            if (user == null || resource == null) return;
            Map<String, Session> m = online.get(user);
            if (m == null || !m.remove(resource, this)) return;
            for (State.Group g : state.groups.values()) {
                String nick = nickIn(g);
                if (nick != null) {
                    broadcastRoom(g, nick, "unavailable");
                    g.occupants.remove(nick);
                }
            }
            if (available) {
                available = false;
                for (String f : state.friendsOf(user)) {
                    deliver(f, null, "<presence type='unavailable' from='" + fullJid() + "' to='" + f + "@" + state.domain + "'/>");
                }
            }
            Log.log("offline: " + fullJid());
        }
    }

    /**
     * Stamps the server's sequence number on a chat message of the app (message.prop.type chat, or an attachment): the
     * JiveProperties string message.prop.seqNo, which the app reads from a received message (MessageManager.parseIncoming)
     * and from its own copy or group echo; kept as a message of each of the users. False for others.
     */
    boolean stamp(Xml m, Iterable<String> users) {
        Xml props = m.child("properties", JIVE_PROPERTIES);
        if (props == null || m.child("body") == null) return false;
        String type = null, ctrl = null;
        for (Xml p : props.children) {
            Xml v = p.child("value");
            if ("message.prop.type".equals(p.childText("name"))) type = v == null ? null : v.text;
            if ("message.prop.ctrl.msgtype".equals(p.childText("name"))) ctrl = v == null ? null : v.text;
        }
        if (!"message.prop.type.chat".equals(type) && (ctrl == null || !java.util.List.of("image", "audio", "video", "file", "emoticon", "folder").contains(ctrl))) return false;
        long seq = state.lastSeq.incrementAndGet();
        props.children.removeIf(p -> "message.prop.seqNo".equals(p.childText("name")));
        props.add(property("message.prop.seqNo", String.valueOf(seq)));
        state.messageBodies.put(seq, m.childText("body"));
        for (String u : users) {
            State.Account a = state.accounts.get(u);
            if (a != null) a.messageSeqs.add(seq);
        }
        return true;
    }

    /** A JiveProperties string of a stanza, or null. */
    static String property(Xml m, String name) {
        Xml props = m.child("properties", JIVE_PROPERTIES);
        if (props != null) for (Xml p : props.children) {
            if (name.equals(p.childText("name")) && p.child("value") != null) return p.child("value").text;
        }
        return null;
    }

    /** The sequence number stamped on a message (message.prop.seqNo), or null. */
    static Long seqNo(Xml m) {
        Xml props = m.child("properties", JIVE_PROPERTIES);
        if (props != null) for (Xml p : props.children) {
            if ("message.prop.seqNo".equals(p.childText("name")) && p.child("value") != null) return Long.valueOf(p.child("value").text.trim());
        }
        return null;
    }

    /**
     * A friend or group notification as the app reads it: a chat message from
     * notification_friendsandmucrooms@notification.<domain> whose body is the NotificationBean
     * JSON (notificationType "friendsandmucrooms_notification.<kind>"), kept for an offline user.
     */
    void notifyUser(String user, String kind, Map<String, ?> fields) {
        com.google.gson.JsonObject bean = new com.google.gson.JsonObject();
        String id = java.util.UUID.randomUUID().toString();
        bean.addProperty("id", id);
        bean.addProperty("notificationType", "friendsandmucrooms_notification." + kind);
        for (Map.Entry<String, ?> f : fields.entrySet()) {
            if (f.getValue() instanceof com.google.gson.JsonElement) bean.add(f.getKey(), (com.google.gson.JsonElement) f.getValue());
            else bean.addProperty(f.getKey(), String.valueOf(f.getValue()));
        }
        Xml m = new Xml("message", null).attr("type", "chat").attr("id", id)
                .attr("from", "notification_friendsandmucrooms@notification." + state.domain).attr("to", user + "@" + state.domain);
        m.add("body", bean.toString());
        m.add(properties(new String[][]{{"message.prop.type", "message.prop.type.notification"}, {"message.prop.id", id},
                {"message.prop.ctrl.msgtype", "friendsandmucrooms_notification." + kind},
                {"message.prop.timestamp", String.valueOf(System.currentTimeMillis())}}));
        if (!deliver(user, null, m.toString())) state.storeOffline(user, m.toString());
        Log.log("notification " + kind + " to " + user);
    }

    /**
     * A new vote or review as the group's members' apps read it (GroupManager.handleMucVoteMessage): a group message
     * from its maker, ctrl msgtype muc_vote (body the Base64 MucVoteMessageInfo: options, subject, vote id) or
     * muc_review (body the Base64 MucReviewMessageInfo: subject, attachments, review id).
     */
    void voteMessage(String maker, State.Group g, String msgtype, String body) {
        String id = java.util.UUID.randomUUID().toString();
        Xml m = new Xml("message", null).attr("type", "groupchat").attr("id", id).attr("from", maker + "@" + state.domain);
        m.add("body", body);
        m.add(properties(new String[][]{{"message.prop.type", "message.prop.type.ctrl"}, {"message.prop.id", id},
                {"message.prop.ctrl.msgtype", msgtype}, {"message.prop.with", g.name + "@" + mucDomain()},
                {"message.prop.chattype", "group"}, {"message.prop.timestamp", String.valueOf(System.currentTimeMillis())}}));
        for (String member : g.members) {
            Xml copy = m.copy();
            copy.attrs.put("to", member + "@" + state.domain);
            if (!deliver(member, null, copy.toString())) state.storeOffline(member, copy.toString());
        }
    }

    /** The JiveProperties of a stanza the server makes: each name with its string value. */
    static Xml properties(String[][] pairs) {
        Xml props = new Xml("properties", JIVE_PROPERTIES);
        for (String[] kv : pairs) props.add(property(kv[0], kv[1]));
        return props;
    }

    /** One JiveProperties property: the name with its string value. */
    static Xml property(String name, String text) {
        Xml value = new Xml("value", null).attr("type", "string");
        value.text = text;
        return new Xml("property", null).add("name", name).add(value);
    }

    static Xml textOf(String text) {
        Xml t = new Xml("text", STANZAS);
        t.text = text;
        return t;
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] md5(byte[] in) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(in);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String kd(String ha1, String nonce, String nc, String cnonce, String a2) {
        String ha2 = hex(md5(a2.getBytes(StandardCharsets.UTF_8)));
        return hex(md5((ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2).getBytes(StandardCharsets.UTF_8)));
    }
}
