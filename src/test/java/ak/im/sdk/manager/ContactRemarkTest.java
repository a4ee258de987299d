/*
 * Checks that a remark set on a contact's profile reaches both the server and the local contact.
 * The profile's result handler is called directly by reflection, and the test then polls the
 * in-app contact and reads the server's alias map.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ak.im.ui.activity.UserInfoActivity;

/** A contact's remark: the remark editor's result (request 8) on the contact's profile is kept by the server and on the contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactRemarkTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aRemarkIsKeptOnTheContact() throws Exception {
        StandIn.signIn("alice", "alice123");
        // Bob must be in the synced contacts before his profile opens, or the screen has no
        // contact to update.
        StandIn.await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("aim_user", "bob@standin.local"))
                .setup().get();
        // onActivityResult is protected on Activity, so it is reached by reflection; invoke still
        // dispatches to UserInfoActivity's override.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(profile, 8, Activity.RESULT_OK, new Intent().putExtra("nicknameremark", "Bobby"));
        // The local remark is awaited first. By then the server is expected to hold the alias,
        // which the next line reads without waiting.
        StandIn.await("the remark on bob", () -> "Bobby".equals(UserManager.getInstance().getUserIncontacters("bob").getRemarkNickName()));
        // The server keeps aliases per account, keyed by the contact's short name.
        assertEquals("Bobby", standIn.server.state.accounts.get("alice").aliases.get("bob"));
    }
}
