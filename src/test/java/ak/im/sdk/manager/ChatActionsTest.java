package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.User;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import app.ids.ViewIds;

/**
 * What a message's menu and the chat's + offer, between alice (the app) and bob (a second client):
 * a reply with its quote, a card of carol, several messages selected and deleted, a private chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();
    /**
     * The queue is handed to StandIn.connect for bob. bobGets takes from it, and messages left
     * over stay for the next read.
     */
    private final BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
    /**
     * Opened in startServer and closed in stopServer for every test.
     */
    private XMPPTCPConnection bob;
    private String bobJid;

    @Before
    public void startServer() throws Exception {
        signIn("alice", "alice123");
        await("bob and carol among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob")
                && UserManager.getInstance().contactersContainsKey("carol"));
        bob = StandIn.connect(standIn.server, "bob", "bob123", bobInbox);
        bobJid = UserManager.getJidByName("bob");
    }

    @After
    public void stopServer() throws Exception {
        bob.disconnect();
        MessageManager.getInstance().clearAllMsg(); // the chat with bob is left as it was
    }

    /** The first message bob gets that matches, skipping others (receipts, what an earlier test left queued). */
    private Message bobGets(Predicate<Message> which) throws InterruptedException {
        // Each poll waits up to 20 seconds. A message that does not match is dropped, so it cannot
        // be matched by a later call.
        for (Message m; (m = bobInbox.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (which.test(m)) return m;
        }
        // Reached only when 20 seconds pass with nothing arriving.
        throw new AssertionError("bob got nothing that matches");
    }

    private static void send(ChatMessage m) {
        // blockingFirst waits for the first emission, so the send has gone through
        // saveAndSendMessages before the test goes on.
        MessageManager.saveAndSendMessages(Collections.singletonList(m)).blockingFirst();
    }

    private ChatMessage storedOnceIn(String id) throws InterruptedException {
        // Polls by unique id until bob's answer is stored, then reads the stored message again to
        // return it.
        await("message " + id + " stored", () -> MessageManager.getInstance().getOneMessageByUniqueId(id) != null);
        return MessageManager.getInstance().getOneMessageByUniqueId(id);
    }

    @Test
    public void aReplyGoesWithItsQuoteAndComesBackWithIt() throws Exception {
        ChatMessage reply = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder("my answer")
                .setWith(bobJid).setChatType("single"));
        Attachment quote = new Attachment();
        quote.setRefUid("question-1");
        quote.setRefSrc(bobJid);
        quote.setRefMsgType("text");
        quote.setRefBody("the question");
        reply.setAttachment(quote);
        send(reply);
        Message got = bobGets(m -> "my answer".equals(m.getBody()));
        // The quote travels with the message as string properties, which are read back on bob's
        // side.
        assertEquals("question-1", MessageManager.getStringProperty(got, "message.prop.ref_uid"));
        assertEquals("the question", MessageManager.getStringProperty(got, "message.prop.ref_body"));
        // bob's reply to the same question: alice's copy shows the quote
        bob.sendStanza(StandIn.answer(got, "alice@standin.local", "alice@standin.local", "reply-back-1", "and mine"));
        // The stored copy of bob's reply must carry the same quoted id and body.
        Attachment back = storedOnceIn("reply-back-1").getAttachment();
        assertEquals("question-1", back.getRefUid());
        assertEquals("the question", back.getRefBody());
    }

    @Test
    public void aCardOfCarolShowsHerNameAtBothEnds() throws Exception {
        User carol = UserManager.getInstance().getUserInfoByName("carol");
        ChatMessage card = MessageManager.generateOneCardMessage(MessageManager.generateDefaultCardMessageBuilder("carol", "single")
                .setWith(bobJid).setChatType("single"));
        send(card);
        // The card is recognised by its control message type "card". Its body is JSON with the
        // name and nickname.
        Message got = bobGets(m -> "card".equals(MessageManager.getStringProperty(m, "message.prop.ctrl.msgtype")));
        JSONObject body = new JSONObject(got.getBody());
        assertEquals("carol", body.getString("name"));
        assertEquals(carol.getNickName(), body.getString("nickname"));
        // alice's own bubble, as the chat reads it back
        assertEquals(carol.getNickName(), MessageManager.getInstance().getOneMessageByUniqueId(card.getUniqueId()).getCardInfo().nickname);
        // the same card from bob
        bob.sendStanza(StandIn.answer(got, "alice@standin.local", "alice@standin.local", "card-back-1", got.getBody()));
        ChatMessage back = storedOnceIn("card-back-1");
        assertNotNull(back.getCardInfo());
        assertEquals("single", back.getCardInfo().cardType);
        assertEquals("carol", back.getCardInfo().name);
        assertEquals(carol.getNickName(), back.getCardInfo().nickname);
    }

    /** The texts of the chat's rows. */
    private static List<String> rows(ChatActivity chat) {
        List<String> texts = new ArrayList<>();
        for (ChatMessageItem row : chat.getAdapter().getItems()) {
            // Rows of type "time" are skipped, leaving only message contents.
            if (!"time".equals(row.getType())) texts.add(row.getValue().getContent());
        }
        return texts;
    }

    @Test
    public void selectedMessagesAreDeletedAndBackEndsTheSelection() throws Exception {
        ChatMessage one = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder("first note")
                .setWith(bobJid).setChatType("single"));
        ChatMessage two = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder("second note")
                .setWith(bobJid).setChatType("single"));
        // Both notes are saved locally rather than sent, so the chat shows them when it loads.
        MessageManager.getInstance().saveIMMessage(one);
        MessageManager.getInstance().saveIMMessage(two);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("aim_user", bobJid)).setup().get();
        await("both notes in the chat", () -> rows(chat).contains("first note") && rows(chat).contains("second note"));
        // the menu's Select several, with the first note pressed
        ReflectionHelpers.callInstanceMethod(chat, "enterMultiSelect", ReflectionHelpers.ClassParameter.from(ChatMessage.class, one));
        assertEquals(View.VISIBLE, chat.findViewById(ViewIds.ll_multi_op_layout).getVisibility());
        // Only the first note is selected, so delete must remove it and keep the second.
        chat.findViewById(ViewIds.tv_multi_delete).performClick();
        await("the first note deleted", () -> !rows(chat).contains("first note") && rows(chat).contains("second note"));
        ReflectionHelpers.callInstanceMethod(chat, "enterMultiSelect", ReflectionHelpers.ClassParameter.from(ChatMessage.class, two));
        // With select mode active, back must leave select mode and restore the input bar instead
        // of closing the chat.
        chat.onBackPressed();
        assertFalse(chat.isFinishing());
        assertFalse(chat.getAdapter().isSelectMode());
        assertEquals(View.VISIBLE, chat.findViewById(ViewIds.chat_input_layout).getVisibility());
    }

    @Test
    public void aPrivateChatOpensAndBobGetsItsInvite() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("aim_user", bobJid)).setup().get();
        UnstableChatManager manager = UnstableChatManager.getIntance();
        // Creating the private chat should start NewUnStableChatActivity and send bob an invite.
        manager.createUnstableChat(UserManager.getInstance().getUserInfoByName("bob"), chat, null);
        // The active private chat id is read after creation. bob's invite carries it as its body.
        String id = manager.getmActiveUnstableChatID();
        try {
            assertEquals(NewUnStableChatActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
            Message invite = bobGets(m -> id.equals(m.getBody()));
            assertEquals("launch_unstablechat_in", MessageManager.getStringProperty(invite, "message.prop.sys.msgtype"));
        } finally {
            // The private chat is destroyed even when an assertion fails, so the next test does
            // not start with it.
            manager.destroyUnstableChat(UserManager.getInstance().getUserMe().getJID(), bobJid, id);
        }
    }
}
