package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.asim.protobuf.Akeychat;

import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.ui.activity.LaunchVoteActivity;
import ak.im.ui.activity.VoteInfoActivity;
import app.ids.ViewIds;
import app.xmpp.iq.MucVoteCreateIq;

/**
 * A vote launched in group team on LaunchVoteActivity is created on the stand-in, whose id opens
 * the vote; an option picked there is voted and the tally shows it. A vote reaches the group's
 * members, its maker too, as a vote message (hers stored as sent and read).
 */
@RunWith(RobolectricTestRunner.class)
public class VoteTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aVoteLaunchedInTheGroupIsCreatedAndAnswered() throws Exception {
        signIn("alice", "alice123");
        await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        String team = GroupManager.getInstance().getGroupBySimpleName("team").getName();
        LaunchVoteActivity launch = Robolectric.buildActivity(LaunchVoteActivity.class,
                new Intent().putExtra("aim_group", team)).setup().get();
        ((EditText) launch.findViewById(ViewIds.et_vote_subject)).setText("Lunch today");
        ViewGroup options = launch.findViewById(ViewIds.vote_options_view);
        ((EditText) options.getChildAt(0)).setText("Noodles");
        ((EditText) options.getChildAt(1)).setText("Rice");
        launch.findViewById(ViewIds.tv_launch_vote).performClick();
        Intent[] opened = new Intent[1];
        await("the vote opened", () -> (opened[0] = shadowOf(launch).getNextStartedActivity()) != null);
        assertEquals(VoteInfoActivity.class.getName(), opened[0].getComponent().getClassName());
        assertTrue(opened[0].getLongExtra("vote_id", 0L) > 0);
        // the vote opened: alice picks Noodles and votes; the tally the server tells counts her choice
        VoteInfoActivity info = Robolectric.buildActivity(VoteInfoActivity.class, opened[0]).setup().get();
        ((RadioGroup) info.findViewById(R.id.choice_group)).check(1);
        info.findViewById(R.id.simple_info_action).performClick();
        TextView tally = info.findViewById(R.id.simple_info_text);
        await("the tally with her vote", () -> tally.getText().toString().contains("Noodles 1, Rice 0 (1 voters"));
        // her own vote reaches her group chat as a vote message too: sent and read, no unread on team's session
        await("her vote message", () -> !votesStored().isEmpty() && SessionManager.getInstance().getAKSession(team) != null);
        assertEquals("send_message", votesStored().get(0).getDir());
        assertEquals("read", votesStored().get(0).getReadStatus());
        assertEquals(0, SessionManager.getInstance().getAKSession(team).getUnread());
    }

    private static List<ChatMessage> votesStored() {
        return MessageManager.getInstance().queryForList(MessageManager.getInstance().getChatMessageRowMapper(),
                "select * from im_msg_his where type = ?", new String[]{"muc_vote"});
    }

    /** A vote another member starts reaches alice as a vote message of the group that carries the vote's id and options. */
    @Test
    public void aMembersVoteReachesTheGroupAsAVoteMessage() throws Exception {
        signIn("alice", "alice123");
        await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        String team = GroupManager.getInstance().getGroupBySimpleName("team").getName();
        standIn.server.state.groups.get("team").props.put("allowMembersVote", true);
        XMPPTCPConnection bob = StandIn.connect(standIn.server, "bob", "bob123", new LinkedBlockingQueue<>());
        MucVoteCreateIq create = new MucVoteCreateIq("team", "Lunch today", Arrays.asList("Noodles", "Rice"), 1, null,
                Akeychat.VisiblePersonnel.ALL);
        long id = ((MucVoteCreateIq) bob.createStanzaCollectorAndSend(create).nextResultOrThrow()).getmResponse().getMucVoteId();
        await("the vote message", () -> !votesStored().isEmpty());
        bob.disconnect();
        ChatMessage vote = votesStored().get(0);
        assertEquals(team, vote.getWith());
        assertEquals(id, vote.getmVoteInfo().getMucVoteId());
        assertEquals(Arrays.asList("Noodles", "Rice"), vote.getmVoteInfo().getOptionListList());
    }
}
