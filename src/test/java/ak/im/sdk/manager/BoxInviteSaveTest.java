/*
 * Signs alice in and opens the box invite code screen with a window attached. It clicks the
 * save-to-phone button, waits for a toast and checks the toast's text is the qr_code_saved_in_x
 * string.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ak.im.R;
import ak.im.ui.activity.BoxInviteCodeActivity;

/** Me > Buy a box (the box master): Save to phone saves the invite with its QR code. */
@RunWith(RobolectricTestRunner.class)
public class BoxInviteSaveTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void theInviteIsSaved() throws Exception {
        StandIn.signIn("alice", "alice123");
        StandIn.await("the sign-in", () -> UserManager.getInstance().getUserMe() != null);
        BoxInviteCodeActivity invite = Robolectric.buildActivity(BoxInviteCodeActivity.class).setup().visible().get();
        invite.findViewById(R.id.save_phone).performClick();
        // The save reports its result through a toast some time after the click, so the test waits
        // for any toast before comparing its text.
        StandIn.await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(invite.getString(R.string.qr_code_saved_in_x), ShadowToast.getTextOfLatestToast());
    }
}
