/*
 * Follows one group notice from arrival to deletion in alice's notification list. The notices'
 * session is emptied first, so the list opens showing its empty hint. receiveNotice then delivers
 * a quit notice with unique id quit-1. The list must hold that one row and Messages must show no
 * notification session. Tapping the row's delete must empty both the list and the stored message.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.receiveNotice;
import static ak.im.sdk.manager.StandIn.signIn;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.ui.activity.NotificationListActivity;
import app.ids.ViewIds;

/** A group notice (bob left team, as the server tells the group's owner) in alice's notices, and its delete. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aNoticeShowsInTheEmptyNoticesMakesNoChatSessionAndIsDeleted() throws Exception {
        signIn("alice", "alice123");
        // This wait comes first because the delete and every read below go through the message
        // store.
        await("the message store", () -> MessageManager.getInstance().getChatMessageRowMapper() != null);
        String with = NotificationManger.getInstance().getNotificationWith();
        MessageManager.getInstance().deleteSessionMessage(with); // no notices yet
        NotificationListActivity notices = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        await("the empty list", () -> notices.findViewById(ViewIds.mTVEmptyHint).getVisibility() == View.VISIBLE);

        receiveNotice("{\"notificationType\":\"friendsandmucrooms_notification.mucroom_quit\",\"mucroom\":\"team@conference.standin.local\","
                + "\"exitGroupType\":\"quit\",\"operator\":\"bob\",\"requester\":\"bob\",\"groupNickName\":\"team\"}",
                "friendsandmucrooms_notification.mucroom_quit", "quit-1");

        RecyclerView all = notices.findViewById(ViewIds.mRVNotification);
        // This is checked right after receiveNotice with no wait, so the notice must already be in
        // the open list's adapter.
        assertEquals(1, all.getAdapter().getItemCount());
        // the conversations page lists no session of the notices
        assertTrue(MessageManager.getInstance().getRecentContactsWithLastMsg().stream()
                .noneMatch(session -> "session_type_notification".equals(session.getChatType())));
        // its delete (a notice received so has no sequence number: it goes from this phone alone)
        RecyclerView.ViewHolder row = all.getAdapter().createViewHolder(all, all.getAdapter().getItemViewType(0));
        all.getAdapter().bindViewHolder(row, 0);
        row.itemView.findViewById(ViewIds.ivNoticeDelete).performClick();
        // quit-1 is the unique id given to receiveNotice above.
        await("the notice deleted", () -> all.getAdapter().getItemCount() == 0
                && MessageManager.getInstance().getOneMessageByUniqueId("quit-1") == null);
    }
}
