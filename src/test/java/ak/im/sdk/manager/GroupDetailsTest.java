/*
 * Exercises a group owner's actions against a StandIn server. The helper registers a group on the
 * server's state before alice signs in, so the sync brings it and its members. The avatar upload
 * goes through a broadcast and a created core service, with the result heard on EventBus. The
 * ownership handover is posted as an event. The message destroy uses bob's second connection and a
 * listener on alice's connection, with the open chat's adapter checked afterwards. leaveAsFound
 * destroys the service and chat controllers, when they were made, and drops the groups made here.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.GroupChatActivity;
import app.ids.ActionRes;
import event.GroupAvatarChangedEvent;
import event.TransferOwnerEvent;
import im.utils.AkeyChatUtils;

/**
 * The owner's jobs in a group's details: a new avatar is uploaded and kept by the server, the group is handed to
 * another member, and all its messages are destroyed at its members. The groups made here leave the app's memory.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailsTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();
    /**
     * Set only by the avatar test; stays null in the others, which is why leaveAsFound checks it.
     */
    private ServiceController<AKCoreService> core;
    /**
     * Set only by the destroy test, so the chat's lifecycle can be finished after it.
     */
    private ActivityController<GroupChatActivity> chat;

    /** What a screen hears of the avatar's upload. */
    public static final class AvatarScreen {
        /**
         * Volatile because EventBus may deliver on the posting thread, which need not be the
         * thread polling in await.
         */
        volatile boolean told;

        @Subscribe
        public void onEvent(GroupAvatarChangedEvent e) {
            told = true;
        }
    }

    @After
    public void leaveAsFound() {
        if (core != null) core.destroy();
        // The controller is taken through pause and stop before destroy, in lifecycle order.
        if (chat != null) chat.pause().stop().destroy();
        StandIn.forgetGroupsButTeam();
    }

    /** alice signed in with her group simpleName (made on this stand-in with bob and carol), synced with carol. */
    private Group signedInWith(String simpleName) throws Exception {
        // Registered on the server's state before sign-in, with alice, bob and carol as members,
        // so the sign-in sync brings the group in.
        standIn.server.state.createGroup(simpleName, "alice", simpleName, List.of("alice", "bob", "carol"));
        signIn("alice", "alice123");
        // Waits for carol as well, since the group can be known before its members are.
        await("the group " + simpleName, () -> GroupManager.getInstance().getGroupBySimpleName(simpleName) != null
                && GroupManager.getInstance().getGroupBySimpleName(simpleName).getMemberByName("carol") != null);
        return GroupManager.getInstance().getGroupBySimpleName(simpleName);
    }

    @Test
    public void aCroppedAvatarIsUploadedAndKept() throws Exception {
        Group gallery = signedInWith("gallery");
        // The core service is created before the broadcast below is sent and is destroyed in
        // leaveAsFound.
        core = Robolectric.buildService(AKCoreService.class).create();
        AvatarScreen screen = new AvatarScreen();
        EventBus.getDefault().register(screen);
        try {
            // as GroupInfoActivity.onAvatarCropped sends it
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ActionRes.ACTION_UPLOAD_GROUP_AVATAR)
                    .putExtra("immessage.group.key.group.name", gallery.getName())
                    .putExtra("immessage.group.key.group.info", StandIn.picture("gallery", 64).getPath()));
            // The avatar event is the signal that the upload has finished; the server's copy is
            // read only afterwards.
            await("the screen told of the new avatar", () -> screen.told);
        } finally {
            EventBus.getDefault().unregister(screen);
        }
        // The server keeps the avatar URL among the group's props; it must be present and
        // non-empty.
        Object kept = standIn.server.state.groups.get("gallery").props.get("avatarUrl");
        assertNotNull(kept);
        assertNotEquals("", kept);
        // The app's group must carry the same URL the server kept.
        assertEquals(kept, GroupManager.getInstance().getGroupBySimpleName("gallery").getAvatarUrl());
    }

    @Test
    public void theOwnerHandsTheGroupToCarol() throws Exception {
        signedInWith("relay");
        // as the member list (UserListActivity) asks it
        EventBus.getDefault().post(new TransferOwnerEvent("relay", "carol"));
        // Both the server and the app must show carol as the owner; each one is awaited on its
        // own.
        await("carol owner on the server", () -> "carol".equals(standIn.server.state.groups.get("relay").owner));
        await("carol owner in the app", () -> "carol".equals(GroupManager.getInstance().getGroupBySimpleName("relay").getOwner()));
    }

    @Test
    public void destroyingAllMessagesReachesTheMembers() throws Exception {
        signIn("alice", "alice123");
        // Team exists on the server from the start, unlike the groups made by the helper.
        await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        Group team = GroupManager.getInstance().getGroupBySimpleName("team");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        XMPPTCPConnection bob = StandIn.connect(standIn.server, "bob", "bob123", bobGot);
        // Bob's message has a fixed unique id, so the final assertion can look it up after the
        // destroy.
        bob.sendStanza(StandIn.groupText(team.getName(), "team-gone-1", "soon gone"));
        await("bob's message at alice", () -> MessageManager.getInstance().getOneMessageByUniqueId("team-gone-1") != null);
        // Cleared so the next poll sees only what arrives after this point.
        bobGot.clear();
        // alice's own message, sent as the chat sends it
        ChatMessage mine = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder("mine, soon destroyed")
                .setWith(team.getName()).setChatType("group"));
        // The message is saved before it is sent, so the store has it when the chat opens and the
        // destroy runs.
        MessageManager.getInstance().saveIMMessage(mine);
        MessageManager.getInstance().sendMessage(mine);
        // The poll returns null after 10 seconds with nothing, which the assertion reports.
        Message mineAtBob = bobGot.poll(10, TimeUnit.SECONDS);
        assertNotNull("alice's message at bob", mineAtBob);
        assertEquals("mine, soon destroyed", mineAtBob.getBody());
        // The chat is opened before the destroy, so its adapter can be read afterwards.
        chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("aim_group", team.getName()).putExtra("message.prop.chattype", "group")).setup();
        bobGot.clear();
        BlockingQueue<Message> receipts = new LinkedBlockingQueue<>();
        StanzaListener receipt = stanza -> {
            if ("room_remote_destroy_receipts".equals(MessageManager.getStringProperty((Message) stanza, "message.prop.ctrl.msgtype"))) {
                receipts.add((Message) stanza);
            }
        };
        // The listener is added before the destroy is sent, so no receipt arriving soon after can
        // be missed.
        XMPPConnectionManager.getInstance().getConnection().addAsyncStanzaListener(receipt, StanzaTypeFilter.MESSAGE);
        try {
            AkeyChatUtils.destroyGroupAllMsgs(null, team);
            Message toBob = bobGot.poll(10, TimeUnit.SECONDS);
            assertNotNull("the destroy at bob", toBob);
            assertEquals("room_remote_destroy", MessageManager.getStringProperty(toBob, "message.prop.ctrl.msgtype"));
            assertEquals(team.getName(), MessageManager.getStringProperty(toBob, "message.prop.with"));
            Message got = receipts.poll(10, TimeUnit.SECONDS);
            assertNotNull("the receipt at alice", got);
            assertEquals("{\"mucroom\":\"" + team.getName() + "\"}", got.getBody());
            // the chat shows alice's message alone, read as destroyed at all members (the group row's "Destroyed")
            await("alice's message alone in the chat, destroyed", () -> {
                List<ChatMessageItem> rows = chat.get().getAdapter().getItems();
                // Rows of type "time" are skipped; exactly one other row must remain, and it must
                // be alice's message, marked on_destroy and all_remote_destroyed.
                return rows.stream().filter(r -> !"time".equals(r.getType())).count() == 1 && rows.stream().anyMatch(r ->
                        mine.getUniqueId().equals(r.getValue().getUniqueId()) && "on_destroy".equals(r.getValue().getStatus())
                                && "all_remote_destroyed".equals(r.getValue().getReadStatus()));
            });
        } finally {
            // The cleanup runs even on failure: the listener is removed, bob is disconnected and
            // alice's message is deleted.
            XMPPConnectionManager.getInstance().getConnection().removeAsyncStanzaListener(receipt);
            bob.disconnect();
            MessageManager.getInstance().delMessageByUniqueId(mine.getUniqueId());
        }
        // Bob's message must be gone from alice's store after the destroy.
        assertNull(MessageManager.getInstance().getOneMessageByUniqueId("team-gone-1"));
    }
}
