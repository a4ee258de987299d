package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.im.R;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.ProfileActivity;

/**
 * The profile's avatar: the cropped picture (the crop's result, request 5) is uploaded with its thumbnail and the
 * server keeps both addresses; the nickname edit's result (request 2) reaches the server too; a new ID shows on the Me tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void avatarAndNicknameReachTheServer() throws Exception {
        StandIn.signIn("alice", "alice123");
        File picture = StandIn.picture("avatar", 64);
        // the main screen, under the profile, sends the changed public info to the server
        Robolectric.buildActivity(MainActivity.class).create();
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(screen, 5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        java.util.Map<String, String> kept = standIn.server.state.accounts.get("alice").settings;
        StandIn.await("the avatar on the server", () -> kept.get("photoThumbUrl") != null);
        assertEquals(UserManager.getInstance().getUserMe().getHeadImgThumb(), kept.get("photoThumbUrl"));
        assertEquals(UserManager.getInstance().getUserMe().getHeadImgOrignal(), kept.get("photoOriginalUrl"));

        result.invoke(screen, 2, Activity.RESULT_OK,
                new Intent().putExtra("nickname", "Alicia").putExtra("gender", "").putExtra("remark", ""));
        StandIn.await("the nickname on the server", () -> "Alicia".equals(standIn.server.state.accounts.get("alice").nickname));
    }

    /** A new ID (the ID editor's result, request 52) shows on the main screen's Me tab at once. */
    @Test
    public void aChangedIdShowsOnTheMeTab() throws Exception {
        StandIn.signIn("alice", "alice123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView id = main.findViewById(R.id.tv_asimid);
        assertEquals("alice", id.getText().toString());
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(screen, 52, Activity.RESULT_OK, new Intent().putExtra("modify_asim_id", "alice_88"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice_88", id.getText().toString());
    }

    /** The organisation row reads its label beside its value (alice is in none: "Not set"). */
    @Test
    public void theOrganisationRowShowsItsLabelBesideItsValue() throws Exception {
        StandIn.signIn("alice", "alice123");
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        ArrayList<View> label = new ArrayList<>();
        screen.findViewById(R.id.layout_org).findViewsWithText(label, "Organization", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, label.size());
        assertEquals("Not set", ((TextView) screen.findViewById(R.id.tv_org)).getText().toString());
    }
}
