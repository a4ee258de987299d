package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ak.im.R;
import ak.im.module.Attachment;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Emoticon;
import ak.im.module.OrgNode;
import ak.im.module.ReceiveReceiptMessage;
import ak.im.module.SearchResultModel;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.SearchActivity;
import ak.im.ui.view.ChatSessionAdapter;
import app.event.WorkspaceChangedEvent;
import app.ids.ViewIds;
import im.utils.FileUtil;

/**
 * Alice's contacts after the sync, her one-to-one and group chats with bob (a second client of
 * the stand-in) as the chat screens show them, a muted member's group text that ends failed, the
 * group chat a search for the group or its message opens, the chat with herself that a note from
 * her other device starts, a picture that reaches bob with its file keys, a saved emoticon sent
 * from the chat's face panel, and the Messages tab's badge while
 * another tab is up and across a switch of the security mode; the Contacts tab stays up when the workspace closes,
 * and the workspace tells of a query that failed.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();
    private final BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
    private XMPPTCPConnection bob;

    @Before
    public void startServer() throws Exception {
        signIn("alice", "alice123");
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        bob = StandIn.connect(standIn.server, "bob", "bob123", bobInbox);
    }

    @After
    public void stopServer() throws Exception {
        bob.disconnect();
    }

    /** The texts of the rows the chat's list shows. */
    private static List<String> rows(BaseChatActivity chat) {
        List<String> texts = new ArrayList<>();
        if (chat.getAdapter() != null) {
            for (ChatMessageItem row : chat.getAdapter().getItems()) {
                if (!"time".equals(row.getType())) texts.add(row.getValue().getContent());
            }
        }
        return texts;
    }

    private static void send(BaseChatActivity chat, String text) {
        ((EditText) chat.findViewById(ViewIds.chat_content)).setText(text);
        chat.findViewById(ViewIds.chat_normal_sendbtn).performClick();
    }

    @Test
    public void contactsListBobWithTheRightCount() {
        List<String> friends = new ArrayList<>();
        for (OrgNode node : UserManager.getInstance().getAllOrgList()) {
            if (node.getmUser() != null) friends.add(node.getmUser().getName());
        }
        assertTrue(friends.contains("bob"));
        // bob and carol (settings: friends) and the server's assistant, listed while sw_custom_service is on; the
        // feedback operator is never listed, so not counted
        assertEquals(3, UserManager.getInstance().getContactCount());
        assertEquals("bob@standin.local", UserManager.getJidByName("bob"));
    }

    @Test
    public void oneToOneTextsAndTheAnswerShowInTheChat() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("aim_user", UserManager.getJidByName("bob"))).setup().get();
        send(chat, "hello bob");
        Message got = bobInbox.poll(10, TimeUnit.SECONDS);
        assertEquals("hello bob", got.getBody());
        bob.sendStanza(StandIn.answer(got, "alice@standin.local", "alice@standin.local", "answer-1", "hello alice"));
        await("both texts in the chat", () -> rows(chat).contains("hello bob") && rows(chat).contains("hello alice"));
        await("the server's receipt ends the send of hello bob", () -> chat.getAdapter().getItems().stream().anyMatch(r ->
                r.getValue() != null && "hello bob".equals(r.getValue().getContent()) && "success".equals(r.getValue().getStatus())));
        // read in the open chat: the conversations page shows no unread count for bob
        assertEquals(0, MessageManager.getInstance().getRecentContactsWithLastMsg().get(0).getUnreadCount());
    }

    /** The server's receipt of a text that comes before its send handler's report: it stays sent. */
    @Test
    public void aReceiptBeforeTheSendersReportLeavesTheTextSent() {
        ChatMessage text = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder("early")
                .setWith(UserManager.getJidByName("bob")).setChatType("single"));
        MessageManager.getInstance().saveIMMessage(text);
        ReceiveReceiptMessage receipt = new ReceiveReceiptMessage(null);
        receipt.setMessageID(text.getWith() + "_" + text.getUniqueId());
        MessageManager.addMessageReliability(receipt);
        // then SendTextMsgHandler's report of the stanza it handed to the connection ("inprogress")
        MessageManager.remindSendEventFinish(text);
        assertEquals("success", MessageManager.getInstance().getOneMessageByUniqueId(text.getUniqueId()).getStatus());
    }

    @Test
    public void aCanceledCallReadsBackAsCanceled() {
        ChatMessage call = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder("call")
                .setWith(UserManager.getJidByName("bob")).setChatType("single"));
        call.setType("ak_call");
        ChatMessage.CallInfo info = new ChatMessage.CallInfo();
        info.setCallType("audio_p2p");
        info.setCallStatus("cancel");
        call.setCallInfo(info);
        MessageManager.getInstance().saveIMMessage(call);
        // the chat reads its rows back through the same row mapper: the call row says "Canceled" again
        ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId(call.getUniqueId());
        assertEquals("cancel", stored.getCallInfo().getCallStatus());
        assertEquals("audio_p2p", stored.getCallInfo().getCallType());
    }

    @Test
    public void groupMessagesShowInTheGroupChat() throws Exception {
        // the group chat sends in security mode only (its akey_icon opens it)
        AKeyManager.getInstance().openSecMode(null);
        String team = GroupManager.getInstance().getGroupBySimpleName("team").getName();
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("aim_group", team).putExtra("message.prop.chattype", "group")).setup().get();
        send(chat, "hello team");
        Message got = bobInbox.poll(10, TimeUnit.SECONDS);
        assertEquals("hello team", got.getBody());
        bob.sendStanza(StandIn.answer(got, team, team, "team-answer-1", "hello from bob"));
        await("both messages in the group chat", () -> rows(chat).contains("hello team") && rows(chat).contains("hello from bob"));
    }

    /** A text of a member muted in the group goes nowhere and ends failed. */
    @Test
    public void aMutedMembersGroupTextEndsFailed() throws Exception {
        ak.im.module.Group team = GroupManager.getInstance().getGroupBySimpleName("team");
        team.setBanSpeakMembers(Collections.singletonList("alice"));
        try {
            ChatMessage text = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder("muted")
                    .setWith(team.getName()).setChatType("group"));
            MessageManager.saveAndSendMessages(Collections.singletonList(text)).blockingFirst();
            await("the muted text failed", () ->
                    "error".equals(MessageManager.getInstance().getOneMessageByUniqueId(text.getUniqueId()).getStatus()));
        } finally {
            team.setBanSpeakMembers(null);
        }
    }

    @Test
    public void aGroupFoundInTheSearchOpensItsChat() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("search_type", "global_search")).setup().get();
        ((EditText) search.findViewById(ViewIds.global_search_input)).setText("team");
        ListView results = search.findViewById(ViewIds.search_result_list);
        int[] at = {-1};
        await("team among the results", () -> {
            for (int i = 0; i < results.getAdapter().getCount(); i++) {
                if (((SearchResultModel) results.getAdapter().getItem(i)).getType() == 3) at[0] = i;
            }
            return at[0] >= 0;
        });
        results.getAdapter().getView(at[0], null, results).findViewById(ViewIds.view).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aGroupMessageFoundInTheSearchOpensTheGroupsChat() throws Exception {
        String team = GroupManager.getInstance().getGroupBySimpleName("team").getName();
        MessageManager.getInstance().saveIMMessage(MessageManager.generateOneTextMessage(
                MessageManager.generateDefaultTextMessageBuilder("picnic on friday").setWith(team).setChatType("group")));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("search_type", "global_search")).setup().get();
        ((EditText) search.findViewById(ViewIds.global_search_input)).setText("picnic");
        ListView results = search.findViewById(ViewIds.search_result_list);
        int[] at = {-1};
        await("the group message among the results", () -> {
            for (int i = 0; i < results.getAdapter().getCount(); i++) {
                if (((SearchResultModel) results.getAdapter().getItem(i)).getType() == 5) at[0] = i;
            }
            return at[0] >= 0;
        });
        results.getAdapter().getView(at[0], null, results).findViewById(ViewIds.view).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(team, opened.getStringExtra("aim_group"));
    }

    @Test
    public void aNoteFromOnesOtherDeviceIsTheCloudSession() throws Exception {
        XMPPTCPConnection desk = StandIn.noteFromOtherDevice(standIn.server, "note-1", "note to myself");
        List<ChatHisBean> sessions = MessageManager.getInstance().getRecentContactsWithLastMsg();
        await("the session with oneself", () -> {
            sessions.clear();
            sessions.addAll(MessageManager.getInstance().getRecentContactsWithLastMsg());
            return !sessions.isEmpty() && "alice@standin.local".equals(sessions.get(0).getWith());
        });
        desk.disconnect();
        // the conversations page's row of that session (its tap opens the chat with its with)
        RecyclerView.Adapter rows = new ChatSessionAdapter(RuntimeEnvironment.getApplication(), sessions);
        RecyclerView.ViewHolder row = rows.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        rows.bindViewHolder(row, 0);
        assertEquals("My cloud", ((TextView) row.itemView.findViewById(ViewIds.contact_name_txt)).getText().toString());
    }

    @Test
    public void aSentPictureReachesBobWithItsKeys() throws Exception {
        // what the chat's send of a picked picture does (AChatActivity.sendImage)
        ChatMessage picture = MessageManager.generateOneImageMessage(MessageManager.generateDefaultImageMessageBuilder(
                StandIn.picture("sent", 64).getPath()).setWith(UserManager.getJidByName("bob")).setChatType("single"));
        MessageManager.getInstance().saveIMMessage(picture);
        MessageManager.getInstance().sendMessage(picture);
        Message got = bobInbox.poll(20, TimeUnit.SECONDS);
        Attachment sent = Attachment.loads(got.getBody());
        assertNotNull(sent.getKey());
        assertNotNull(sent.getThumbKey());
    }

    @Test
    public void aSavedEmoticonTappedInTheFacePanelReachesCarolAsAnEmoticon() throws Exception {
        // a saved emoticon (as the favourite images sync keeps one): its file in the emoticon folder and its row;
        // carol gets it, so that bob's chat starts empty in the tests that follow
        Files.copy(StandIn.picture("saved", 64).toPath(), Paths.get(FileUtil.getEmoticonPath("saved-1")));
        Emoticon saved = new Emoticon();
        saved.id = "e-1";
        saved.url = "saved-1";
        EmoticonManager.Companion.getInstance().saveEmoticonInfoInDB(Collections.singletonList(saved));
        BlockingQueue<Message> carolInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection carol = StandIn.connect(standIn.server, "carol", "carol123", carolInbox);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("aim_user", UserManager.getJidByName("carol"))).setup().get();
        chat.findViewById(ViewIds.chat_emoji_btn).performClick();
        GridView panel = chat.findViewById(ViewIds.emoticon_set);
        assertEquals(1, panel.getAdapter().getCount());
        panel.performItemClick(null, 0, 0);
        await("an emoticon at carol", () -> carolInbox.stream().anyMatch(m -> m.getBody().contains("\"emoticon\":true")));
        // the screen stays open after the test: it takes no more events, so the tests that follow see none of it
        EventBus.getDefault().unregister(chat);
        carol.disconnect();
    }

    /** Two texts from carol while the Me tab is up: the Messages tab's badge counts them there. */
    @Test
    public void theMessagesBadgeCountsWhileTheMeTabIsUp() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        main.findViewById(ViewIds.tab_mine_layout).performClick();
        int unread = unread(); // left by the tests before (one still arriving counts when the badge is read)
        // from carol, so that the app's delivery receipts leave bob's inbox empty for the tests that follow
        XMPPTCPConnection carol = StandIn.connect(standIn.server, "carol", "carol123", new LinkedBlockingQueue<>());
        carol.sendStanza(StandIn.textToAlice("badge-1", "hi"));
        carol.sendStanza(StandIn.textToAlice("badge-2", "hi"));
        TextView badge = main.findViewById(ViewIds.message_paopao_txt);
        await("the badge reads two more", () -> badge.getVisibility() == View.VISIBLE && unread() >= unread + 2
                && String.valueOf(unread()).contentEquals(badge.getText()));
        screen.pause().stop().destroy();
        carol.disconnect();
    }

    @Test
    public void theMessagesBadgeFollowsASwitchOfTheSecurityMode() throws Exception {
        AKeyManager.getInstance().openSecMode(null); // in the mode: the main screen switches nothing by itself
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        main.findViewById(ViewIds.tab_mine_layout).performClick();
        XMPPTCPConnection carol = StandIn.connect(standIn.server, "carol", "carol123", new LinkedBlockingQueue<>());
        carol.sendStanza(StandIn.textToAlice("mode-1", "hi"));
        TextView badge = main.findViewById(ViewIds.message_paopao_txt);
        await("the badge counts carol's text", () -> unread() > 0 && String.valueOf(unread()).contentEquals(badge.getText()));
        // out of the mode the Messages tab hides the sessions and its badge counts none; back in, it counts them again
        View modeSwitch = main.findViewById(ViewIds.aukey_online_img);
        modeSwitch.performClick();
        await("the badge hidden out of the mode", () -> !AKeyManager.isSecurity() && badge.getVisibility() == View.GONE);
        modeSwitch.performClick();
        await("the badge back in the mode", () -> badge.getVisibility() == View.VISIBLE
                && String.valueOf(unread()).contentEquals(badge.getText()));
        screen.pause().stop().destroy();
        carol.disconnect();
    }

    private static int unread() {
        int unread = 0;
        for (ChatHisBean session : MessageManager.getInstance().getRecentContactsWithLastMsg()) unread += session.getUnreadCount();
        return unread;
    }

    /** The workspace closed while the Contacts tab is up: the tab stays up. */
    @Test
    public void theContactsTabStaysUpWhenTheWorkspaceCloses() {
        assertTrue(AppConfigManager.getInstance().isWorkspaceOpen()); // as the stand-in's sync leaves it
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        main.findViewById(ViewIds.tab_contacts_layout).performClick();
        ViewPager pages = main.findViewById(ViewIds.fragment_container);
        assertEquals(1, pages.getCurrentItem());
        AppConfigManager.getInstance().setFlag(AppConfigManager.SW_WORKSPACE, false);
        try {
            EventBus.getDefault().post(new WorkspaceChangedEvent());
            assertEquals(1, pages.getCurrentItem());
        } finally {
            AppConfigManager.getInstance().setFlag(AppConfigManager.SW_WORKSPACE, true);
            screen.pause().stop().destroy();
        }
    }

    /** With the connection down the workspace's query fails: the tab says so and shows its empty state. */
    @Test
    public void theWorkspaceTellsOfAQueryThatFailed() throws Exception {
        XMPPConnectionManager.getInstance().disconnect("offline");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        main.findViewById(ViewIds.tab_app_layout).performClick();
        await("the failure told", () -> main.getString(R.string.request_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.getWorkspaceFragment().getMEmptyView().getVisibility());
        screen.pause().stop().destroy();
    }
}
