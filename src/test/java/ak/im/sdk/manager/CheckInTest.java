package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.asim.protobuf.Akeychat;

import ak.im.R;
import ak.im.module.UserSignInfo;
import ak.im.ui.activity.SignDetailActivity;

/** With check-in on in group team, "Check in" checks alice in and the group's ranking counts her day. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void checkingInIsCounted() throws Exception {
        signIn("alice", "alice123");
        // The sign screen is opened by the group's simple name, so the group must first have
        // reached the client.
        await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        standIn.server.state.groups.get("team").props.put("signInSwitch", true);
        SignDetailActivity sign = Robolectric.buildActivity(SignDetailActivity.class,
                new Intent().putExtra("groupName", "team")).setup().get();
        sign.findViewById(R.id.simple_info_action).performClick();
        await("checked in", () -> "Checked in".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The default ranking type's first row; alice, the only member checked in, must head it
        // with one check-in counted.
        UserSignInfo first = SignManager.getInstance().getGroupSignInfoFromServer("team", Akeychat.RankingType.getDefaultInstance()).get(0);
        assertEquals("alice", first.getUserMucSignInInfo().getUsername());
        assertEquals(1, first.getUserMucSignInInfo().getAllSigninCount());
    }
}
