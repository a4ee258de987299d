package ak.im.sdk.manager;

import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.receiveNotice;
import static ak.im.sdk.manager.StandIn.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.jxmpp.jid.impl.JidCreate;

import ak.im.R;
import ak.im.module.ApprovalListBean;
import ak.im.module.ChatMessage;
import ak.im.module.SelectField;
import ak.im.module.TextAreaField;
import ak.im.module.WorkflowCreateResult;
import ak.im.ui.activity.BoxTalkManageActivity;
import ak.im.ui.activity.BoxTalkManageListActivity;
import ak.im.ui.activity.BroadcastMessageActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.NotificationListActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.activity.WorkflowApplyActivity;
import ak.im.ui.activity.settings.MessageNoticeSettingActivity;
import ak.view.AKSwitchBtn;
import api.ApiProvider;
import app.xmpp.iq.SetAkeyIdIq;
import app.ids.ViewIds;
import im.utils.AkeyChatUtils;
import standin.StandInServer;

/**
 * What the server's switches open: the switches and the box master come with the sign-in's sync;
 * a friend request from the server's notification sender is kept as a notification and raises a
 * notice that opens the notification list; a new broadcast goes from the list screen through the
 * friend picker to its editor; a workflow form opens with the server's definition, each field read
 * as its type, and is applied with the access token of the sign-in and listed among the user's own; a
 * friend's message that comes while the user is on another screen raises its notice; the message
 * sound switch is kept by the server and shows so on reopen; the box's members are listed, a page
 * at a time, the next once the list is scrolled to its end, and its Add member opens the page on the
 * application server.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchesTest {
    /**
     * Set by startServer for each test; tests read its ports and its account state, and pass it to
     * StandIn.connect.
     */
    private StandInServer server;

    /**
     * Runs instead of StandIn.Running, so the settings can be changed before the server starts.
     */
    @Before
    public void startServer() throws Exception {
        Properties settings = StandInServer.load("stubs/server/settings.properties");
        settings.setProperty("global.sw_workspace", "true");
        settings.setProperty("global.sw_news", "true");
        settings.setProperty("global.box_master_name", "alice");
        // Forces free ports and no STARTTLS, runs the app's discovery against the server and
        // clears what an earlier test left in the app.
        server = StandIn.start(settings);
    }

    @After
    public void stopServer() throws Exception {
        StandIn.stop(server);
    }

    @Test
    public void switchesAndBoxMasterComeWithTheSync() throws Exception {
        signIn("alice", "alice123");
        AppConfigManager config = AppConfigManager.getInstance();
        // await runs the main looper and polls every 100 ms, for at most 10 s.
        await("the workspace and news switches", () -> config.isWorkspaceOpen() && config.isSupportNews());
        // Read without waiting, since the box master is expected to have arrived with the same
        // sync as the switches.
        assertEquals("alice", config.getBoxMasterName());
    }

    @Test
    public void workflowFormOpensWithItsFieldsByType() throws Exception {
        signIn("alice", "alice123");
        WorkflowManager workflows = WorkflowManager.getInstance();
        await("the workflow definitions", () -> workflows.getBaseWorkflowById("leave") != null);
        SelectField days = (SelectField) workflows.getBaseFieldByWorkflowIdAndFieldId("leave", "days");
        // The select field's values come from the server's definition of the leave workflow.
        assertEquals(Arrays.asList("1", "2", "3", "5"), days.getValues());
        // what the answer leaves out keeps the field's default (no length limit)
        assertEquals(-1, ((TextAreaField) workflows.getBaseFieldByWorkflowIdAndFieldId("leave", "reason")).getMaxLen());
        // The purpose extra names the workflow whose form is built.
        Activity form = Robolectric.buildActivity(WorkflowApplyActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                WorkflowApplyActivity.class).putExtra("purpose", "leave")).setup().get();
        assertFalse(form.isFinishing());
    }

    @Test
    public void notificationIsStoredAndItsNoticeOpensTheList() throws Exception {
        signIn("alice", "alice123");
        // A non-null row mapper is the sign that the message store is ready to take the notice.
        await("the message store", () -> MessageManager.getInstance().getChatMessageRowMapper() != null);
        // a friend request as the server sends it from its notification sender
        receiveNotice("{\"notificationType\":\"friendsandmucrooms_notification.friend_request\",\"requester\":\"carol\","
                + "\"requesterJid\":\"carol@standin.local\",\"receiver\":\"alice\",\"operator\":\"carol\"}",
                "friendsandmucrooms_notification.friend_request", "notice-1");

        // receiveNotice executes the receive call synchronously, so the stored notice can be read
        // right away without await.
        ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId("notice-1");
        assertEquals("session_type_notification", stored.getChatType());
        assertEquals("friendsandmucrooms_notification.friend_request", stored.getNotificationBean().getNotificationType());
        Notification notice = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The intent a tap on the notice opens is carried as a parcelable extra, under that key,
        // in the pending intent's saved intent.
        Intent tapped = shadowOf(notice.contentIntent).getSavedIntent().getParcelableExtra("anVtcF9pbnRlbnQ=");
        assertEquals(NotificationListActivity.class.getName(), tapped.getComponent().getClassName());
    }

    @Test
    public void newBroadcastPicksFriendsThenOpensTheEditor() throws Exception {
        signIn("alice", "alice123");
        Activity list = Robolectric.buildActivity(BroadcastMessageActivity.class).setup().get();
        list.findViewById(R.id.btn_new_broadcast).performClick();
        ShadowActivity shadow = shadowOf(list);
        // The new-broadcast button starts the friend picker for a result.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(UserListActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("broadcast", pick.intent.getStringExtra("purpose"));

        ArrayList<String> picked = new ArrayList<>(Arrays.asList("bob@standin.local", "carol@standin.local"));
        // Feeds the picked friends back as the picker would, under the same extra that the editor
        // is then started with.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("aim_user_list", picked));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(NewBroadcastActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picked, editor.getStringArrayListExtra("aim_user_list"));
    }

    @Test
    public void workflowIsAppliedWithTheSignInsAccessTokenAndListed() throws Exception {
        signIn("alice", "alice123");
        // The workflow call uses the sign-in's access token, so it must be there first.
        await("the access token of the sign-in", () -> !TextUtils.isEmpty(AppConfigManager.getInstance().getAccessToken()));
        WorkflowCreateResult created = WorkflowManager.getInstance()
                .createWorkflow("expense", "{\"amount\":\"12\",\"purpose\":\"paper\",\"approver\":[\"bob\"]}", "sequence")
                .blockingFirst();
        assertEquals(0, created.getReturnCode());
        String base = AppConfigManager.getInstance().getBaseURL();
        // A separate API client to the same base URL, verifying the certificate as the app decides
        // for that URL, lists alice's created workflows.
        ApprovalListBean mine = new ApiProvider(base, false, AkeyChatUtils.isNeedVerifyCertificate(base))
                .getAkapi().getApprovalList("created", null, 10, true).blockingFirst();
        // The check expects the new workflow to be first in the list.
        assertEquals(created.getWorkflowid(), mine.getWorkflowlist().get(0).getWorkflowid());
    }

    @Test
    public void friendsMessageWhileElsewhereRaisesItsNotice() throws Exception {
        signIn("alice", "alice123");
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        XMPPTCPConnection bob = StandIn.connect(server, "bob", "bob123",
                new LinkedBlockingQueue<>());
        // Carries the properties the app reads for a one-to-one text; with names alice's side of
        // the chat.
        Message text = new Message(JidCreate.entityBareFrom("alice@standin.local"), "are you there");
        text.setType(Message.Type.chat);
        JivePropertiesManager.addProperty(text, "message.prop.id", "bob-text-1");
        JivePropertiesManager.addProperty(text, "message.prop.type", "message.prop.type.chat");
        JivePropertiesManager.addProperty(text, "message.prop.chattype", "single");
        JivePropertiesManager.addProperty(text, "message.prop.im.msgtype", "text");
        JivePropertiesManager.addProperty(text, "message.prop.with", "alice@standin.local");
        bob.sendStanza(text);
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notice is raised because no chat is open in the app.
        await("the notice of bob's message", () -> !shadowOf(notices).getAllNotifications().isEmpty());
        bob.disconnect();
        Intent tapped = shadowOf(shadowOf(notices).getAllNotifications().get(0).contentIntent).getSavedIntent()
                .getParcelableExtra("anVtcF9pbnRlbnQ=");
        // The tapped notice opens the chat with bob.
        assertEquals("bob@standin.local", tapped.getStringExtra("aim_user"));
    }

    @Test
    public void messageSoundSwitchKeepsItsStateOnReopen() throws Exception {
        signIn("alice", "alice123");
        AKSwitchBtn sound = Robolectric.buildActivity(MessageNoticeSettingActivity.class).setup().get()
                .findViewById(ViewIds.message_notice_voice_btn);
        boolean was = sound.isChecked();
        sound.performClick();
        // Waits until the stored switch differs from its state before the click.
        await("the switch kept", () -> AccountManager.getInstance().getPrivacyMessageNoticeVoiceSwitch() != was);
        // A second, newly built settings screen shows the switch as stored.
        AKSwitchBtn reopened = Robolectric.buildActivity(MessageNoticeSettingActivity.class).setup().get()
                .findViewById(ViewIds.message_notice_voice_btn);
        assertEquals(!was, reopened.isChecked());
    }

    @Test
    public void boxMembersAreListedAndAddMemberOpensTheAppServersPage() throws Exception {
        signIn("alice", "alice123");
        Activity manage = Robolectric.buildActivity(BoxTalkManageActivity.class).setup().get();
        manage.findViewById(ViewIds.add_member).performClick();
        assertEquals("https://127.0.0.1:" + server.httpsPort() + "/app/userLogin", shadowOf(manage).getNextStartedActivity().getDataString());
        BoxTalkManageListActivity members = Robolectric.buildActivity(BoxTalkManageListActivity.class).setup().get();
        List<String> names = new ArrayList<>();
        await("the box's members", () -> {
            // The list may grow between polls, so the names are gathered anew each time.
            names.clear();
            members.getListData().forEach(m -> names.add(m.getUsername()));
            // The stock settings hold four accounts.
            return names.size() == 4;
        });
        assertEquals(Arrays.asList("alice", "bob", "carol", "dave"), names);
    }

    @Test
    @Config(qualifiers = "h1000dp") // a tall screen: the first page's rows show whole
    public void boxMembersListAsksForTheNextPageOnlyWhenSwipedToItsEnd() throws Exception {
        // Adds member01 to member08, making 12 members with the stock four: a first page of 10 and
        // a second of 2.
        for (int i = 1; i <= 8; i++) server.state.addAccount("member0" + i, "member123", "Member " + i, "1390000000" + i);
        signIn("alice", "alice123");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Counting the logged member requests shows how many pages were asked for.
        System.setOut(new PrintStream(log, true)); // the stand-in logs each request
        try {
            BoxTalkManageListActivity members = Robolectric.buildActivity(BoxTalkManageListActivity.class).setup().get();
            await("the first page", () -> members.getListData().size() == 10);
            // Idles the main looper for about 2 s while the last row is on screen, to show that
            // this alone asks for no page.
            for (int i = 0; i < 20; i++) { // 2 s of layouts with the last row shown, which ask for nothing
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // Splitting with limit -1 yields one more part than there are occurrences, so this
            // checks for exactly one member request.
            assertEquals(1, log.toString().split("/app/box/member", -1).length - 1);
            ListView list = members.findViewById(ViewIds.list);
            long t = SystemClock.uptimeMillis(); // a slow swipe up from the last row
            // Touches down on the tenth row, which the tall screen shows whole, then moves to y 10
            // over 0.5 s and lifts at 2 s.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, list.getChildAt(9).getTop() + 10, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100, 10, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 10, 0));
            await("the second page", () -> members.getListData().size() == 12);
            assertEquals(2, log.toString().split("/app/box/member", -1).length - 1);
        } finally {
            // Restores standard output even when an assertion fails.
            System.setOut(out);
        }
    }

    @Test
    public void akeyIdSetRequestCarriesTheUserAndTheFlag() throws Exception {
        signIn("alice", "alice123");
        // The request's JSON sits escaped inside the XML, hence the quote entities in the checks.
        String xml = new SetAkeyIdIq("alice@standin.local", "bob@standin.local", false, true).toXML(null).toString();
        // Passing the XML as the message shows it when the check fails.
        assertTrue(xml, xml.contains("&quot;name&quot;:&quot;bob&quot;") && xml.contains("&quot;enabled&quot;:true"));
    }
}
