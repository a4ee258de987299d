/*
 * Covers group reviews that bob creates as a separate Smack client; the result of his
 * MucReviewCreateIQ carries the new review's id. The first test waits for the review message in
 * alice's store and checks team's Messages row text. It then opens team's group chat and taps the
 * card, expecting a ReviewInfoActivity intent with that id and team's group. The second test opens
 * ReviewInfoActivity directly for a review limited to owners and managers and expects the row of
 * members yet to review.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.asim.protobuf.Akeychat;

import ak.im.R;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.ReviewInfoActivity;
import app.ids.ViewIds;
import app.xmpp.iq.MucReviewCreateIQ;

/**
 * A review bob makes in team reaches alice's group chat as a card with its subject (team's Messages row
 * names it a review); her tap on the card opens that review (its id) of the group.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewMessageTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();
    /**
     * Set only by the first test; it stays null otherwise, which the teardown checks.
     */
    private ActivityController<GroupChatActivity> chat;
    /**
     * Set only by the second test.
     */
    private ActivityController<ReviewInfoActivity> review;

    @After
    public void closeTheChat() {
        // the chat leaves the event bus: no later test's events reach it
        if (chat != null) chat.pause().stop().destroy();
        // The review page is torn down in the same order as the chat.
        if (review != null) review.pause().stop().destroy();
    }

    @Test
    public void aMembersReviewCardOpensThatReview() throws Exception {
        signIn("alice", "alice123");
        await("alice signed in with the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null
                && "alice".equals(UserManager.getInstance().getUserMe().getName()));
        String team = GroupManager.getInstance().getGroupBySimpleName("team").getName();
        // The nanoTime suffix keeps this subject apart from reviews earlier tests made in team,
        // since the wait below matches on subject.
        String subject = "Design review " + System.nanoTime();
        long id = bobCreatesAReview(subject, Akeychat.VisiblePersonnel.ALL, "Layout");
        // Rows of type muc_review are queried straight from im_msg_his, and older reviews are
        // ruled out by the subject match.
        await("the review message", () -> MessageManager.getInstance().queryForList(MessageManager.getInstance().getChatMessageRowMapper(),
                "select * from im_msg_his where type = ?", new String[]{"muc_review"}).stream()
                .anyMatch(m -> m.getmReviewInfo() != null && subject.equals(m.getmReviewInfo().getSubject())));
        assertEquals("team's Messages row names the review", RuntimeEnvironment.getApplication().getString(R.string.ref_get_a_review),
                MessageManager.getInstance().getRecentContactsWithLastMsg().stream().filter(s -> team.equals(s.getWith())).findFirst().get().getContent());
        chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("aim_group", team).putExtra("message.prop.chattype", "group")).setup();
        RecyclerView list = chat.get().findViewById(ViewIds.chat_list);
        await("the review's row", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // The list is scrolled to its last position and laid out at 480 by 800, so that row's
        // views are attached and findViewById can reach them.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The exact subject, suffix included, ties the shown card to the review just created.
        assertEquals(subject, ((TextView) list.findViewById(ViewIds.tv_review_subject)).getText().toString());
        list.findViewById(ViewIds.review_view).performClick();
        // Robolectric records the started intent without launching it, so its extras can be
        // checked here.
        Intent opened = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(ReviewInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getLongExtra("review_id", -1));
        // The group extra holds the full name; getSimpleNameByGroupname maps it back to team.
        assertEquals("team", GroupManager.getInstance().getSimpleNameByGroupname(opened.getStringExtra("aim_group")));
    }

    @Test
    public void theOwnerSeesTheMembersOfAReviewForOwnersAndManagers() throws Exception {
        signIn("alice", "alice123");
        await("alice signed in with the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null
                && "alice".equals(UserManager.getInstance().getUserMe().getName()));
        String team = GroupManager.getInstance().getGroupBySimpleName("team").getName();
        long id = bobCreatesAReview("Budget review " + System.nanoTime(), Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR, "Cost");
        // alice owns team (its owner comes first in the stand-in's settings)
        review = Robolectric.buildActivity(ReviewInfoActivity.class,
                new Intent().putExtra("review_id", id).putExtra("aim_group", team)).setup();
        ReviewInfoActivity page = review.get();
        // The layout's visibility is polled rather than asserted straight after setup.
        await("the review shown", () -> page.findViewById(ViewIds.review_info_layout).getVisibility() == View.VISIBLE);
        assertEquals("the row of members yet to review", View.VISIBLE, page.findViewById(ViewIds.ll_unreview_view).getVisibility());
    }

    /** Bob, a member of team, creates a review with one item scored 1-10; returns its id. */
    private long bobCreatesAReview(String subject, Akeychat.VisiblePersonnel visible, String item) throws Exception {
        XMPPTCPConnection bob = StandIn.connect(standIn.server, "bob", "bob123", new LinkedBlockingQueue<>());
        MucReviewCreateIQ create = new MucReviewCreateIQ("team", subject, null, visible,
                Collections.singletonList(Akeychat.MucReviewItem.newBuilder().setName(item).setItemId(1).setMaxScore("1-10").build()));
        // nextResultOrThrow throws on an error reply or a timeout, so a failed create fails the
        // test at this point.
        long id = ((MucReviewCreateIQ) bob.createStanzaCollectorAndSend(create).nextResultOrThrow()).getmResponse().getMucReviewId();
        bob.disconnect();
        return id;
    }
}
