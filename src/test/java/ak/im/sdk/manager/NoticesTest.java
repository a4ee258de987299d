package ak.im.sdk.manager;

import static org.junit.Assert.assertTrue;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.ui.activity.NotificationListActivity;
import app.ids.ViewIds;

/** A friend's notice (bob removes alice) as alice's notices list shows it. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aFriendsNoticeShowsInTheEmptyNoticesAndMakesNoChatSession() throws Exception {
        signIn("alice", "alice123");
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        NotificationListActivity notices = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        RecyclerView all = notices.findViewById(ViewIds.mRVNotification);
        XMPPTCPConnection bob = StandIn.connect(standIn.server, "bob", "bob123", new LinkedBlockingQueue<>());
        Roster roster = Roster.getInstanceFor(bob);
        roster.reloadAndWait();
        roster.removeEntry(roster.getEntry(JidCreate.bareFrom("alice@standin.local")));
        await("the notice in the list", () -> all.getAdapter() != null && all.getAdapter().getItemCount() == 1);
        bob.disconnect();
        // the conversations page lists no session of the notices
        assertTrue(MessageManager.getInstance().getRecentContactsWithLastMsg().isEmpty());
    }
}
