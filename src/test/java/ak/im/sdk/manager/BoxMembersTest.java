/*
 * Checks the box member list: once the members load after sign-in, clicking each member row starts
 * a screen whose "member" extra names that member. Clicking list position 0 starts the add-member
 * screen. A second test hands the master-check screen a successful lookup of the configured server
 * while no temporary server is set, and expects the screen to stay open.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.R;
import ak.im.module.BoxTalkMember;
import ak.im.ui.activity.BoxTalkCheckMasterActivity;
import ak.im.ui.activity.BoxTalkManageAddActivity;
import ak.im.ui.activity.BoxTalkManageListActivity;

/** The box's members: the list's first row adds a member, each member row opens that member. */
@RunWith(RobolectricTestRunner.class)
public class BoxMembersTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void eachRowOpensItsMember() throws Exception {
        StandIn.signIn("alice", "alice123");
        StandIn.await("the sign-in", () -> UserManager.getInstance().getUserMe() != null);
        BoxTalkManageListActivity members = Robolectric.buildActivity(BoxTalkManageListActivity.class).setup().get();
        StandIn.await("the members", () -> !members.getListData().isEmpty());
        ListView list = members.findViewById(R.id.list);
        for (int i = 0; i < members.getListData().size(); i++) {
            BoxTalkMember member = members.getListData().get(i);
            // List positions count header views first, so member i sits at the header count plus
            // i.
            list.performItemClick(null, list.getHeaderViewsCount() + i, 0);
            // The started intent is taken right after each click, so each assertion checks the
            // intent from its own click.
            Intent detail = shadowOf(members).getNextStartedActivity();
            assertEquals(member.getUsername(), ((BoxTalkMember) detail.getSerializableExtra("member")).getUsername());
        }
        // Position 0 is the list's first row, which the test expects to open the add-member
        // screen.
        list.performItemClick(null, 0, 0);
        assertEquals(BoxTalkManageAddActivity.class.getName(), shadowOf(members).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMasterCheckWithNoServerFoundStaysOnTheCheck() throws Exception {
        // Clearing mTmpServer sets up the case where no server was found beforehand.
        EnterpriseManager.getInstance().mTmpServer = null;
        BoxTalkCheckMasterActivity check = Robolectric.buildActivity(BoxTalkCheckMasterActivity.class).setup().get();
        // The enterprise info parsed for the app's current server is passed as if the query had
        // succeeded.
        check.queryEnterpriseSuccess(EnterpriseManager.getInstance().parseEnterpriseInfo(AppConfigManager.getInstance().getServer()));
        assertFalse(check.isFinishing());
    }
}
