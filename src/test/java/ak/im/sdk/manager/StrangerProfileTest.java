package ak.im.sdk.manager;

import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.ui.activity.UserInfoActivity;
import app.ids.ViewIds;

/** A stranger's profile (dave, no one's friend, as a search finds him) shows his name and ID from the server. */
@RunWith(RobolectricTestRunner.class)
public class StrangerProfileTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aStrangersProfileShowsHisNameAndId() throws Exception {
        signIn("alice", "alice123");
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        UserManager.getInstance().removeOneStrangerFromRam("dave"); // as on a fresh start: nothing of him known yet
        UserInfoActivity profile;
        synchronized (UserManager.getInstance()) { // as on a slow line: the server's answer is taken in after the profile is drawn
            profile = Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("aim_user", "dave@standin.local")).setup().get();
        }
        await("Dave and his ID on the profile", () -> "Dave".contentEquals(((TextView) profile.findViewById(ViewIds.user_nickname_txt)).getText())
                && "dave".contentEquals(((TextView) profile.findViewById(ViewIds.tv_asimid)).getText())
                && profile.findViewById(ViewIds.layout_asimid).getVisibility() == View.VISIBLE);
    }
}
