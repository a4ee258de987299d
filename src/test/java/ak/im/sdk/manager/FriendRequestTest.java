package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import ak.im.ui.activity.NotificationListActivity;
import app.ids.ViewIds;

/** A friend request from alice (a second client) in dave's notices with her note; his Approve makes them friends. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aRequestShowsWithItsNoteAndApproveMakesFriends() throws Exception {
        signIn("dave", "dave123");
        await("the message store", () -> MessageManager.getInstance().getChatMessageRowMapper() != null);
        NotificationListActivity notices = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        BlockingQueue<Message> aliceInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection alice = StandIn.connect(standIn.server, "alice", "alice123", aliceInbox);
        Presence request = new Presence(Presence.Type.subscribe);
        request.setTo(JidCreate.bareFrom("dave@standin.local"));
        request.setStatus("Hello Dave");
        alice.sendStanza(request);

        RecyclerView list = notices.findViewById(ViewIds.mRVNotification);
        await("the request in the notices", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals("Hello Dave", ((TextView) list.getChildAt(0).findViewById(ViewIds.tvNotificationHint)).getText().toString());
        list.getChildAt(0).findViewById(ViewIds.btnAgree).performClick();

        await("alice and dave friends", () -> standIn.server.state.friendsOf("alice").contains("dave"));
        String accepted = null;
        for (Message m; accepted == null && (m = aliceInbox.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (m.getBody().contains("friend_request_accepted")) accepted = m.getBody();
        }
        assertTrue(String.valueOf(accepted), accepted != null && accepted.contains("\"requester\":\"alice\"") && accepted.contains("\"receiver\":\"dave\""));
        alice.disconnect();
    }
}
