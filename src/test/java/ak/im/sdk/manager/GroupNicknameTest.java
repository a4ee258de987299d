/*
 * Sets alice's nickname in team in two ways and checks the outcome. The first test calls the group
 * info screen's result handler by reflection and polls her member entry. The second calls
 * GroupManager's setGroupAlias directly and requires a success.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.im.ui.activity.GroupInfoActivity;

/** Alice's own nickname in team: the nickname editor's result (request 25) on the group's info is taken by the server and kept on her member. */
@RunWith(RobolectricTestRunner.class)
public class GroupNicknameTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aGroupNicknameIsKeptOnTheMember() throws Exception {
        StandIn.signIn("alice", "alice123");
        // Team must be synced before its info screen opens.
        StandIn.await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        // The screen is given the group's full room JID, whereas the GroupManager lookups use the
        // simple name.
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class).putExtra("aim_group", "team@conference.standin.local"))
                .setup().get();
        // onActivityResult is protected on Activity, so reflection calls it; invoke still runs
        // GroupInfoActivity's override.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // Request code 25 with the alias in the group_alias extra, as a successful editor result.
        result.invoke(info, 25, Activity.RESULT_OK, new Intent().putExtra("group_alias", "Captain"));
        // Read from the app's copy of the member, which is updated once the server takes the
        // nickname.
        StandIn.await("Captain as alice's nickname in team", () -> "Captain".equals(
                GroupManager.getInstance().getGroupBySimpleName("team").getMemberByName("alice").getmNickname()));
    }

    @Test
    public void aNicknameTheServerTookIsASuccess() throws Exception {
        StandIn.signIn("alice", "alice123");
        StandIn.await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        // Called with the simple name; isSuccess must hold when the server accepts the alias.
        assertTrue(GroupManager.getInstance().setGroupAlias("team", "Captain").isSuccess());
    }
}
