/*
 * Covers friend requests in alice's notices in three ways. In the first, dave connects as his own
 * Smack client and sends a subscribe presence carrying a note. The notices screen is polled, with
 * reloads, until the request row appears. Its note is checked and Approve is clicked, and then
 * dave's inbox is read for the acceptance. The second test binds one reused row holder twice,
 * without any network. The third test feeds protobuf sync responses straight into UserManager and
 * SyncManager.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adapter.NotificationListAdapter;
import ak.im.module.ChatMessage;
import ak.im.module.NotificationBean;
import ak.im.ui.activity.NotificationListActivity;
import app.ids.ViewIds;

/** A friend request from dave (a second client) in alice's notices with his note; her Approve makes them friends. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {
    /**
     * A fresh rule instance wraps each test; server.state is what the assertions inspect.
     */
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aRequestShowsWithItsNoteAndApproveMakesFriends() throws Exception {
        signIn("alice", "alice123");
        // The row mapper is awaited before the delete, so the notice session can be cleared once
        // the store is ready.
        await("the message store", () -> MessageManager.getInstance().getChatMessageRowMapper() != null);
        // Clearing the notice session makes the later count of 1 mean dave's request alone.
        MessageManager.getInstance().deleteSessionMessage(NotificationManger.getInstance().getNotificationWith()); // no notices yet
        NotificationListActivity notices = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        await("the empty list", () -> notices.findViewById(ViewIds.mTVEmptyHint).getVisibility() == View.VISIBLE);
        BlockingQueue<Message> daveInbox = new LinkedBlockingQueue<>();
        // Dave's own connection; every message sent to him lands in daveInbox for the check after
        // Approve.
        XMPPTCPConnection dave = StandIn.connect(standIn.server, "dave", "dave123", daveInbox);
        // A subscribe presence to alice's bare JID, with its status used as the request's note.
        Presence request = new Presence(Presence.Type.subscribe);
        request.setTo(JidCreate.bareFrom("alice@standin.local"));
        request.setStatus("Hello Alice");
        dave.sendStanza(request);

        RecyclerView list = notices.findViewById(ViewIds.mRVNotification);
        View reload = notices.findViewById(ViewIds.mTVEmptyHint); // "Nothing here yet. Tap to reload"
        await("the request in the notices", () -> {
            // While the empty hint shows, each poll clicks it to reload, because the request may
            // arrive after the list was first read.
            if (reload.getVisibility() == View.VISIBLE) reload.performClick();
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
        });
        // RecyclerView creates child views only during layout, so a fixed 480 by 800 measure and
        // layout make getChildAt(0) return the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Hello Alice", ((TextView) list.getChildAt(0).findViewById(ViewIds.tvNotificationHint)).getText().toString());
        list.getChildAt(0).findViewById(ViewIds.btnAgree).performClick();

        await("dave and alice friends", () -> standIn.server.state.friendsOf("dave").contains("alice"));
        String accepted = null;
        // Each poll waits up to 10 seconds. The loop stops at the first body mentioning the
        // acceptance, or when a poll times out and returns null. Other messages are skipped.
        for (Message m; accepted == null && (m = daveInbox.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (m.getBody().contains("friend_request_accepted")) accepted = m.getBody();
        }
        // String.valueOf shows "null" or the body found when the check fails; the JSON must name
        // dave as requester and alice as receiver.
        assertTrue(String.valueOf(accepted), accepted != null && accepted.contains("\"requester\":\"dave\"") && accepted.contains("\"receiver\":\"alice\""));
        dave.disconnect();
    }

    /** A request shown in a row that last showed a complaint still offers Reject. */
    @Test
    public void aRequestInARowThatShowedAComplaintOffersReject() throws Exception {
        signIn("alice", "alice123");
        await("the sign-in", () -> XMPPConnectionManager.getInstance().isEffective());
        NotificationBean complaint = new NotificationBean();
        complaint.notificationType = "friendsandmucrooms_notification.complain";
        complaint.target_type = "user";
        complaint.target_username = "bob";
        complaint.content_type = "added";
        NotificationBean request = new NotificationBean();
        request.notificationType = "friendsandmucrooms_notification.friend_request";
        request.requester = "dave";
        request.receiver = "alice";
        request.reason = "Hello Alice";
        // Two notices in list order: the complaint at position 0 and the request at position 1.
        // Each is stamped with the current epoch milliseconds as a string.
        ChatMessage[] notices = {new ChatMessage(), new ChatMessage()};
        notices[0].setNotificationBean(complaint);
        notices[1].setNotificationBean(request);
        for (ChatMessage m : notices) m.setTimestamp(String.valueOf(System.currentTimeMillis()));
        NotificationListAdapter adapter = new NotificationListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(notices));
        // One holder of view type 0 is made and then bound to both positions, which is how
        // RecyclerView reuses a row.
        NotificationListAdapter.NotificationViewHolder row = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1); // the complaint's row scrolled away and reused
        // Binding the request after the complaint must leave Reject visible.
        assertEquals(View.VISIBLE, row.itemView.findViewById(ViewIds.btnReject).getVisibility());
    }

    @Test
    public void aSyncedFriendOrDeleteOfTheOwnServerWithItsServerIdIsTheContact() throws Exception {
        signIn("alice", "alice123");
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        // The server id must be non-empty and differ from the XMPP domain, so a match on the
        // domain alone would not pass here.
        String serverId = AppConfigManager.getInstance().getServerId();
        assertTrue(!serverId.isEmpty() && !serverId.equals(AppConfigManager.getInstance().getServer().getXmppDomain()));
        // Builds bob from a sync response carrying only his username and this server id.
        ak.im.module.User bob = UserManager.getInstance().generateAFriend(com.asim.protobuf.Akeychat.UserPublicSyncResponse.newBuilder()
                .setUsername("bob").setServerId(serverId).build());
        assertEquals("bob", bob.getName());
        // Identity, not equality: generateAFriend must return the very object stored in the
        // contacts.
        assertTrue(bob == UserManager.getInstance().getUserIncontacters("bob"));
        // The delete list carries the same username and server id, and the assertion right after
        // it expects the removal to happen synchronously.
        SyncManager.getSingleton().syncFriendsListInfo(com.asim.protobuf.Akeychat.FriendsSyncResponse.newBuilder()
                .addDeleteFriendsNew(com.asim.protobuf.Akeychat.DeleteFriendInfo.newBuilder()
                        .setUsername("bob").setServerId(serverId)).build());
        assertTrue(!UserManager.getInstance().contactersContainsKey("bob"));
    }
}
