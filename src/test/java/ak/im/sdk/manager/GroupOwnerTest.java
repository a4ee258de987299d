package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;
import android.widget.CompoundButton;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.im.module.Group;
import ak.im.ui.activity.GroupInfoActivity;
import app.ids.ViewIds;
import app.xmpp.iq.DestroyGroupIq;

/**
 * The jobs of a group's owner on a group crew of alice with bob and carol (team is left as the other tests find it):
 * a member removed leaves its members, a group its owner dissolves leaves a member's groups and his own with success,
 * a copy is listed with the same members, and the notification switch is kept by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupOwnerTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    private static final String CREW = "crew@conference.standin.local";

    /** The group crew on this stand-in, which each test's sign-in syncs (its database starts without groups). */
    @Before
    public void crew() {
        standIn.server.state.createGroup("crew", "alice", "Crew", List.of("alice", "bob", "carol"));
    }

    /** The groups made here leave memory, where the app keeps them past the test. */
    @After
    public void leaveAsFound() {
        StandIn.forgetGroupsButTeam();
    }

    private static Group crewSynced() throws InterruptedException {
        await("the group crew with carol", () -> crewGroup() != null && crewGroup().getMemberByName("carol") != null);
        return crewGroup();
    }

    private static Group crewGroup() {
        return GroupManager.getInstance().getGroupBySimpleName("crew");
    }

    @Test
    public void aRemovedMemberLeavesTheMembers() throws Exception {
        signIn("alice", "alice123");
        crewSynced();
        assertEquals("kick_success", GroupManager.getInstance().kickMemberFromExistGroup(CREW, new JSONArray().put("carol")));
        await("carol gone from crew's members", () -> crewGroup().getMemberByName("carol") == null);
    }

    @Test
    public void aDissolvedGroupLeavesAMembersGroups() throws Exception {
        standIn.server.state.createGroup("bobs", "bob", "Bob's", List.of("bob", "alice"));
        signIn("alice", "alice123");
        await("bob's group", () -> GroupManager.getInstance().getGroupBySimpleName("bobs") != null);
        XMPPTCPConnection bob = StandIn.connect(standIn.server, "bob", "bob123", new LinkedBlockingQueue<>());
        bob.sendStanza(new DestroyGroupIq("bobs", false));
        await("bob's group gone", () -> GroupManager.getInstance().getGroupBySimpleName("bobs") == null);
        bob.disconnect();
    }

    @Test
    public void itsOwnerDissolvesTheGroupWithSuccess() throws Exception {
        signIn("alice", "alice123");
        crewSynced();
        assertTrue(GroupManager.getInstance().destroyOneGroup(CREW, false));
        assertNull(crewGroup());
    }

    @Test
    public void aCopyIsListedWithTheSameMembers() throws Exception {
        signIn("alice", "alice123");
        crewSynced();
        assertEquals(0, GroupManager.getInstance().copyOneGroup(CREW, "Crew again").getReturnCode());
        await("the copy with bob and carol", () -> {
            for (Group g : GroupManager.getInstance().getAllGroup()) {
                if ("Crew again".equals(g.getNickName())) return g.getMemberByName("bob") != null && g.getMemberByName("carol") != null;
            }
            return false;
        });
    }

    @Test
    public void theNotificationSwitchIsKept() throws Exception {
        signIn("alice", "alice123");
        assertNotNull(crewSynced());
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class).putExtra("aim_group", CREW)).setup().get();
        CompoundButton push = info.findViewById(ViewIds.groupchat_msg_push_toggle_btn);
        push.performClick();
        await("the switch's state on the server", () -> Boolean.valueOf(!push.isChecked()).equals(standIn.server.state.accounts.get("alice").pushClosed.get(CREW)));
    }
}
