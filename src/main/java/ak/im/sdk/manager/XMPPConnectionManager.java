/*
 * Builds one Smack TCP connection lazily from the configured server and keeps it until
 * resetConnection drops it, so the next getConnection builds a fresh one from whatever server
 * setting is current then. Class initialization registers the stanza parsers and the custom SASL
 * mechanism once, process-wide. A listener on each connection refreshes the SASL login fields on
 * every connect and records a conflict stream error into the shared login code and hint. Requests
 * go out through stanza collectors bounded by one 30 second timeout, and reconnect runs
 * disconnect, connect, then login in that order, so the connect callback refreshes the login
 * fields before login uses them.
 */
package ak.im.sdk.manager;

import android.text.TextUtils;

import ak.im.listener.AKConnectedListener;
import ak.im.module.Server;
import ak.smack.AKSASLMechanism;
import app.ids.AppContextHolder;
import app.xmpp.iq.*;
import extension.ClearMessageExceptCloudExtension;
import extension.ClearMessageIncludeMiyunExtension;
import extension.ClearPresenceExtension;
import extension.ExUserPrivateUpdateExtension;
import extension.SessionCleanUnreadExtension;
import packet.SubscribeExtension;
import xmpp.JoinAllMucRoomIQ;
import im.utils.Log;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * Holds the app's one XMPP connection (Smack XMPPTCPConnection) to the host and port of the app's
 * server setting (AppConfigManager.getServer()), logging in with the ASIM-E SASL mechanism
 * (AKSASLMechanism), and sends the app's IQs over it. ConnectionHolder, holder and Companion are
 * the names the callers reach the same instance by.
 */
public class XMPPConnectionManager {
    private static final String TAG = "XMPPConnectionManager";
    /**
     * 30 * 1000 = 30000 ms. It is used both as Smack's own reply timeout and as the wait in
     * sendIQDirectly and sendPresenceWithResponse, so a server that stays silent fails a request
     * after 30 seconds.
     */
    private static final long IQ_TIMEOUT_MS = 30 * 1000;

    /** What the callers reach through XMPPConnectionManager.Companion and .holder. */
    public static class ConnectionManagerHolder {
        /**
         * Returns the static singleton, so every holder object hands out the same manager.
         */
        public XMPPConnectionManager getInstance() {
            return instance;
        }

        /**
         * Writes the static loginCode, the same field the conflict listener sets to 901 and the
         * outer static getLoginCode reads; the holder object carries no state of its own.
         */
        public void setmLoginCode(int code) {
            loginCode = code;
        }

        /**
         * Reads the same static field as XMPPConnectionManager.getLoginCode, so both give the same
         * value.
         */
        public int getLoginCode() {
            return loginCode;
        }

        /**
         * Shared static flag: every holder reads and writes this one field, so a value set through
         * Companion is also seen through holder.
         */
        public void setClearAllMessages(boolean clear) {
            clearAllMessages = clear;
        }

        /**
         * Reads the static flag that setClearAllMessages last wrote; false until then.
         */
        public boolean isClearAllMessages() {
            return clearAllMessages;
        }
    }

    /** The same instance, for the callers that name it ConnectionHolder. */
    public static class ConnectionHolder {
        /**
         * Static counterpart of ConnectionManagerHolder.getInstance, returning the same singleton.
         */
        public static XMPPConnectionManager getInstance() {
            return instance;
        }

        /**
         * prepareLogin reads the stored code on the next connect, so it must be set before connect
         * or reconnect to reach that login; a value set later only affects a following connect.
         */
        public static void setmVerifyCode(String code) {
            verifyCode = code;
        }

        /**
         * Returns the last stored code; it is not cleared after a login or by resetConnection.
         */
        public static String getmVerifyCode() {
            return verifyCode;
        }
    }

    /** The type that the callers name XMPPConnectionManager.Companion. */
    public static class Companion extends ConnectionManagerHolder {
    }

    /**
     * Created before holder and instance, because static fields initialize in textual order and
     * holder copies this reference.
     */
    public static final Companion Companion = new Companion();
    /**
     * Same object as Companion, typed as the base holder; both names reach the same static state.
     */
    public static final ConnectionManagerHolder holder = Companion;
    /**
     * Built by the provider during class initialization. The static block that registers providers
     * and the SASL mechanism runs after this line, since static initializers run top to bottom.
     */
    public static final XMPPConnectionManager instance = XMPPConnectionManagerInstanceProvider.INSTANCE.invoke();

    /**
     * volatile because connection callbacks write it while callers read it from other threads. It
     * is set to 901 on a conflict stream error and otherwise only through setmLoginCode.
     */
    private static volatile int loginCode = 0;
    private static volatile boolean clearAllMessages = false;
    /**
     * Passed into the SASL login fields by prepareLogin. Being static, it survives resetConnection
     * and carries over into new connections.
     */
    private static volatile String verifyCode = "";

    /**
     * Written only under the instance lock, in getConnection and resetConnection. It is volatile
     * so that unlocked readers such as isEffective and disconnect see the latest reference.
     */
    private volatile XMPPTCPConnection connection;
    /**
     * Set through setDoLogin and cleared by resetConnection; nothing else in this class reads or
     * writes it.
     */
    private volatile boolean doLogin = false;
    /**
     * Filled from the conflict stream error's text, or empty when the server sends none.
     * resetConnection leaves it as it is, so it keeps the last conflict text across connections.
     */
    private volatile String conflictHint = "";

    static {
        // Providers live in Smack's process-wide ProviderManager, so registering them once at
        // class load covers every connection this class later builds.
        registerProviders();
        // Registered globally so that Smack can offer this mechanism during the SASL step of
        // login.
        SASLAuthentication.registerSASLMechanism(new AKSASLMechanism());
    }

    /**
     * Same singleton as ConnectionHolder.getInstance and holder.getInstance.
     */
    public static XMPPConnectionManager getInstance() {
        return instance;
    }

    /**
     * Static read of the shared code that the conflict listener and setmLoginCode write.
     */
    public static int getLoginCode() {
        return loginCode;
    }

    /**
     * The connection to the configured server, made on first use; null while no server is set.
     */
    public synchronized XMPPTCPConnection getConnection() {
        // The check runs under the method's lock, so concurrent first callers build only one
        // connection.
        if (connection == null) {
            // The server setting is read only while no connection exists, so a later change has no
            // effect until resetConnection clears the field.
            Server server = AppConfigManager.getInstance().getServer();
            // With no server, null is returned without caching anything, so a later call retries
            // once a server is set.
            if (server == null) {
                Log.w(TAG, "no server configured");
                return null;
            }
            // A failure, such as an address that cannot be resolved or a domain Smack rejects,
            // leaves the field null, so the next call tries again. Callers get null and must
            // handle it; the send methods turn it into NotConnectedException.
            try {
                connection = createConnection(server);
            } catch (Exception e) {
                Log.e(TAG, "cannot configure connection:" + e.getMessage());
                return null;
            }
        }
        return connection;
    }

    /**
     * Only configures the connection and attaches listeners; nothing here connects, which happens
     * later in reconnect.
     */
    private XMPPTCPConnection createConnection(Server server) throws Exception {
        AppConfigManager config = AppConfigManager.getInstance();
        // InetAddress.getByName resolves the configured address now, at build time, so lookup
        // failures surface here rather than at connect. ifpossible uses TLS when the server offers
        // it and plain otherwise, and setSendPresence makes Smack send an available presence after
        // login.
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.getXmppDomain())
                .setHostAddress(InetAddress.getByName(server.getXmppIP()))
                .setPort(server.getXmppPort())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                .setSendPresence(true);
        // A null or empty resource is skipped, so Smack applies its own default resource instead.
        String resource = config.getResource();
        if (resource != null && !resource.isEmpty()) {
            builder.setResource(Resourcepart.from(resource));
        }
        XMPPTCPConnection conn = new XMPPTCPConnection(builder.build());
        // Bounds Smack's own synchronous waits, login among them, with the same 30000 ms the
        // collectors below use.
        conn.setReplyTimeout(IQ_TIMEOUT_MS);
        conn.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connected(org.jivesoftware.smack.XMPPConnection c) {
                // Runs on every connect of this connection, before login, so the SASL fields pick
                // up the current token, version, resource and verifyCode each time.
                prepareLogin();
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                // Only a stream error with the conflict condition changes state; any other error
                // is just logged.
                if (e instanceof XMPPException.StreamErrorException) {
                    StreamError error = ((XMPPException.StreamErrorException) e).getStreamError();
                    if (error.getCondition() == StreamError.Condition.conflict) {
                        // Records 901 in the shared login code so callers reading getLoginCode can
                        // react. The value stays until setmLoginCode changes it.
                        loginCode = 901;
                        // A missing descriptive text becomes an empty string, so getConflictHint
                        // never returns null.
                        conflictHint = error.getDescriptiveText() == null ? "" : error.getDescriptiveText();
                    }
                }
                Log.w(TAG, "connection closed on error:" + e.getMessage());
            }
        });
        // Added after the listener above, so both observe every event of this connection;
        // AKConnectedListener gets the app context from AppContextHolder.
        conn.addConnectionListener(new AKConnectedListener(AppContextHolder.get()));
        Log.i(TAG, "connection to " + server.getXmppIP() + ":" + server.getXmppPort() + " (" + server.getXmppDomain() + ")");
        return conn;
    }

    /** Hands the login fields that the ASIM-E response carries to AKSASLMechanism. */
    private void prepareLogin() {
        AppConfigManager config = AppConfigManager.getInstance();
        // Builds a fresh login config on each connect. Version, resource and access token come
        // from AppConfigManager at that moment, area and login type are sent empty, and verifyCode
        // is the static value last stored through ConnectionHolder.setmVerifyCode.
        AKSASLMechanism.initContext(AppContextHolder.get(), AKSASLMechanism.LoginConfig2.newBuilder()
                .setVersion(config.getVersion())
                .setResource(config.getResource())
                .setAccessToken(config.getAccessToken())
                .setArea("")
                .setLoginType("")
                .setVerifyCode(verifyCode));
    }

    /** Connected and logged in. */
    public boolean isEffective() {
        // Reads the volatile field once, so all three checks apply to the same object even if
        // resetConnection nulls the field concurrently. Unlike getConnection, it never builds a
        // connection.
        XMPPTCPConnection c = connection;
        return c != null && c.isConnected() && c.isAuthenticated();
    }

    public boolean isDoLogin() {
        return doLogin;
    }

    /**
     * Only stores the flag; resetConnection is the one other place that changes it, setting it
     * back to false.
     */
    public void setDoLogin(boolean doLogin) {
        this.doLogin = doLogin;
    }

    /** The text of the last "logged in elsewhere" (conflict) stream error. */
    public String getConflictHint() {
        // Empty until the first conflict stream error; afterwards it holds that error's text, even
        // across later connections.
        return conflictHint;
    }

    /** Sends the IQ and waits for its result or error (which the IQ's provider parsed). */
    public Stanza sendIQDirectly(IQ iq) throws Exception {
        // Builds the connection on demand but does not connect it; with no server configured this
        // throws NotConnectedException instead of returning null.
        XMPPTCPConnection c = getConnection();
        if (c == null) {
            throw new SmackException.NotConnectedException();
        }
        // The collector is registered before the IQ goes out, so even a fast reply is caught;
        // Smack matches the response to this IQ by its stanza id and sender.
        StanzaCollector collector = c.createStanzaCollectorAndSend(iq);
        try {
            // Waits up to 30000 ms; a null result means no matching reply arrived in that time.
            Stanza reply = collector.nextResult(IQ_TIMEOUT_MS);
            if (reply == null) {
                throw SmackException.NoResponseException.newWith(c, collector);
            }
            // An error-type IQ is returned, not thrown, so callers must check the reply's type
            // themselves.
            return reply;
        } finally {
            // Cancelling removes the collector from the connection in every outcome, including the
            // timeout; left registered, it would keep queueing stanzas.
            collector.cancel();
        }
    }

    /** sendIQDirectly on the io scheduler. */
    public Observable<Stanza> sendIQWithRx(IQ iq) {
        // Deferred: nothing is sent until subscription, and each subscription sends the IQ again.
        // Exceptions, the timeout included, reach the subscriber as onError from the io scheduler.
        return Observable.fromCallable(() -> sendIQDirectly(iq)).subscribeOn(Schedulers.io());
    }

    public void sendPresence(Presence presence) throws Exception {
        XMPPTCPConnection c = getConnection();
        if (c == null) {
            throw new SmackException.NotConnectedException();
        }
        // Fire-and-forget: returns once Smack has queued the stanza, with no wait for any answer
        // from the server.
        c.sendStanza(presence);
    }

    /** Sends the presence and waits for the server's answer to it: true unless it is an error. */
    public boolean sendPresenceWithResponse(Presence presence) throws Exception {
        XMPPTCPConnection c = getConnection();
        if (c == null) {
            throw new SmackException.NotConnectedException();
        }
        // StanzaIdFilter accepts any incoming stanza that carries the same id as this presence,
        // whatever its kind.
        StanzaCollector collector = c.createStanzaCollectorAndSend(new StanzaIdFilter(presence), presence);
        try {
            Stanza reply = collector.nextResult(IQ_TIMEOUT_MS);
            // Returns false on timeout (null) or on an error presence. Any other matching stanza,
            // including a non-presence stanza with that id, counts as success.
            return reply != null && !(reply instanceof Presence && ((Presence) reply).getType() == Presence.Type.error);
        } finally {
            // As in sendIQDirectly, the collector is removed whether a reply came or not.
            collector.cancel();
        }
    }

    public Roster getRoster() {
        XMPPTCPConnection c = getConnection();
        // Roster.getInstanceFor keeps one roster per connection, so after resetConnection the new
        // connection gets a different roster object.
        return c == null ? null : Roster.getInstanceFor(c);
    }

    /** Pings the server every given number of seconds while connected. */
    public void startPing(int intervalSeconds) {
        // Applies only to the current connection's PingManager, so a connection built after
        // resetConnection needs startPing again. With no server configured, nothing happens.
        XMPPTCPConnection c = getConnection();
        if (c != null) {
            PingManager.getInstanceFor(c).setPingInterval(intervalSeconds);
        }
    }

    /** Connects and logs in again with the stored account; force drops a live connection first. */
    public void reconnect(boolean force) throws Exception {
        // With no server configured this returns quietly instead of throwing, unlike the send
        // methods.
        XMPPTCPConnection c = getConnection();
        if (c == null) {
            return;
        }
        // With force, a live connection is disconnected first so that the connect below opens a
        // fresh stream; without force, a connected stream is reused.
        if (force && c.isConnected()) {
            c.disconnect();
        }
        if (!c.isConnected()) {
            // Connecting fires the connected listener, which runs prepareLogin before the login
            // below.
            c.connect();
        }
        // Skipped when already authenticated, so reconnect(false) on a working connection sends
        // nothing.
        if (!c.isAuthenticated()) {
            AppConfigManager config = AppConfigManager.getInstance();
            // before the first login only the login key (phone or id) is known; the server's answer names the account
            String name = TextUtils.isEmpty(config.getUsername()) ? config.getLoginKey() : config.getUsername();
            // Null leaves the resource to the connection configuration built in createConnection.
            Resourcepart resource = TextUtils.isEmpty(config.getResource()) ? null : Resourcepart.from(config.getResource());
            // Any failure here, such as a rejected password, a SASL error or a timeout, reaches
            // the caller as an exception.
            c.login(name, config.getPassword(), resource);
        }
    }

    public void disconnect(String reason) {
        XMPPTCPConnection c = connection;
        Log.i(TAG, "disconnect:" + reason);
        // The reason is only logged. The field is kept, so a later reconnect reuses this same
        // object, and a deliberate disconnect does not reach the connectionClosedOnError callback.
        if (c != null && c.isConnected()) {
            c.disconnect();
        }
    }

    /** Closes the connection and drops it; relogin says whether a new login follows. */
    public void destroy(boolean relogin) {
        Log.i(TAG, "destroy, relogin:" + relogin);
        // Logs the flag and hands off to resetConnection, which clears the connection for whatever
        // comes next.
        resetConnection();
    }

    /** Drops the connection, so that the next getConnection() uses the current server setting. */
    public synchronized void resetConnection() {
        // Disconnects before clearing, because disconnect reads the field; in the reverse order
        // the old stream would stay open.
        disconnect("reset");
        // The next getConnection builds a new connection from the current server setting. The old
        // object keeps its listeners but is no longer reachable from here.
        connection = null;
        // The login flag is reset together with the connection it described.
        doLogin = false;
    }

    /** The providers of the app's IQs and stanza extensions. */
    private static void registerProviders() {
        // Each IQ provider is keyed by the IQ child's element name together with its namespace, so
        // one element name, such as mucroom or mucreview, can carry many providers told apart only
        // by their namespace.
        ProviderManager.addIQProvider("activateuser", "http://akey.im/protocol/xmpp/iq/activateuser", new ActivateUserIQ.ActivateUserIQProvider());
        ProviderManager.addIQProvider("addfriend", "http://akey.im/protocol/xmpp/iq/addfriend", new AddFriendIQ.AddFriendIQProvider());
        ProviderManager.addIQProvider("allbotsinfosync", "http://akey.im/protocol/xmpp/iq/allbotsinfosync", new AllBotsInfoSyncIQ.AllBotsInfoSyncProvider());
        ProviderManager.addIQProvider("allinfocheck", "http://akey.im/protocol/xmpp/iq/allinfocheck", new AllInfoCheckIq.AllInfoCheckProvider());
        ProviderManager.addIQProvider("allinfosync", "http://akey.im/protocol/xmpp/iq/allinfosync", new AllInfoSyncIq.AllInfoSyncProvider());
        ProviderManager.addIQProvider("user", "http://akey.im/protocol/xmpp/iq/user#search", new AsimIdSearchIQ.AsimIdSearchProvider());
        ProviderManager.addIQProvider("attentionmessagemanagement", "http://akey.im/protocol/xmpp/iq/attentionmessagemanagement", new AttentionMessageManagementIq.AttentionMessageManagementProvider());
        // Extension providers parse the extension elements inside messages and presences, again
        // keyed by element and namespace; many here share the element x and differ only in
        // namespace.
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/presence/attentionmessagemanagement", new AttentionPresenceExtension.AttentionPresenceProvider());
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/iq/botinfoupdate", new BotInfoUpdateExtension.Provider());
        ProviderManager.addExtensionProvider(RoomUpdateExtension.ELEMENT, RoomUpdateExtension.NAME_SPACE, new RoomUpdateExtension.Provider());
        // Registers a parser for the standard muc#user extension, so incoming muc#user x elements
        // are parsed by MucRoomItem's provider.
        ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MucRoomItem.MucUserProvider());
        ProviderManager.addIQProvider("bulk_canceled_complain_req", "http://akey.im/protocol/xmpp/iq/bulk_canceled_complain_req", new BulkCancelComplaintIQ.BulkCancelComplaintProvider());
        ProviderManager.addIQProvider("bulk_feedback_session_message", "http://chat.example/protocol/xmpp/iq/bulk_feedback_session_message", new BulkFeedbackSessionMessageIQ.BulkFeedbackSessionMessageProvider());
        ProviderManager.addIQProvider("cancelauthdevice", "http://chat.example/protocol/xmpp/iq/cancelauthdevice", new CancelAuthDeviceIQ.CancelAuthDeviceProvider());
        ProviderManager.addIQProvider("cancel_complain", "http://akey.im/protocol/xmpp/iq/cancel_complain", new CancelComplainIQ.CancelComplainProvider());
        ProviderManager.addIQProvider("canceled_complain_req", "http://akey.im/protocol/xmpp/iq/canceled_complain_req", new CancelComplainReqIdIQ.CancelComplainReqIdProvider());
        ProviderManager.addIQProvider("cancelsecurityphone", "http://akey.im/protocol/xmpp/iq/cancelsecurityphone", new CancelSecurityPhoneIq.CancelSecurityPhoneProvider());
        ProviderManager.addIQProvider("canceluserapplycancel", "http://akey.im/protocol/xmpp/iq/canceluserapplycancel", new CancelUserApplyCancelIq.CancelUserApplyCancelProvider());
        ProviderManager.addIQProvider("canceluserapplyinfo", "http://akey.im/protocol/xmpp/iq/canceluserapplyinfo", new CancelUserApplyInfoIq.CancelUserApplyInfoProvider());
        ProviderManager.addIQProvider("cancelusersmscoderequest", "http://akey.im/protocol/xmpp/iq/cancelusersmscoderequest", new CancelUserSmsCodeIq.CancelUserSmsCodeProvider());
        ProviderManager.addIQProvider("cancelusersubrequest", "http://akey.im/protocol/xmpp/iq/cancelusersubrequest", new CancelUserSubIQ.CancelUserSubProvider());
        ProviderManager.addIQProvider("capacitymanagement", "http://akey.im/protocol/xmpp/iq/capacitymanagement", new CapacityManagementIQ.CapacityManagementProvider());
        ProviderManager.addIQProvider("phonenumberchange", "http://akey.im/protocol/xmpp/iq/phonenumberchange", new ChangePhoneIQ.ChangePhoneIQProvider());
        ProviderManager.addIQProvider("changed_feedback_session", "http://akey.im/protocol/xmpp/iq/changed_feedback_session", new ChangedFeedbackSyncIQ.ChangedFeedbackSyncIQProvider());
        ProviderManager.addIQProvider("changedmessagesync", "http://akey.im/protocol/xmpp/iq/changedmessagesync", new ChangedMessageSyncIQ.ChangedMessageSyncIQProvider());
        ProviderManager.addIQProvider("channelarticlehistory", "http://chat.example/protocol/xmpp/iq/channelarticlehistory", new ChannelArticleHistoryIQ.ChannelArticleHistoryProvider());
        ProviderManager.addIQProvider("querychannel", "http://akey.im/protocol/xmpp/iq/querychannel", new ChannelQueryIq.ChannelQueryProvider());
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/iq/subscribechannel", new ChannelSubscribeExtension.Provider());
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/iq/unsubscribechannel", new ChannelUnsubscribeExtension.ChannelUnsubscribeExtensionProvider());
        ProviderManager.addIQProvider("singlechatmessage", "http://akey.im/protocol/xmpp/iq/singlechatmessage#delete", new ChatMessageDeleteIq.ChatMessageDeleteProvider());
        ProviderManager.addIQProvider("chatsessionlastclearinfo", "http://akey.im/protocol/xmpp/iq/chatsessionlastclearinfo", new ChatSessionLastClearInfoIq.ChatSessionLastClearInfoProvider());
        ProviderManager.addIQProvider("checkaskeydata", "http://akey.im/protocol/xmpp/iq/checkaskeydata", new CheckASKeyDataIQ.CheckASKeyDataIQProvider());
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageforuser", new CleanAllMessageExtension.CleanAllMessageExtensionProvider());
        ProviderManager.addIQProvider("cleanallmessageforuser", "http://akey.im/protocol/xmpp/iq/cleanallmessageforuser", new ClearAllMessageIQ.ClearAllMessageIQProvider());
        ProviderManager.addIQProvider("clearscreen", "http://akey.im/protocol/xmpp/iq/clearscreen", new ClearScreenIQ.ClearScreenIQProvider());
        ProviderManager.addIQProvider("new_complain_details", "http://akey.im/protocol/xmpp/iq/new_complain_details", new ComplainDetailsIQ.ComplainDetailsIQProvider());
        ProviderManager.addIQProvider("complain_details", "http://akey.im/protocol/xmpp/iq/complain_details", new ComplainDetailsIQ2.ComplainDetailsProvider());
        ProviderManager.addIQProvider("complain_history", "http://akey.im/protocol/xmpp/iq/complain_history", new ComplainHistoryIQ.ComplainHistoryIQProvider());
        ProviderManager.addIQProvider("complain_key", "http://akey.im/protocol/xmpp/iq/complain_key", new ComplainKeyIq.ComplainKeyProvider());
        ProviderManager.addIQProvider("complain_set_readed", "http://akey.im/protocol/xmpp/iq/complain_set_readed", new ComplainSetReadedIQ.ComplainSetReadedIQProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#copy", new CopyGroupIq.CopyGroupProvider());
        // The element is create, not mucroom: the server's reply to this request is matched by the
        // create child in this namespace.
        ProviderManager.addIQProvider("create", "http://akey.im/protocol/xmpp/iq/mucroom", new CreateGroupIQ.CreateGroupProvider());
        ProviderManager.addIQProvider("currentrustdevicetype", "http://akey.im/protocol/xmpp/iq/currentrustdevicetype", new CurrentTrustDeviceTypeIQ.CurrentTrustDeviceTypeIQProvider());
        ProviderManager.addIQProvider("customer_ask", "http://akey.im/protocol/xmpp/iq/customer_ask", new CustomerAskIQ.CustomerAskProvider());
        ProviderManager.addIQProvider("removeaskeydata", "http://akey.im/protocol/xmpp/iq/removeaskeydata", new DeleteAskeyIQ.DeleteAskeyProvider());
        ProviderManager.addIQProvider("desktopsession", "http://akey.im/protocol/xmpp/iq/deletedesktopsession", new DeleteDesktopSessionIQ.DeleteDesktopSessionProvider());
        ProviderManager.addIQProvider("favouriteimages", "http://akey.im/protocol/xmpp/iq/favouriteimages", new DeleteFavouriteImagesIQ.DeleteFavouriteImagesProvider());
        // session with a delete fragment; a reply under any other session namespace does not reach
        // this parser.
        ProviderManager.addIQProvider("session", "http://akey.im/protocol/xmpp/iq/session#delete", new DeleteSessionIQ.DeleteSessionProvider());
        ProviderManager.addIQProvider("roomdestroy", "http://akey.im/protocol/xmpp/iq/mucroom#roomdestroy", new DestroyGroupIq.DestroyGroupProvider());
        ProviderManager.addIQProvider("deviceauthlist", "http://akey.im/protocol/xmpp/iq/deviceauthlist", new DeviceAuthListIQ.DeviceAuthListProvider());
        ProviderManager.addIQProvider("device_status_list", "http://akey.im/protocol/xmpp/iq/device_status_list", new DeviceStatusListIq.DeviceStatusListProvider());
        ProviderManager.addIQProvider("keysbundlequery", "http://akey.im/protocol/xmpp/iq/keysbundlequery", new E2EKeyBundleQueryIq.KeyBundleQueryProvider());
        // Keyed under jabber:client, the default namespace of client stanzas, so the element is
        // matched without any namespace of its own.
        ProviderManager.addExtensionProvider("endsessioninfo", "jabber:client", new EndSessionInfo.EndSessionInfoProvider());
        ProviderManager.addIQProvider("externalapplications", "http://akey.im/protocol/xmpp/iq/externalapplications", new ExternalAppsIQ.ExternalAppsProvider());
        // Same element as the favouriteimages provider above but a different namespace, so both
        // stay registered side by side.
        ProviderManager.addIQProvider("favouriteimages", "http://akey.im/protocol/xmpp/iq/favouriteimages#add", new FavouriteImageAddIQ.FavouriteImageAddIQProvider());
        ProviderManager.addIQProvider("feedback_message_status", "http://akey.im/protocol/xmpp/iq/feedback_message_status", new FeedbackMessageStatusIQ.FeedbackMessageStatusProvider());
        ProviderManager.addIQProvider("freeqiniuuploadtoken", "http://messaging.example/protocol/xmpp/iq/freeqiniuuploadtoken", new FreeQiniuUploadTokenIQ.FreeQiniuUploadTokenIQProvider());
        ProviderManager.addIQProvider("freeseaweedfschunksuploadtoken", "http://messaging.example/protocol/xmpp/iq/freeseaweedfschunksuploadtoken", new FreeSeaweedfsUploadTokenIQ.FreeSeaweedfsUploadTokenIQProvider());
        ProviderManager.addIQProvider("friendkeysbundlequery", "http://akey.im/protocol/xmpp/iq/friendkeysbundlequery", new FriendKeyBundleQueryIq.FriendKeyBundleQueryProvider());
        ProviderManager.addIQProvider("aliyunfsuploadtoken", "http://akey.im/protocol/xmpp/iq/aliyunfsuploadtoken", new GetAliyunfsUploadTokenIQ.GetAliyunfsUploadTokenIQProvider());
        ProviderManager.addIQProvider("getapprovelist", "http://akey.im/protocol/xmpp/iq/getapprovelist", new GetApprovalListIQ.GetApprovalListIQProvider());
        ProviderManager.addIQProvider("aws_signed_url", "http://akey.im/protocol/xmpp/iq/aws_signed_url", new GetAwsUploadIQ.GetAwsUploadIQProvider());
        ProviderManager.addIQProvider("getchatsession", "http://akey.im/protocol/xmpp/iq/getchatsession", new GetChatSessionIq.GetChatSessionProvider());
        ProviderManager.addIQProvider("getfriends", "http://akey.im/protocol/xmpp/iq/getfriends", new GetFriendsIQ.GetFriendsProvider());
        ProviderManager.addIQProvider("getmucroomlist", "http://akey.im/protocol/xmpp/iq/getmucroomlist#new", new GetMucRoomListIq.GetMucRoomListProvider());
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/presence/sessiongrouptopmessageconfirm", new GroupTopMessageConfirmExtension.GroupTopMessageConfirmProvider());
        ProviderManager.addIQProvider("sessiongrouptopmessageconfirm", "http://chat.example/protocol/xmpp/iq/sessiongrouptopmessageconfirm", new GroupTopMessageConfirmIQ.GroupTopMessageConfirmProvider());
        ProviderManager.addIQProvider("intercept_bot_msg", "http://akey.im/protocol/xmpp/iq/intercept_bot_msg", new InterceptBotMsgIq.InterceptBotMsgProvider());
        ProviderManager.addIQProvider("invitemember", "http://akey.im/protocol/xmpp/iq/mucroom#invitemember", new InviteGroupMemberIq.InviteGroupMemberProvider());
        // One of many mucroom registrations; the part after # in the namespace alone decides which
        // IQ class parses the reply.
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#request_new", new JoinGroupRequestQueryIQ.JoinGroupRequestProvider());
        ProviderManager.addIQProvider("kickmember", "http://chat.example/protocol/xmpp/iq/mucroom#kickmember", new KickGroupMemberIQ.KickGroupMemberProvider());
        ProviderManager.addIQProvider("licenseinfo", "http://akey.im/protocol/xmpp/iq/getlicenseinfo", new LicenseInfoIQ.LicenseInfoIQProvider());
        ProviderManager.addIQProvider("licensepay", "http://akey.im/protocol/xmpp/iq/licenseorder", new LicenseOrderCreateIQ.LicenseOrderCreateIQProvider());
        ProviderManager.addIQProvider("mcuaction", "http://akey.im/protocol/xmpp/iq/mcuaction", new McuActionIQ.McuActionIQProvider());
        ProviderManager.addIQProvider("mcuinviterequest", "http://akey.im/protocol/xmpp/iq/mcuinviterequest", new McuInviteIQ.McuInviteIQProvider());
        ProviderManager.addIQProvider("mcuinvitelistrequest", "http://akey.im/protocol/xmpp/iq/mcuinvitelistrequest", new McuInviteListIq.McuInviteListProvider());
        ProviderManager.addIQProvider("miyundirectorycreate", "http://akey.im/protocol/xmpp/iq/miyundirectorycreate", new MiyunDirectoryCreateIQ.MiyunDirectoryCreateIQProvider());
        ProviderManager.addIQProvider("miyundirectorydelete", "http://akey.im/protocol/xmpp/iq/miyundirectorydelete", new MiyunDirectoryDeleteIq.MiyunDirectoryDeleteProvider());
        ProviderManager.addIQProvider("miyundirectorymodify", "http://akey.im/protocol/xmpp/iq/miyundirectorymodify", new MiyunDirectoryModifyIq.MiyunDirectoryModifyProvider());
        ProviderManager.addIQProvider("miyundirectoryquery", "http://akey.im/protocol/xmpp/iq/miyundirectoryquery", new MiyunDirectoryQueryIq.MiyunDirectoryQueryProvider());
        ProviderManager.addIQProvider("miyunmessagedirectoryquery", "http://akey.im/protocol/xmpp/iq/miyunmessagedirectoryquery", new MiyunMessageDirectoryQueryIQ.MiyunMessageDirectoryQueryProvider());
        ProviderManager.addIQProvider("miyunmessageset", "http://akey.im/protocol/xmpp/iq/miyunmessageset", new MiyunMessageSetIq.MiyunMessageSetProvider());
        ProviderManager.addIQProvider("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#close", new MucReviewCloseIq.MucReviewCloseProvider());
        ProviderManager.addIQProvider("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#create", new MucReviewCreateIQ.MucReviewCreateProvider());
        ProviderManager.addIQProvider("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#delete", new MucReviewDeleteIQ.MucReviewDeleteProvider());
        ProviderManager.addIQProvider("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#review", new MucReviewIQ.MucReviewProvider());
        ProviderManager.addIQProvider("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#list", new MucReviewInfoListIQ.MucReviewInfoListIQProvider());
        ProviderManager.addIQProvider("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#query", new MucReviewInfoQueryIQ.MucReviewInfoQueryIQProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyid", new MucRoomAkeyIdIq.MucRoomAkeyIdProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#nickname", new MucRoomNicknameIq.MucRoomNicknameProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroomownerchange", new MucRoomOwnerChangeIq.MucRoomOwnerChangeProvider());
        ProviderManager.addIQProvider("mucroomquery", "http://akey.im/protocol/xmpp/iq/mucroomquery", new MucRoomQueryIQ.MucRoomQueryProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#reply", new MucRoomReplyIQ.MucRoomReplyIQProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyidsearchswitch", new MucRoomSearchSwitchIq.MucRoomSearchSwitchProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#subscribe", new MucRoomSubscribeIq.MucRoomSubscribeIqProvider());
        // The four mucsignin entries, like the mucvote and mucreview groups, share one element and
        // differ only in namespace fragment.
        ProviderManager.addIQProvider("mucsignin", "http://akey.im/protocol/xmpp/iq/mucsignin#set", new MucSignInIQ.MucSignInProvider());
        ProviderManager.addIQProvider("mucsignin", "http://akey.im/protocol/xmpp/iq/mucsignin#ranking", new MucSignInRankingIQ.MucSignInRankingProvider());
        ProviderManager.addIQProvider("mucsignin", "http://akey.im/protocol/xmpp/iq/mucsignin#record", new MucSignInRecordIQ.MucSignInRecordProvider());
        ProviderManager.addIQProvider("mucsignin", "http://akey.im/protocol/xmpp/iq/mucsignin#reset", new MucSignInResetIQ.MucSignInResetProvider());
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#close", new MucVoteCloseIq.MucVoteCloseProvider());
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#create", new MucVoteCreateIq.MucVoteCreateProvider());
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#delete", new MucVoteDeleteIQ.MucVoteDeleteProvider());
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#query", new MucVoteInfoQueryIQ.MucVoteInfoQueryIQProvider());
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#vote", new MucVoteIq.MucVoteProvider());
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#list", new MucVoteListIq.MucVoteListIqProvider());
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#optionresult", new MucVoteOptionResultIQ.MucVoteOptionResultIQProvider());
        ProviderManager.addIQProvider("mucroomkeysbundlequery", "http://akey.im/protocol/xmpp/iq/mucroomkeysbundlequery", new MucroomKeyBundleQuery.MucroomKeyBundleQueryProvider());
        ProviderManager.addIQProvider("offlinetrustdevice", "http://akey.im/protocol/xmpp/iq/offlinetrustdevice", new OfflineTrustDeviceIq.OfflineTrustDeviceProvider());
        ProviderManager.addIQProvider("checkpassword", "http://messaging.example/protocol/xmpp/iq/checkpassword", new PasswordCheckIQ.PasswordCheckIQProvider());
        ProviderManager.addIQProvider("phonenumberchangerequest", "http://messaging.example/protocol/xmpp/iq/phonenumberchangerequest", new PhoneNumberChangeIQ.PhoneNumberChangeIQProvider());
        ProviderManager.addIQProvider("publicmuc", "http://akey.im/protocol/xmpp/iq/publicmuc", new PublicGroupQueryIQ.PublicGroupQueryProvider());
        ProviderManager.addIQProvider("publicuserdepartment", "http://akey.im/protocol/xmpp/iq/publicuserdepartment", new PublicUserDepartmentIq.PublicUserDepartmentProvider());
        ProviderManager.addIQProvider("publicuserbatch", "http://akey.im/protocol/xmpp/iq/publicuserbatch", new PublicUserIq.PublicUserIqProvider());
        ProviderManager.addIQProvider("publicuser", "http://akey.im/protocol/xmpp/iq/publicuser", new PublicUserQueryIQ.PublicUserQueryProvider());
        ProviderManager.addIQProvider("pushsoundswitch", "http://akey.im/protocol/xmpp/iq/userprop#setpushsoundswitch", new PushSoundSwitchIQ.PushSoundSwitchIQProvider());
        ProviderManager.addIQProvider("pushstatus", "http://akey.im/protocol/xmpp/iq/pushstatus", new PushStatusIq.PushStatusIqProvider());
        ProviderManager.addIQProvider("queryaskeydata", "http://akey.im/protocol/xmpp/iq/queryaskeydata", new QueryAskeyDataIQ.QueryAskeyDataIQProvider());
        ProviderManager.addIQProvider("querybot", "http://akey.im/protocol/xmpp/iq/querybot", new QueryBotIQ.QueryBotIQProvider());
        // Shares the desktopsession element with the delete-session provider; the namespace
        // selects this parser instead.
        ProviderManager.addIQProvider("desktopsession", "http://akey.im/protocol/xmpp/iq/onlinedesktopsessions", new QueryOnlineSessionsIQ.QueryOnlineSessionsIQProvider());
        ProviderManager.addIQProvider("queryorder", "http://akey.im/protocol/xmpp/iq/queryorder", new QueryOrderIq.QueryOrderProvider());
        ProviderManager.addIQProvider("mucmessagestatus", "http://akey.im/protocol/xmpp/iq/mucmessagestatus", new QueryReceiptsIQ.QueryReceiptsProvider());
        ProviderManager.addIQProvider("mucroombasic", "http://akey.im/protocol/xmpp/iq/mucroombasic", new QueryStrangerMucroomsIq.QueryStrangerMucroomsProvider());
        ProviderManager.addIQProvider("queryuseraskeydatastate", "http://akey.im/protocol/xmpp/iq/queryuseraskeydatastate", new QueryUserAskeyDataStateIQ.QueryUserAskeyDataStateIQProvider());
        ProviderManager.addIQProvider("quit", "http://akey.im/protocol/xmpp/iq/mucroom#quit", new QuitGroupIq.QuitGroupProvider());
        ProviderManager.addIQProvider("getotherserverstatus", "http://akey.im/protocol/xmpp/iq/getotherserverstatus", new RemoteServerStatusIQ.RemoteServerStatusIQProvider());
        ProviderManager.addIQProvider("seaweedfscapacity", "http://akey.im/protocol/xmpp/iq/seaweedfscapacity", new SeaweedfsCapacityIq.SeaweedfsCapacityProvider());
        ProviderManager.addIQProvider("seaweedfschunksuploadtoken", "http://akey.im/protocol/xmpp/iq/seaweedfschunksuploadtoken", new SeaweedfsUploadTokenIq.SeaweedfsUploadTokenProvider());
        ProviderManager.addIQProvider("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone#query", new SecurityPhoneQuery.SecurityPhoneProvider());
        ProviderManager.addIQProvider("sessionmessage", "http://akey.im/protocol/xmpp/iq/sessionmessage", new SessionMessageIQ.SessionMessageProvider());
        ProviderManager.addIQProvider("sessionmessagestatus", "http://akey.im/protocol/xmpp/iq/sessionmessagestatus", new SessionMessageStatusIq.SessionMessageStatusProvider());
        ProviderManager.addIQProvider("akeyid", "http://akey.im/protocol/xmpp/iq/setakeyid", new SetAkeyIdIq.SetAkeyIdProvider());
        // The user element is also registered for the search namespace above; the fragment chooses
        // between them.
        ProviderManager.addIQProvider("user", "http://akey.im/protocol/xmpp/iq/user#setsearchswitch", new SetSearchSwitchIq.SetSearchSwitchProvider());
        ProviderManager.addIQProvider("setsecuritypasscode", "http://akey.im/protocol/xmpp/iq/setsecuritypasscode", new SetSecurityPasscodeIQ.SetSecurityPasscodeProvider());
        // securityphone appears twice: the namespace with the query fragment goes to
        // SecurityPhoneQuery, this plain one to SetSecurityPhoneIQ.
        ProviderManager.addIQProvider("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone", new SetSecurityPhoneIQ.SetSecurityPhoneProvider());
        ProviderManager.addIQProvider("setsoftshield", "http://akey.im/protocol/xmpp/iq/setsoftshield", new SetSoftShieldIQ.SetSoftShieldProvider());
        ProviderManager.addIQProvider("get_feedback_user_info", "http://akey.im/protocol/xmpp/iq/get_feedback_user_info", new SimpleUserInfoIq.SimpleUserInfoProvider());
        ProviderManager.addIQProvider("speechfrequency", "http://akey.im/protocol/xmpp/iq/getspeechfrequency", new SpeechFrequencyIQ.SpeechFrequencyIQProvider());
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/iq/subscribebot", new SubscribeBotExtension.Provider());
        ProviderManager.addIQProvider("subscribechannel", "http://akey.im/protocol/xmpp/iq/subscribechannel", new SubscribeChannelIQ.SubscribeChannelIQProvider());
        ProviderManager.addIQProvider("toparticle", "http://akey.im/protocol/xmpp/iq/toparticle", new TopArticleQueryIQ.TopArticleQueryProvider());
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/iq/unsubscribebot", new UnsubscribeBotExtension.Provider());
        ProviderManager.addIQProvider("unsubscribechannel", "http://akey.im/protocol/xmpp/iq/unsubscribechannel", new UnsubscribeChannelIQ.UnsubscribeChannelIQProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#updatenew", new UpdateGroupInfoIQ.UpdateGroupInfoIQProvider());
        ProviderManager.addIQProvider("uploadtoken", "http://akey.im/protocol/xmpp/iq/uploadtoken", new UploadTokenIQ.UploadTokenProvider());
        ProviderManager.addIQProvider("userbasic", "http://chat.example/protocol/xmpp/iq/userbasic", new UserBasicIQ.UserBasicProvider());
        ProviderManager.addIQProvider("userexproperties", "http://akey.im/protocol/xmpp/iq/userexpropertiesset", new UserExpPropertiesSetIQ.UserExpPropertiesProvider());
        ProviderManager.addIQProvider("userproperties", "http://akey.im/protocol/xmpp/iq/userpropertiesset", new UserPropertiesSetIQ.UserPropertiesProvider());
        ProviderManager.addIQProvider("userpublicinfo", "http://akey.im/protocol/xmpp/iq/userpublicinfo", new UserPublicInfoIq.UserPublicInfoProvider());
        ProviderManager.addIQProvider("usersearch", "http://akey.im/protocol/xmpp/iq/usersearch", new UserSearchIq.UserSearchProvider());
        // query is a common element name, so only this exact namespace routes it to
        // UserSearchIq2's parser.
        ProviderManager.addIQProvider("query", "http://akey.im/protocol/xmpp/iq/search", new UserSearchIq2.UserSearchProvider());
        ProviderManager.addIQProvider("get_user_status", "http://akey.im/protocol/xmpp/iq/get_user_status", new UserStatusQuery.UserStatusProvider());
        ProviderManager.addIQProvider("voipend", "http://akey.im/protocol/xmpp/iq/voipend", new VoipEndIQ.VoipEndProvider());
        ProviderManager.addIQProvider("voipinviteack", "http://akey.im/protocol/xmpp/iq/voipinviteack", new VoipInviteAckIQ.VoipInviteAckProvider());
        ProviderManager.addIQProvider("voipinviterequest", "http://akey.im/protocol/xmpp/iq/voipinviterequest", new VoipInviteRequestIQ.VoipInviteRequestProvider());
        ProviderManager.addIQProvider("voipkeepalive", "http://akey.im/protocol/xmpp/iq/voipkeepalive", new VoipKeepAliveIq.VoipKeepAliveProvider());
        ProviderManager.addIQProvider("voipreadyrequest", "http://akey.im/protocol/xmpp/iq/voipreadyrequest", new VoipReadyRequestIQ.VoipReadyRequestProvider());
        ProviderManager.addIQProvider("voipsessionquery", "http://akey.im/protocol/xmpp/iq/voipsessionquery", new VoipSessionQueryIQ.VoipSessionQueryProvider());
        // Elements that the code reads under more than one name: the provider of the subclass
        // serves all of them.
        ProviderManager.addExtensionProvider(ClearMessageIncludeMiyunExtension.ELEMENT, ClearMessageIncludeMiyunExtension.NAMESPACE, new ClearMessageIncludeMiyunExtension.Provider());
        // Keys come from each extension class's own constants, so a change to a constant there
        // changes what gets parsed here.
        ProviderManager.addExtensionProvider(SessionCleanUnreadExtension.ELEMENT, SessionCleanUnreadExtension.NAMESPACE, new SessionCleanUnreadExtension.Provider());
        ProviderManager.addExtensionProvider(ClearMessageExceptCloudExtension.ELEMENT, ClearMessageExceptCloudExtension.NAMESPACE, new ClearMessageExceptCloudExtension.Provider());
        ProviderManager.addExtensionProvider(SubscribeExtension.ELEMENT_NAME, SubscribeExtension.NAMESPACE, new SubscribeExtension.Provider());
        ProviderManager.addExtensionProvider(ClearPresenceExtension.ELEMENT, ClearPresenceExtension.NAMESPACE, new ClearPresenceExtension.Provider());
        ProviderManager.addExtensionProvider(ExUserPrivateUpdateExtension.ELEMENT, ExUserPrivateUpdateExtension.NAMESPACE, new ExUserPrivateUpdateExtension.Provider());
        // Presences and message extensions that MessageListenerManger's filters and handlers read.
        ProviderManager.addExtensionProvider(ak.im.module.DelSession.ELEMENT, ak.im.module.DelSession.NAME_SPACE, new ak.im.module.DelSession.Provider());
        ProviderManager.addExtensionProvider(ak.im.module.DelMessagePresence.ELEMENT, ak.im.module.DelMessagePresence.NAME_SPACE, new ak.im.module.DelMessagePresence.Provider());
        ProviderManager.addExtensionProvider(ak.im.module.ComplaintReadChangePresence.ELEMENT, ak.im.module.ComplaintReadChangePresence.NAME_SPACE, new ak.im.module.ComplaintReadChangePresence.Provider());
        ProviderManager.addExtensionProvider(ak.im.module.MUCMemberAliasUpdate.ELEMENT, ak.im.module.MUCMemberAliasUpdate.NAME_SPACE, new ak.im.module.MUCMemberAliasUpdate.Provider());
        // The received element is keyed by its own namespace, so other received elements under
        // different namespaces do not reach this parser.
        ProviderManager.addExtensionProvider("received", "http://akey.im/protocol/xmpp/extend/server-receipts", new app.xmpp.iq.ServerReceiptExtension.ServerReceiptProvider());
        // Registered last. Order only matters when two registrations use the same element and
        // namespace; then the later one replaces the earlier one in ProviderManager.
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#joinall", new JoinAllMucRoomIQ.JoinAllMucRoomIQProvider());
    }
}
